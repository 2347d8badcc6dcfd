package app.cache;

import app.fetch.DataFetcher;
import app.load.CacheKey;
import app.load.DataSource;

interface DataFetcherGenerator {
    /**
     * True when a fetch was started; its outcome arrives through GeneratorCallback.
     */
    boolean startNext();

    void cancel();

    interface GeneratorCallback {
        void onDataFetcherReady(CacheKey sourceKey, Object data, DataFetcher<?> fetcher, DataSource dataSource, CacheKey attemptedKey);
        void onDataFetcherFailed(CacheKey sourceKey, Exception exception, DataFetcher<?> fetcher, DataSource dataSource);
        void onFetchersExhausted();
    }
}
