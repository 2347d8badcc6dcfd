/*
 * Checks that ResourceEncoderRegistry returns the first registered encoder whose class is the
 * requested one or a supertype of it. So a broad type registered first wins over a later exact
 * match, and an unrelated type gets null.
 */
package registry;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.bumptech.glide.load.EncodeStrategy;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.File;

import org.junit.Test;

public class ResourceEncoderRegistryTest {

    /**
     * Always chooses the SOURCE strategy and reports success; it is never invoked, and only its
     * identity matters.
     */
    private static class Source<T> implements ResourceEncoder<T> {
        @Override
        public EncodeStrategy getEncodeStrategy(Options options) {
            return EncodeStrategy.SOURCE;
        }

        @Override
        public boolean encode(Resource<T> data, File file, Options options) {
            return true;
        }
    }

    @Test
    public void broadTypeRegisteredFirstHidesLaterSpecificOne() {
        ResourceEncoderRegistry registry = new ResourceEncoderRegistry();
        ResourceEncoder<CharSequence> chars = new Source<>();
        ResourceEncoder<String> text = new Source<>();
        registry.register(CharSequence.class, chars);
        registry.register(String.class, text);

        // String is a CharSequence and that entry came first, so the String encoder is never
        // reached.
        assertSame(chars, registry.getEncoder(String.class));
        assertNull(registry.getEncoder(Integer.class));
    }
}
