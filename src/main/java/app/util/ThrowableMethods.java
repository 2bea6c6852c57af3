package app.util;

import java.lang.reflect.Method;
import java.util.Objects;

/**
 * Cached reference to {@link Throwable#addSuppressed(Throwable)}, looked up
 * once via reflection.
 */
public abstract class ThrowableMethods {

    /** {@code Throwable.addSuppressed(Throwable)}, or null if unavailable. */
    public static final Method addSuppressedMethod;

    static {
        Method foundAddSuppressed = null;
        for (Method m : Throwable.class.getMethods()) {
            if (Objects.equals(m.getName(), "addSuppressed")) {
                Class<?>[] params = m.getParameterTypes();
                // Only the overload with exactly one parameter of type Throwable qualifies. The
                // first match ends the search.
                if (params.length == 1 && Objects.equals(params[0], Throwable.class)) {
                    // Found a signature that accepts (Throwable)
                    foundAddSuppressed = m;
                    break;
                }
            }
        }

        // Stays null when Throwable has no such method, so callers must check before calling
        // invoke().
        addSuppressedMethod = foundAddSuppressed;
    }
}
