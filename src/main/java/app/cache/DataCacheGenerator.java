/*
 * Tries to serve a load from the on-disk data cache. It walks the cache keys in order and looks up
 * a file under each key combined with the helper's signature. On a hit it tries that file's model
 * loaders until one yields load data for which the helper has a load path, then starts that
 * fetcher with itself as the callback. Results go to the GeneratorCallback tagged as
 * DATA_DISK_CACHE. The two indexes persist between calls, so a later startNext resumes with the
 * current file's remaining loaders and then the later keys.
 */
package app.cache;

import java.io.File;
import java.util.List;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.model.ModelLoader;

class DataCacheGenerator implements DataFetcherGenerator, DataFetcher.DataCallback<Object> {
    private final DecodeHelper<?> helper;
    private final DataFetcherGenerator.GeneratorCallback callback;
    /**
     * Starts at -1 so the first increment selects key 0.
     */
    private int sourceIdIndex = -1;
    private Key sourceKey;
    private List<ModelLoader<File, ?>> modelLoaders;
    private int modelLoaderIndex;
    private volatile ModelLoader.LoadData<?> loadData;
    private File cacheFile;
    private final List<Key> sourceKeys;

    DataCacheGenerator(DecodeHelper<?> helper, DataFetcherGenerator.GeneratorCallback callback) {
        this(helper.getCacheKeys(), helper, callback);
    }

    DataCacheGenerator(List<Key> cacheKeys, DecodeHelper<?> helper, DataFetcherGenerator.GeneratorCallback cb) {
        this.sourceKeys = cacheKeys;
        this.helper = helper;
        this.callback = cb;
    }

    @Override
    public boolean startNext() {
        while (true) {
            // Resumes the loaders of the last cache hit before any further key is tried.
            if (modelLoaders != null && hasNextModelLoader()) {
                loadData = null;
                boolean started = false;
                // Loaders that return null, or whose data class has no load path, are skipped.
                while (!started && hasNextModelLoader()) {
                    ModelLoader<File, ?> loader = modelLoaders.get(modelLoaderIndex++);
                    loadData = loader.buildLoadData(cacheFile, helper.getWidth(), helper.getHeight(), helper.getOptions());
                    if (loadData != null && helper.hasLoadPath(loadData.fetcher.getDataClass())) {
                        started = true;
                        loadData.fetcher.loadData(helper.getPriority(), this);
                    }
                }
                // When every remaining loader is skipped this returns false without going on to
                // the next key.
                return started;
            }

            sourceIdIndex++;
            // An empty key list returns false on the first call. For example, with two keys and a
            // miss on key 0, the loop moves to key 1, and a hit there sets the loaders that the
            // next pass starts.
            if (sourceIdIndex >= sourceKeys.size()) {
                return false;
            }

            Key sourceId = sourceKeys.get(sourceIdIndex);
            DataCacheKey originalKey = new DataCacheKey(sourceId, helper.getSignature());
            cacheFile = helper.getDiskCache().get(originalKey);
            if (cacheFile != null) {
                // Only a hit records sourceKey, which both callbacks report.
                sourceKey = sourceId;
                modelLoaders = helper.getModelLoaders(cacheFile);
                modelLoaderIndex = 0;
            }
        }
    }

    private boolean hasNextModelLoader() {
        return modelLoaderIndex < modelLoaders.size();
    }

    @Override
    public void cancel() {
        // Copied to a local because startNext on another thread may replace the volatile field
        // between the check and the call.
        ModelLoader.LoadData<?> local = loadData;
        if (local != null) {
            local.fetcher.cancel();
        }
    }

    @Override
    public void onDataReady(Object data) {
        // sourceKey is passed as both the source key and the attempted key.
        callback.onDataFetcherReady(sourceKey, data, loadData.fetcher, DataSource.DATA_DISK_CACHE, sourceKey);
    }

    @Override
    public void onLoadFailed(Exception e) {
        callback.onDataFetcherFailed(sourceKey, e, loadData.fetcher, DataSource.DATA_DISK_CACHE);
    }
}
