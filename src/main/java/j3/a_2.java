package j3;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

public class a_2 {

    /**
     * Attaches exception to cause as a suppressed exception when the lookup found addSuppressed.
     * When it did not, nothing happens. Anything thrown along the way is rethrown as is, checked
     * or not.
     */
    public void a(Throwable cause, Throwable exception) {
        try {
            Intrinsics.checkNotNullParameter(cause, "cause");
            Intrinsics.checkNotNullParameter(exception, "exception");
            Method method = a_3.b;
            if (method != null) {
                method.invoke(cause, exception);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public kotlin.random.Random b() {
        return new kotlin.random.FallbackThreadLocalRandom();
    }

    /**
     * Rethrows the given throwable unchanged without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so it never fails. The return type only lets callers
        // write "throw".
        throw (T) thrown;
    }

    /**
     * Reflection handles for the suppression methods of Throwable, looked up once.
     */
    private static final class a_3 {
        public static final a_3 a = new a_3();
        public static final Method b;
        public static final Method c;

        static {
            // getMethods includes inherited public methods, and the first match is kept.
            Method[] methods = Throwable.class.getMethods();
            Method addSuppressed = null;
            for (Method method : methods) {
                if ("addSuppressed".equals(method.getName())
                        && kotlin.collections.ArraysKt.singleOrNull(method.getParameterTypes()) == Throwable.class) {
                    addSuppressed = method;
                    break;
                }
            }
            // Stays null when no match is found, which makes a() a no-op.
            b = addSuppressed;
            Method getSuppressed = null;
            for (Method method : methods) {
                if ("getSuppressed".equals(method.getName())) {
                    getSuppressed = method;
                    break;
                }
            }
            c = getSuppressed;
        }
    }
}
