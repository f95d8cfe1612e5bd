/*
 * Reports from the platform ABI list whether the device supports any 64-bit ABI.
 */
package elvetia.gamebox;

import android.os.Build;

public class AppConfig {

    /**
     * Whether to use the 64-bit native library: true when the device supports a 64-bit ABI.
     */
    public static boolean use64BitLibMci() {
        return Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }
}
