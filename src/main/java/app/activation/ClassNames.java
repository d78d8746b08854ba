package app.activation;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Names the native core needs to call back into Java, and whether the native core is loaded.
 */
public final class ClassNames {
    private static final String TAG = LogHelper.tagFor(ClassNames.class);
    private static final String NATIVE_CORE = "com.selrira.midapp.ast.sdk.sdkapi.SdkInterface";

    /**
     * True once the native core's class has been loaded and initialised; that loads its
     * library, so a missing or unloadable core leaves this false.
     */
    public static final boolean nativeLibraryLoaded = loadNativeCore();

    private ClassNames() {
    }

    private static boolean loadNativeCore() {
        try {
            Class.forName(NATIVE_CORE, true, ClassNames.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            LogHelper.LOG.tag(TAG).text("native core not loaded").error(t).log();
            return false;
        }
    }

    /**
     * The entry of a callback class for the native side: its JNI class name, the name of its
     * callback method and that method's JNI signature. entryFor and describe are the same
     * function.
     */
    public static Object[] getName(Class<?> callbackClass) {
        Method callback = null;
        for (Method method : callbackClass.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && Modifier.isPublic(method.getModifiers())) {
                callback = method;
                break;
            }
        }
        String name = callbackClass.getName().replace('.', '/');
        return callback == null ? new Object[]{name} : new Object[]{name, callback.getName(), signature(callback)};
    }

    public static Object[] entryFor(Class<?> callbackClass) {
        return getName(callbackClass);
    }

    public static Object[] describe(Class<?> callbackClass) {
        return getName(callbackClass);
    }

    private static String signature(Method method) {
        StringBuilder sb = new StringBuilder("(");
        for (Class<?> type : method.getParameterTypes()) {
            sb.append(descriptor(type));
        }
        return sb.append(')').append(descriptor(method.getReturnType())).toString();
    }

    private static String descriptor(Class<?> type) {
        if (type.isArray()) {
            return "[" + descriptor(type.getComponentType());
        }
        if (type == int.class) {
            return "I";
        } else if (type == long.class) {
            return "J";
        } else if (type == boolean.class) {
            return "Z";
        } else if (type == byte.class) {
            return "B";
        } else if (type == void.class) {
            return "V";
        }
        return "L" + type.getName().replace('.', '/') + ";";
    }
}
