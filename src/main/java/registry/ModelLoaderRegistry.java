/*
 * Groups Glide model loaders under string keys and answers which loaders and resource types fit a
 * model class. keys holds the order of the groups and loaders holds the entries of each key, and
 * lookups walk keys in that order and entries in the order they were added, so earlier keys and
 * earlier additions come first. Every public method locks the registry.
 */
package registry;

import com.bumptech.glide.load.model.ModelLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelLoaderRegistry {
    private final List<String> keys = new ArrayList<>();
    private final Map<String, List<LoaderEntry<?, ?>>> loaders = new HashMap<>();

    private synchronized List<LoaderEntry<?, ?>> getOrCreateLoaders(String key) {
        // A key seen for the first time goes last, so a new group ranks lowest until reorderKeys
        // moves it.
        if (!keys.contains(key)) {
            keys.add(key);
        }
        List<LoaderEntry<?, ?>> entries = loaders.get(key);
        if (entries == null) {
            entries = new ArrayList<>();
            loaders.put(key, entries);
        }
        return entries;
    }

    public synchronized <T, R> void add(
            String key, ModelLoader<T, R> loader,
            Class<T> dataClass, Class<R> resourceClass) {
        List<LoaderEntry<?, ?>> entries = getOrCreateLoaders(key);
        entries.add(new LoaderEntry<>(dataClass, resourceClass, loader));
    }

    public synchronized <T, R> List<ModelLoader<T, R>> getLoaders(
            Class<T> modelClass, Class<R> resourceClass) {
        List<ModelLoader<T, R>> result = new ArrayList<>();
        for (String key : keys) {
            List<LoaderEntry<?, ?>> entries = loaders.get(key);
            if (entries == null) continue;
            for (LoaderEntry<?, ?> entry : entries) {
                if (entry.handles(modelClass, resourceClass)) {
                    result.add((ModelLoader<T, R>) entry.loader);
                }
            }
        }

        return result;
    }

    public synchronized <Model, R> List<Class<R>> getResourceTypes(
            Class<Model> modelClass, Class<R> demandedResourceClass) {
        List<Class<R>> result = new ArrayList<>();
        for (String key : keys) {
            List<LoaderEntry<?, ?>> entries = loaders.get(key);
            if (entries == null) continue;
            for (LoaderEntry<?, ?> entry : entries) {
                // A type offered by several loaders is listed once, at its first place.
                if (entry.handles(modelClass, demandedResourceClass) && !result.contains(entry.resourceClass)) {
                    result.add((Class<R>) entry.resourceClass);
                }
            }
        }
        return result;
    }


    /**
     * The given keys come first in the given order, then the remaining old keys in their old
     * order; e.g. keys [a, b, c] with keylist [c, x] become [c, x, a, b], and x, which has no
     * entries, is skipped by lookups.
     */
    public synchronized void reorderKeys(List<String> keylist) {
        List<String> copy = new ArrayList<String>(keys);
        keys.clear();
        keys.addAll(keylist);
        for (String key : copy) {
            if (!keylist.contains(key)) keys.add(key);
        }
    }


    private static class LoaderEntry<Data, R> {

        private final Class<Data> dataClass;

        final Class<R> resourceClass;

        final ModelLoader<Data, R> loader;

        public LoaderEntry(
                Class<Data> dataClass, Class<R> resourceClass, ModelLoader<Data, R> loader) {
            this.dataClass = dataClass;
            this.resourceClass = resourceClass;
            this.loader = loader;
        }

        public boolean handles(Class<?> modelClass, Class<?> resourceClass) {
            // The entry's data class must be the model class or a supertype, and the entry's
            // resource class must be the demanded class or a subtype; e.g. an entry from Object to
            // Bitmap fits a String model asked for Object.
            return dataClass.isAssignableFrom(modelClass) && resourceClass.isAssignableFrom(this.resourceClass);
        }
    }
}
