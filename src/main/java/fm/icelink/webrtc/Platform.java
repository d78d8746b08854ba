package fm.icelink.webrtc;

/**
 * The platform the library runs on.
 */
public class Platform {
    /**
     * Android's runtime (Dalvik or ART) names itself "Dalvik" in java.vm.name.
     * @return Whether the code runs on Android.
     */
    public static boolean isAndroid() {
        return "Dalvik".equals(System.getProperty("java.vm.name"));
    }
}
