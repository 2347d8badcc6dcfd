/*
 * Checks EncoderRegistry lookup: the first registered entry whose class is the requested class or
 * a supertype of it is returned. So String finds its own encoder, StringBuilder falls to the
 * CharSequence one and Integer finds none.
 */
package registry;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.bumptech.glide.load.Encoder;

import org.junit.Test;

public class EncoderRegistryTest {

    @Test
    public void firstEncoderForTheClassOrASupertypeWins() {
        EncoderRegistry registry = new EncoderRegistry();
        // The lambdas are never called; only their identity is compared.
        Encoder<String> text = (data, file, options) -> true;
        Encoder<CharSequence> chars = (data, file, options) -> true;
        registry.register(String.class, text);
        registry.register(CharSequence.class, chars);

        assertSame(text, registry.getEncoder(String.class));
        assertSame(chars, registry.getEncoder(StringBuilder.class));
        assertNull(registry.getEncoder(Integer.class));
    }
}
