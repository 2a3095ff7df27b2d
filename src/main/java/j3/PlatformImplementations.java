/*
 * Adds one throwable to another's suppressed list through a reflected Throwable method, and
 * supplies a default random source. ReflectThrowable's static block runs once, on first use of
 * that nested class: it scans Throwable's public methods and keeps the first addSuppressed taking
 * exactly one Throwable and the first method named getSuppressed. addSuppressed checks both
 * arguments for null, reads the cached handle and invokes it. Any failure is rethrown unchanged
 * through sneakyThrow.
 */
package j3;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

public class PlatformImplementations {

    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            Intrinsics.checkNotNullParameter(cause, "cause");
            Intrinsics.checkNotNullParameter(exception, "exception");
            Method method = ReflectThrowable.addSuppressed;
            if (method != null) {
                method.invoke(cause, exception);
            }
        } catch (Throwable thrown) {
            // An exception thrown inside the reflected call arrives wrapped in
            // InvocationTargetException from Method.invoke, and it is rethrown in that wrapper,
            // not unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    public kotlin.random.Random defaultPlatformRandom() {
        return new kotlin.random.FallbackThreadLocalRandom();
    }

    /**
     * Rethrows the given throwable unchanged without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so no ClassCastException occurs for checked types.
        // The RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

    /**
     * Reflection handles for the suppression methods of Throwable, looked up once.
     */
    private static final class ReflectThrowable {
        public static final ReflectThrowable INSTANCE = new ReflectThrowable();
        public static final Method addSuppressed;
        public static final Method getSuppressed;

        static {
            Method[] methods = Throwable.class.getMethods();
            Method addSuppressedMethod = null;
            for (Method method : methods) {
                // singleOrNull yields the sole parameter type, or null when there are zero or
                // several parameters, so only the one-Throwable overload matches.
                if ("addSuppressed".equals(method.getName())
                        && kotlin.collections.ArraysKt.singleOrNull(method.getParameterTypes()) == Throwable.class) {
                    addSuppressedMethod = method;
                    break;
                }
            }
            // Stays null when no match is found, which makes the outer addSuppressed a no-op.
            addSuppressed = addSuppressedMethod;
            Method getSuppressedMethod = null;
            for (Method method : methods) {
                // This lookup matches on the name alone, whatever the parameter list.
                if ("getSuppressed".equals(method.getName())) {
                    getSuppressedMethod = method;
                    break;
                }
            }
            getSuppressed = getSuppressedMethod;
        }
    }
}
