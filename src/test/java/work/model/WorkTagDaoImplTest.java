/*
 * Checks WorkTagDaoImpl against a WorkDatabase built for tests. The same tag and spec pair is
 * inserted twice and must be stored once. Tags then read back once each for their spec, and an
 * unknown spec id yields an empty list.
 */
package work.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkTag;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WorkTagDaoImplTest {

    @Test
    public void repeatedTagIsIgnoredAndTagsComeBackOncePerSpec() {
        WorkDatabase db = WorkDatabase.create(RuntimeEnvironment.getApplication(), Runnable::run, true);
        // The spec row is stored first because tag rows refer to a work spec id.
        db.workSpecDao().insertWorkSpec(new WorkSpec("spec", "Worker"));
        WorkTagDao dao = new WorkTagDaoImpl(db);

        dao.insert(new WorkTag("backup", "spec"));
        dao.insert(new WorkTag("backup", "spec"));
        dao.insert(new WorkTag("daily", "spec"));

        List<String> tags = dao.getTagsForWorkSpecId("spec");
        assertEquals(2, tags.size());
        // The comparison uses sets because the order of the returned tags is not asserted.
        assertEquals(new HashSet<>(Arrays.asList("backup", "daily")), new HashSet<>(tags));
        assertTrue(dao.getTagsForWorkSpecId("other").isEmpty());
        db.close();
    }
}
