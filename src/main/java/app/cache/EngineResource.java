package app.cache;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.Resource;

/**
 * Wraps a Resource with its cache flags, and holds the key and listener to tell when it is released.
 */
class EngineResource<Z> {
    private final Resource<Z> resource;
    private final boolean isCacheable;
    private final boolean isRecyclable;
    private Key key;
    private ResourceListener listener;

    EngineResource(Resource<Z> toWrap, boolean isCacheable, boolean isRecyclable) {
        this.resource = toWrap;
        this.isCacheable = isCacheable;
        this.isRecyclable = isRecyclable;
    }

    synchronized void setResourceListener(Key key, ResourceListener listener) {
        this.key = key;
        this.listener = listener;
    }

    boolean isCacheable() {
        return isCacheable;
    }

    Resource<Z> getResource() {
        return resource;
    }

    interface ResourceListener {
        void onResourceReleased(Key key, EngineResource<?> resource);
    }
}
