package app.cache;

import java.io.File;

import app.disk.DiskCache.DiskCacheWriter;
import app.load.EncodeOptions;
import app.load.Encoder;

/**
 * Encoding is deferred until the disk cache supplies the target file; the encoder's result reports
 * whether the write succeeded.
 */
class DataCacheWriter<DataType> implements DiskCacheWriter {
    private final EncodeOptions options;
    private final Encoder<DataType> encoder;
    private final DataType data;

    DataCacheWriter(Encoder<DataType> encoder, DataType data, EncodeOptions options) {
        this.encoder = encoder;
        this.data = data;
        this.options = options;
    }

    @Override
    public boolean write(File file) {
        return encoder.encode(data, file, options);
    }
}
