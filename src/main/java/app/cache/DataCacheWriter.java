/*
 * Adapts an encoder, the data it encodes and its options to DiskCache.Writer, so the disk cache
 * can have the data written into a file it supplies and learn whether encoding succeeded.
 */
package app.cache;

import java.io.File;

import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.Encoder;

class DataCacheWriter<DataType> implements DiskCache.Writer {
    private final Options options;
    private final Encoder<DataType> encoder;
    private final DataType data;

    DataCacheWriter(Encoder<DataType> encoder, DataType data, Options options) {
        this.encoder = encoder;
        this.data = data;
        this.options = options;
    }

    @Override
    public boolean write(File file) {
        return encoder.encode(data, file, options);
    }
}
