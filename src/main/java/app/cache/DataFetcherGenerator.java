/*
 * Contract for sources that start data fetches one at a time: startNext reports whether a fetch
 * began, cancel stops it, and GeneratorCallback receives ready data, failures or exhaustion.
 */
package app.cache;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.DataSource;

interface DataFetcherGenerator {
    boolean startNext();

    void cancel();

    interface GeneratorCallback {
        void onDataFetcherReady(Key sourceKey, Object data, DataFetcher<?> fetcher, DataSource dataSource, Key attemptedKey);
        void onDataFetcherFailed(Key sourceKey, Exception exception, DataFetcher<?> fetcher, DataSource dataSource);
        void onFetchersExhausted();
    }
}
