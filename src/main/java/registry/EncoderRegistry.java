/*
 * Maps data classes to Glide encoders. register appends in order, and getEncoder returns the first
 * encoder whose registered type is the class or one of its supertypes, or null when none fits.
 * Both methods lock the registry.
 */
package registry;

import com.bumptech.glide.load.Encoder;

import java.util.ArrayList;
import java.util.List;

public class EncoderRegistry {
    private final List<TypedEncoder<?>> encoders = new ArrayList<>();

    private static final class TypedEncoder<T> {
        private final Class<T> type;
        final Encoder<T> encoder;

        TypedEncoder(Class<T> type, Encoder<T> encoder) {
            this.type = type;
            this.encoder = encoder;
        }

        boolean handles(Class<?> dataClass) {
            return type.isAssignableFrom(dataClass);
        }
    }

    public synchronized <T> void register(Class<T> dataClass, Encoder<T> encoder) {
        encoders.add(new TypedEncoder<>(dataClass, encoder));
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> Encoder<T> getEncoder(Class<T> dataClass) {
        for (TypedEncoder<?> encoder : encoders) {
            if (encoder.handles(dataClass)) {
                // Registration order settles overlaps, e.g. an Object encoder registered before a
                // String one also serves String.
                return (Encoder<T>) encoder.encoder;
            }
        }
        return null;
    }
}
