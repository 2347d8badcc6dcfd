/*
 * Loads typefaces from a font provider for a FontRequest and style, and caches each loaded
 * typeface under a key built from the request identifier and the style. getFontAsync and
 * getFontSync both check the cache first and then call fetchFontResult. fetchFontResult queries
 * the provider, turns the result into a status code with getStatusCode, and builds the typeface.
 * The async path groups concurrent requests for the same key through pendingRequests under lock,
 * so one fetch answers every waiting callback. The sync path runs on the calling thread or waits
 * on fontExecutor.
 */
package app.font;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat.FontFamilyResult;
import androidx.core.provider.FontsContractCompat.FontInfo;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;
import androidx.core.provider.FontsContractCompat.Columns;
import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

class FontLoader {
    /**
     * Holds at most 16 typefaces, since androidx LruCache counts each entry as size 1 by default.
     * Only successful loads are put here, so a failed request is fetched again next time.
     */
    static final LruCache<String, Typeface> typefaceCache = new LruCache<>(16);
    /**
     * Shared pool used by getFontAsync when the caller passes no executor, and by getFontSync
     * whenever it waits with a timeout.
     */
    private static final ExecutorService fontExecutor = BackgroundTasks.createThreadPool(
            "fonts-androidx",
            10,
            10000);

    /**
     * Guards every read and write of pendingRequests, which both the requesting thread and the
     * delivery callback touch.
     */
    static final Object lock = new Object();
    // Callbacks waiting on a fetch that is already running, keyed by cache key
    static final SimpleArrayMap<String, ArrayList<Consumer<FontResult>>> pendingRequests =
            new SimpleArrayMap<>();

    /**
     * Joins identifier and style with a dash, e.g. identifier "q" with style 2 gives "q-2", so one
     * request in two styles is cached and grouped separately.
     */
    private static String createCacheKey(
            FontRequest request, int style) {
        return request.getIdentifier() + "-" + style;
    }

    /**
     * Maps a provider result to one FontRequestCallback code. A non-OK family status becomes
     * WRONG_CERTIFICATES for that status and FONT_LOAD_ERROR otherwise. A null or empty font list
     * becomes FONT_NOT_FOUND. Otherwise the first font with a non-OK code decides: a negative code
     * becomes FONT_LOAD_ERROR and a positive one is passed through, e.g. 3 stays 3.
     */
    @SuppressLint("WrongConstant")
    private static int getStatusCode(FontFamilyResult result) {
        if (result.getStatusCode() != FontFamilyResult.STATUS_OK) {
            return result.getStatusCode() != FontFamilyResult.STATUS_WRONG_CERTIFICATES
                    ? FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR
                    : FontRequestCallback.FAIL_REASON_WRONG_CERTIFICATES;
        }
        FontInfo[] fonts = result.getFonts();
        if (fonts == null || fonts.length == 0) {
            return FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND;
        }
        for (FontInfo font : fonts) {
            int resultCode = font.getResultCode();
            if (resultCode != Columns.RESULT_CODE_OK) {
                return resultCode < 0
                        ? FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR
                        : resultCode;
            }
        }
        return FontRequestCallback.RESULT_OK;
    }

