/*
 * A base data source whose operations are default bodies: requests and inputs return a fixed
 * failure code (-1, or -3 for some), frame counts return 0, the key handler is null and lifecycle
 * calls do nothing. The state it does keep is an id, the audio and video codec configurations, and
 * one video and one audio stream listener. The format and listener setters store what they are
 * given, so a caller can set and read these through the base type. A caller can check for a
 * negative result to tell that an operation has no effect here.
 */
package com.nortetec.play;

public class DataSource
{
    protected byte[] lock = new byte[0];
    protected boolean started = false;

    /**
     * Both listeners stay null until their setters are called, and nothing in this class calls
     * them.
     */
    protected VideoStreamChangedListener mOnVideoStreamChangedListener = null;
    protected AudioStreamChangedListener mOnAudioStreamChangedListener = null;

    /**
     * Gets told when the video stream changes, with its rotation, and when the decoded size
     * changes, with width and height in that order.
     */
    protected interface VideoStreamChangedListener
    {
         void onVideoStreamChanged(DataSource ds, int rotation);

         void onVideoSizeChanged(DataSource ds, int width, int height);
    }

    protected interface AudioStreamChangedListener
    {
        void onAudioStreamChanged(DataSource ds);
    }

    public static final int TYPE_BACKGROUND = 1;
    public static final int TYPE_FOREGROUND = 2;
    /**
     * Stays 0 until setId is called; setId is package-private, so only classes in this package can
     * assign it.
     */
    protected int mId = 0;

    void setId(int id) {
        mId = id;
    }

    /**
     * The base reference is 0.
     */
    protected long getRef()
    {
        return 0;
    }

    /// <summary>
    /// 切换清晰度
    /// </summary>
    public int setVideoLevels (SWPlayInfo.VideoLevel[] levels)
    {
        return -1;
    }

    /// <summary>
    /// 设置视频清晰度
    /// </summary>
    /// <param name="level">清晰度等级，如：480p</param>
    public int setVideoLevel(int level) { return -1; }

    /**
     * This overload fails with -3, where the one-argument form fails with -1, so a caller can tell
     * which form was used.
     */
    public int setVideoLevel(int videoLevel, int videoWidth, int videoHeight, int maxFps, int minFps, int bitrate) { return -3; }

    /**
     * Returns -1, the same value setVideoLevel returns on failure, so -1 from here is not a real
     * level.
     */
    public int getVideoLevel() { return -1; }

    /// <summary>
    /// 固定分辨率/动态适配分辨率控制
    /// </summary>
    /// <param name="fixResolution">
    ///     传入true，启用固定分辨率
    ///     传入false，启用动态适配分辨率
    /// </param>
    public void setFixedResolution(boolean fixResolution) { }

    /// <summary>
    /// 发送返回操作
    /// </summary>
    public int requestBack() { return -1; }

    public int requestHome() { return -1; }

    public int requestMenu() { return -1; }

    /**
     * Frame pushes fail with -1 for any frame type or buffer, including a null buffer.
     */
    public int sendAudio(int frameType, byte[] buffer) { return -1; }

    public int sendVideo(int frameType, byte[] buffer) { return -1; }

    /// <summary>
    /// 键盘按键输入
    /// </summary>
    /// <param name="type">按键事件类型：DOWN/UP</param>
    /// <param name="keyCode">按键值</param>
    public int sendKeyEvent(int type, int keyCode) { return -1; }

    /// <summary>
    /// 位置信息输入
    /// </summary>
    /// <param name="latitude">纬度</param>
    /// <param name="longitude">经度</param>
    /// <param name="altitude">海拔高度</param>
    /// <param name="accuracy">精度</param>
    /// <param name="speed">速度</param>
    /// <param name="bearing">方位角</param>
    /// <param name="horizontalAccuracy">水平精度</param>
    /// <param name="verticalAccuracy">垂直精度</param>
    /// <param name="provider">定位提供者</param>
    public int sendInputLocation(float latitude, float longitude, float altitude, float accuracy, float speed,
                                 float bearing, float horizontalAccuracy, float verticalAccuracy, String provider) {
        return -1;
    }

    /// <summary>
    /// 加速度传感器数据输入
    /// </summary>
    /// <param name="x">X轴加速度</param>
    /// <param name="y">Y轴加速度</param>
    /// <param name="z">Z轴加速度</param>
    public int sendInputAccelerometer(float x, float y, float z)
    { return -1; }

