/*
 * Reports whether the device's Android version reaches Honeycomb, or Jelly Bean MR1, as gates for
 * animation features.
 */
package au.net.jalrimex.support;

public class DeviceProfile {
    public static boolean supportsAnimation() {
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB);
    }
    
    public static boolean supportsAnimationApi16() {
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1);
    }
}
