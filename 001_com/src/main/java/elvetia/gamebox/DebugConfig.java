/*
 * Holds the global debug-logging switch, off by default.
 */
package elvetia.gamebox;

public class DebugConfig {
    public static boolean enabled=false; // 调试日志开关
}
