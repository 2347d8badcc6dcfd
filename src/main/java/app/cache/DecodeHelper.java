package app.cache;

import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.model.ModelLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings of one decode, with the registry lookups its generators need.
 */
final class DecodeHelper<Transcode> {
    private final Registry registry;
    private final DiskCache diskCache;
    private final Object model;
    private final Key signature;
    private final int width;
    private final int height;
    private final Class<?> resourceClass;
    private final Class<Transcode> transcodeClass;
    private final Options options;
    private final Priority priority;

    DecodeHelper(Registry registry, DiskCache diskCache, Object model, Key signature, int width, int height,
                 Class<?> resourceClass, Class<Transcode> transcodeClass, Options options, Priority priority) {
        this.registry = registry;
        this.diskCache = diskCache;
        this.model = model;
        this.signature = signature;
        this.width = width;
        this.height = height;
        this.resourceClass = resourceClass;
        this.transcodeClass = transcodeClass;
        this.options = options;
        this.priority = priority;
    }

    /**
     * The source and alternate keys of every load the model's loaders offer, each once, in order.
     */
    List<Key> getCacheKeys() {
        List<Key> keys = new ArrayList<>();
        for (ModelLoader<Object, ?> loader : registry.getModelLoaders(model)) {
            ModelLoader.LoadData<?> data = loader.buildLoadData(model, width, height, options);
            if (data == null) continue;
            List<Key> found = new ArrayList<>(data.alternateKeys);
            found.add(0, data.sourceKey);
            for (Key key : found) {
                if (!keys.contains(key)) keys.add(key);
            }
        }
        return keys;
    }

    boolean hasLoadPath(Class<?> dataClass) {
        return registry.getLoadPath(dataClass, resourceClass, transcodeClass) != null;
    }

    List<ModelLoader<File, ?>> getModelLoaders(File file) {
        return registry.getModelLoaders(file);
    }

    DiskCache getDiskCache() {
        return diskCache;
    }

    Key getSignature() {
        return signature;
    }

    Options getOptions() {
        return options;
    }

    Priority getPriority() {
        return priority;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}
