/*
 * Keeps track of the resources now in use, keyed by Key, through weak references registered with
 * one reference queue. activate and deactivate put or remove map entries and release any reference
 * they displace. A task started in the constructor blocks on the queue on the executor's thread
 * and hands each collected reference to cleanupReference, which get also calls when it finds a
 * cleared referent. When the entry was cacheable and still holds its Resource strongly,
 * cleanupReference wraps that Resource again and passes it to the listener's onResourceReleased.
 * Locks are always taken listener first, then this, and setListener must run before any cleanup
 * because cleanupReference synchronizes on resourceListener.
 */
package app.cache;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

final class ActiveResources {
    /**
     * When false, references never hold their Resource strongly, so a collected entry cannot be
     * handed back to the listener.
     */
    private final boolean isCacheable;
    private volatile boolean isShutdown;
    private final Executor executor;
    private EngineResource.ResourceListener resourceListener;
    /**
     * Read once per drained reference into a local, so a concurrent change affects only later
     * notifications.
     */
    private volatile CleanupCallback listener;

    static final class ResourceWeakReference extends WeakReference<EngineResource<?>> {
        final Key key;
        final boolean isCacheable;
        Resource<?> resource;

        ResourceWeakReference(Key key, EngineResource<?> value, ReferenceQueue<? super EngineResource<?>> queue, boolean isActiveCacheable) {
            super(value, queue);
            this.key = Preconditions.checkNotNull(key);
            // The Resource is held strongly only when both the engine resource and this cache
            // allow it, so it outlives the collected EngineResource wrapper and cleanup can still
            // hand it on.
            this.resource = value.isCacheable() && isActiveCacheable ? Preconditions.checkNotNull(value.getResource()) : null;
            this.isCacheable = value.isCacheable();
        }

        void release() {
            resource = null;
            // Clearing keeps a displaced reference from later passing through cleanupReference,
            // which removes by key and would otherwise drop a newer entry stored under the same
            // key.
            clear();
        }
    }

    /**
     * Guarded by this; every access below holds that lock.
     */
    final Map<Key, ResourceWeakReference> activeResources = new HashMap<>();
    private final ReferenceQueue<EngineResource<?>> refQueue = new ReferenceQueue<>();

    ActiveResources(boolean isActiveCacheable) {
        // The drain task never returns while the cache is running, so it takes over this single
        // thread for good.
        this(isActiveCacheable, Executors.newSingleThreadExecutor(new ResourceThreadFactory()));
    }

    ActiveResources(boolean isActiveCacheable, Executor executor) {
        isCacheable = isActiveCacheable;
        this.executor = executor;
        // cleared references are drained on the executor's thread
        executor.execute(new Runnable() {
            @Override
            public void run() {
                cleanReferenceQueue();
            }
        });
    }

    void setListener(EngineResource.ResourceListener listener) {
        // Same lock order as cleanupReference, which keeps these two from deadlocking each other.
        synchronized (listener) {
            synchronized (this) {
                this.resourceListener = listener;
            }
        }
    }

    synchronized void activate(Key key, EngineResource<?> resource) {
        ResourceWeakReference resourceWeakReference =
                new ResourceWeakReference(key, resource, refQueue, isCacheable);
        ResourceWeakReference removed = activeResources.put(key, resourceWeakReference);
        if (removed != null) {
            removed.release();
        }
    }

    synchronized void deactivate(Key key) {
        ResourceWeakReference removed = activeResources.remove(key);
        if (removed != null) {
            removed.release();
        }
    }

    EngineResource<?> get(Key key) {
        ResourceWeakReference activeRef;
        // cleanupReference locks resourceListener before this, so the lookup lets go of this
        // before a collected entry is cleaned up.
        synchronized (this) {
            activeRef = activeResources.get(key);
        }
        if (activeRef == null) {
            return null;
        }

        // The referent can be collected between the map lookup and this call; a null result is
        // cleaned up here at once rather than waiting for the queue thread.
        EngineResource<?> active = activeRef.get();
        if (active == null) {
            cleanupReference(activeRef);
        }
        return active;
    }

    void cleanReferenceQueue() {
        while (!isShutdown) {
            try {
                // Blocks until the garbage collector enqueues a collected reference.
                ResourceWeakReference ref = (ResourceWeakReference) refQueue.remove();
                cleanupReference(ref);
                CleanupCallback currentCleanupCallback = listener;
                if (currentCleanupCallback != null) {
                    currentCleanupCallback.onReferenceQueueDrained();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    void cleanupReference(ResourceWeakReference ref) {
        synchronized (resourceListener) {
            synchronized (this) {
                activeResources.remove(ref.key);
                if (ref.isCacheable && ref.resource != null) {
                    // A fresh wrapper around the retained Resource gives the listener a live
                    // object, since the original EngineResource is gone.
                    EngineResource<?> newResource = new EngineResource<>(ref.resource, true, false);
                    newResource.setResourceListener(ref.key, resourceListener);
                    resourceListener.onResourceReleased(ref.key, newResource);
                }
            }
        }
    }

    /**
     * Notified after each reference taken from the queue has been cleaned up.
     */
    interface CleanupCallback {
        void onReferenceQueueDrained();
    }
}
