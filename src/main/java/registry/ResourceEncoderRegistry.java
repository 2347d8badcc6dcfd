/*
 * Maps resource classes to Glide resource encoders in registration order. getEncoder returns the
 * first encoder whose type is the resource class or a supertype, or null if none fits. Both
 * methods lock the registry.
 */
package registry;

import com.bumptech.glide.load.ResourceEncoder;

import java.util.ArrayList;
import java.util.List;

public class ResourceEncoderRegistry {

    private final List<TypedResourceEncoder<?>> encoders = new ArrayList<>();

    private static final class TypedResourceEncoder<T> {

        private final Class<T> type;
        final ResourceEncoder<T> encoder;

        TypedResourceEncoder(Class<T> type, ResourceEncoder<T> encoder) {
            this.type = type;
            this.encoder = encoder;
        }

        boolean handles(Class<?> resourceClass) {
            return type.isAssignableFrom(resourceClass);
        }
    }

    public synchronized <Z> void register(
            Class<Z> resourceClass, ResourceEncoder<Z> encoder) {
        encoders.add(new TypedResourceEncoder<>(resourceClass, encoder));
    }

    @SuppressWarnings("unchecked")
    public synchronized <Z> ResourceEncoder<Z> getEncoder(Class<Z> resourceClass) {

        // Scanning in registration order means an earlier, broader type shadows a later, narrower
        // one.
        int size = encoders.size();
        for (int i = 0; i < size; i++) {
            TypedResourceEncoder<?> encoder = encoders.get(i);

            if (encoder.handles(resourceClass)) {
                return (ResourceEncoder<Z>) encoder.encoder;
            }
        }

        return null;
    }
}
