/*
 * Checks that LoadPathCache tells three cases apart: a key never stored gives null, a key stored
 * with null gives a marker that isEmptyPath recognises, and a key stored with a real path gives
 * that same instance. The key is the three classes in order, so swapping the first two misses.
 */
package registry;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.load.engine.DecodePath;
import com.bumptech.glide.load.engine.LoadPath;
import com.bumptech.glide.load.resource.transcode.UnitTranscoder;

import java.util.Collections;

import org.junit.Test;

public class LoadPathCacheTest {

    @Test
    public void missNullPathAndCachedPathAreToldApart() {
        LoadPathCache cache = new LoadPathCache();
        assertNull(cache.get(String.class, String.class, String.class));

        cache.put(String.class, String.class, String.class, null);
        assertTrue(cache.isEmptyPath(cache.get(String.class, String.class, String.class)));

        // Built only to be a distinct non-null path; nothing is decoded with it.
        LoadPath<String, String, String> path = new LoadPath<>(String.class, String.class, String.class,
                Collections.singletonList(new DecodePath<>(String.class, String.class, String.class,
                        Collections.emptyList(), new UnitTranscoder<>(), null)), null);
        cache.put(String.class, Integer.class, String.class, path);
        assertSame(path, cache.get(String.class, Integer.class, String.class));
        assertFalse(cache.isEmptyPath(path));
        assertNull(cache.get(Integer.class, String.class, String.class));
    }
}