    /**
     * Does the blocking work for both paths. The cache is checked again here because another fetch
     * for the same key may have finished after the caller's own check.
     */
    static FontResult fetchFontResult(
            String cacheKey, Context context, FontRequest request, int style) {
        Typeface cachedTypeface = typefaceCache.get(cacheKey);
        if (cachedTypeface != null) {
            return new FontResult(cachedTypeface);
        }

        FontFamilyResult fetchResult;
        try {
            fetchResult = FontProvider.queryFonts(
                    context, request, null);
        } catch (PackageManager.NameNotFoundException e) {
            // A provider package that cannot be found is reported as a result code rather than
            // thrown.
            return new FontResult(FontRequestCallback.FAIL_REASON_PROVIDER_NOT_FOUND);
        }
        int resultCode = getStatusCode(fetchResult);
        if (resultCode != FontRequestCallback.RESULT_OK) {
            return new FontResult(resultCode);
        }
        Typeface typeface  = TypefaceCompat.createFromFontInfo(context, null,
                fetchResult.getFonts(), style);
        // A null typeface is not cached and is reported as FONT_LOAD_ERROR.
        if (typeface != null) {
            typefaceCache.put(cacheKey, typeface);
            return new FontResult(typeface);
        }
        return new FontResult(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
    }

    /**
     * Holds either a typeface with RESULT_OK or a null typeface with a failure code; isSuccess
     * looks only at the code.
     */
    static final class FontResult {
        final Typeface typeface;

        final int resultCode;

        @SuppressLint("WrongConstant")
        boolean isSuccess() {
            return this.resultCode == FontRequestCallback.RESULT_OK;
        }

        @SuppressLint("WrongConstant")
        FontResult(Typeface typeface) {
            this.typeface = typeface;
            this.resultCode = FontRequestCallback.RESULT_OK;
        }

        FontResult(int resultCode) {
            this.typeface = null;
            this.resultCode = resultCode;
        }
    }

    /**
     * On a cache hit, calls the callback on the calling thread and returns the typeface. Otherwise
     * returns null, and the result arrives through the callback after the background fetch.
     */
    static Typeface getFontAsync(
            Context context,
            FontRequest request,
            int style,
            Executor executor,
            FontCallback callback) {
        String id = createCacheKey(request, style);
        Typeface cachedTypeface = typefaceCache.get(id);
        if (cachedTypeface != null) {
            callback.onResult(new FontResult(cachedTypeface));
            return cachedTypeface;
        }

        final Consumer<FontResult> reply = new Consumer<FontResult>() {
            @Override
            public void accept(FontResult result) {
                callback.onResult(result);
            }
        };
        // The first caller for a key creates the pending list and starts the fetch. Later callers
        // only append their reply and return, so several concurrent requests for one key share a
        // single fetch.
        synchronized (lock) {
            ArrayList<Consumer<FontResult>> pendingReplies =
                    pendingRequests.get(id);
            if (pendingReplies != null) {
                pendingReplies.add(reply);
                return null;
            }
            pendingReplies = new ArrayList<>();
            pendingReplies.add(reply);
            pendingRequests.put(id, pendingReplies);
        }

        Callable<FontResult> fetcher = new Callable<FontResult>() {
            @Override
            public FontResult call() {
                return fetchFontResult(id, context, request, style);
            }
        };

        // Removes the whole list under the lock before replying. A request that arrives after the
        // removal finds no list and starts a new fetch, which hits the cache if this fetch
        // succeeded.
        Consumer<FontResult> deliverToPending = new Consumer<FontResult>() {
            @Override
            public void accept(FontResult result) {
                ArrayList<Consumer<FontResult>> pendingReplies;
                synchronized (lock) {
                    pendingReplies  = pendingRequests.get(id);
                    if (pendingReplies == null) return;

                    pendingRequests.remove(id);
                }

                // Replies are delivered outside the lock
                for (int i = 0; i < pendingReplies.size(); i++) {
                    pendingReplies.get(i).accept(result);
                }
            }
        };
        // Uses the caller's executor when one is given, and fontExecutor otherwise.
        BackgroundTasks.execute(
                executor == null ? fontExecutor : executor,
                fetcher,
                deliverToPending);
        return null;
    }

    /**
     * On each path below, the callback is called before the method returns the typeface, or null
     * on failure.
     */
    static Typeface getFontSync(
            Context context,
            FontRequest request,
            FontCallback callback,
            int style,
            int timeout) {
        String id = createCacheKey(request, style);
        Typeface cachedTypeface = typefaceCache.get(id);
        if (cachedTypeface != null) {
            callback.onResult(new FontResult(cachedTypeface));
            return cachedTypeface;
        }

        // A timeout of -1 means the fetch runs on the calling thread with no time limit.
        if (timeout == -1) {
            FontResult result = fetchFontResult(
                    id, context, request, style);
            callback.onResult(result);
            return result.typeface;
        }

        Callable<FontResult> fetcher = new Callable<FontResult>() {
            @Override
            public FontResult call() {
                return fetchFontResult(id, context, request, style);
            }
        };
        // Any other timeout goes to BackgroundTasks.submitAndWait on fontExecutor. The
        // pending-request grouping of getFontAsync is not used here.
        try {
            FontResult result = BackgroundTasks.submitAndWait(
                    fontExecutor, fetcher, timeout);
            callback.onResult(result);
            return result.typeface;
        } catch (InterruptedException e) {
            callback.onResult(new FontResult(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR));
            return null;
        }
    }
}