    /// <summary>
    /// 气压计数据输入
    /// </summary>
    /// <param name="pressure">气压</param>
    /// <param name="relativeAltitude">相对海拔高度</param>
    public int sendInputAltimeter(float pressure, float relativeAltitude)
    { return -1; }

    /// <summary>
    /// 陀螺仪传感器数据输入
    /// </summary>
    /// <param name="x">X换算积分后的旋转角度</param>
    /// <param name="y">Y换算积分后的旋转角度</param>
    /// <param name="z">Z换算积分后的旋转角度</param>
    public int sendInputGyro(float x, float y, float z)
    { return -1; }

    /// <summary>
    /// 地磁计传感器数据输入
    /// </summary>
    /// <param name="x">X磁场强度</param>
    /// <param name="y">Y磁场强度</param>
    /// <param name="z">Z磁场强度</param>
    public int sendInputMagnetometer(float x, float y, float z)
    { return -1; }

    /**
     * Gravity and the other sensor inputs all fail with -1 and keep nothing.
     */
    public int sendInputGravity(float x, float y, float z)
    { return -1; }

    /**
     * Recording, starting and restarting fail with -1, while stop and release do nothing, so a
     * stop before any start is harmless.
     */
    protected int recordVideo(String fileName) { return -1; }

    protected int start() { return -1; }

    public int sendInputGameController(int controllerId, int keyCode, int actionCode,
                                   int stickId, int buttons, int leftTrigger,
                                   int rightTrigger, int leftStickX, int leftStickY) { return -1; }

    public int reStart()
    { return -1; }

    protected void stop() { }

    protected void release() { }

    protected void collectDecodeTime(int decodeTime) { }

    protected void collectVideoRenderer() { }

    public int sendControlGrant(boolean bGranted)
    { return -1; }

    public int currentControlMode()
    { return -1; }

    public int copyToRemote(byte[] text)
    { return -1; }

    public int screenSharing(int type)
    { return -1; }

    /**
     * Callers get null by default and must check for it before dispatching key events.
     */
    protected TouchListener getKeyEventHandler()
    { return null; }

    /**
     * Only videoFormat is protected; audioFormat has to go through its getter and setter.
     */
    private CodecConfig audioFormat;
    protected CodecConfig videoFormat;
    private SWPlayInfo.VideoLevel[] videoLevels;

    protected CodecConfig getAudioFormat()
    { return audioFormat; }

    protected void setAudioFormat(CodecConfig format)
    { audioFormat = format; }

    protected CodecConfig getVideoFormat() { return videoFormat; }

    protected void setVideoFormat(CodecConfig format) { videoFormat = format; }

    /**
     * Frame pops fail with -1 and the counts report 0, so a consumer polling this class never
     * receives a frame.
     */
    protected int popVideoFrame(DecoderInputBuffer inputBuffer, int timeout) { return -1; }

    protected int getVideoFrameCount() { return 0; }

    protected int popAudioFrame(DecoderInputBuffer inputBuffer, int timeout) { return -1; }

    protected int getAudioFrameCount() { return 0; }

    public void setExtraData(int tag, String json) {
        // Do nothing
    }

    /**
     * The messaging and string-input calls fail with -3 rather than -1.
     */
    public int sendTransparentMsgReq(int type, String msg, String extra)
    { return -3; }

    public int sendTransparentMsgReq(int type, byte[] buf, String extra)
    {
        return -3;
    }

    public int sendTransparentMsgRes(int type, int result, String message)
    {
        return -3;
    }

    public int sendInputString(byte[] inputData)
    {
        return -3;
    }

    /**
     * The foreground and background timeouts are ignored, and so are the later resetTime calls.
     */
    protected void setNoOpsTimeOut(long foreGroundTimeOut, long backgroundTimeOut)
    {
        //do nothing
    }

    protected void resetTime(boolean isForeGround)
    {
        // Do nothing
    }

    public int aAVTransReq(int mode)
    { return -1; }

    /**
     * Each setter replaces the earlier listener; passing null clears it.
     */
    protected void setOnAudioStreamChangedListener(AudioStreamChangedListener l)
    { mOnAudioStreamChangedListener = l; }

    protected void setOnVideoStreamChangedListener(VideoStreamChangedListener l)
    { mOnVideoStreamChangedListener = l; }
}
