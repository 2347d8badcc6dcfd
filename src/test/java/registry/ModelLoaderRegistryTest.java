/*
 * Checks the order in which ModelLoaderRegistry returns loaders: grouped by key in the order keys
 * first appeared, then by registration within a key. Only loaders whose model class accepts the
 * requested model and whose data class fits the requested data type are kept. reorderKeys moves
 * the named keys to the front, and getResourceTypes lists each matching data class once, in loader
 * order.
 */
package registry;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ModelLoaderRegistryTest {

    /**
     * Claims every model and builds nothing, so instances serve only to be told apart.
     */
    private static class Loader<T, R> implements ModelLoader<T, R> {
        @Override
        public LoadData<R> buildLoadData(T model, int width, int height, Options options) {
            return null;
        }

        @Override
        public boolean handles(T model) {
            return true;
        }
    }

    @Test
    public void loadersComeInKeyThenRegistrationOrder() {
        ModelLoaderRegistry registry = new ModelLoaderRegistry();
        Loader<String, String> a = new Loader<>();
        Loader<Object, String> b = new Loader<>();
        Loader<CharSequence, Integer> c = new Loader<>();
        registry.add("first", a, String.class, String.class);
        registry.add("second", b, Object.class, String.class);
        registry.add("first", c, CharSequence.class, Integer.class);
        registry.add("first", new Loader<>(), Integer.class, String.class);

        // For String to Object, a and c under first come before b under second, and the
        // Integer-model loader is left out; asking for CharSequence data drops c, whose data is
        // Integer.
        assertEquals(Arrays.asList(a, c, b), registry.getLoaders(String.class, Object.class));
        assertEquals(Arrays.asList(a, b), registry.getLoaders(String.class, CharSequence.class));

        registry.reorderKeys(Collections.singletonList("second"));
        assertEquals(Arrays.asList(b, a, c), registry.getLoaders(String.class, Object.class));
        // After the reorder, b, a and c give String, String and Integer, reported once each as
        // String, then Integer.
        assertEquals(Arrays.asList(String.class, Integer.class),
                registry.getResourceTypes(String.class, Object.class));
    }
}
