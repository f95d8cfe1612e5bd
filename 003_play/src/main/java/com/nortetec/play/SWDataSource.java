/*
 * Bridges a native streaming session to Android. Java calls pass login and play parameters, video
 * levels, keys, touches, sensor values and messages down to native methods. Native code calls back
 * into _onAudioStreamChanged, _onVideoStreamChanged and postEventFromNative. The two stream-change
 * callbacks build AAC and AVC codec configs and notify the stream listeners directly, while other
 * native events are queued on EventHandler and forwarded to SWDataSourceListener on that handler's
 * looper. A separate HandlerThread owns two countdown timers that report onTimeOut after a
 * configured idle time; sendKeyEvent, OnTouchEvent and start() restart the foreground one, and
 * start, reStart and stop share the inherited lock and started flag.
 */
package com.nortetec.play;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;

import com.nortetec.play.log.MCILog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Acts as its own TouchListener (getKeyEventHandler returns this), so view touch and key callbacks
 * arrive at OnTouchEvent, OnKeyDown and OnKeyUp here.
 */
public class SWDataSource extends DataSource implements TouchListener
{
	private static final String TAG = "SWDataSourcer-j";
	private static final float INIT_VALUE_FLOAT = 0.0f;
	
	/**
	 * Besides being the tick interval, this is the factor that turns the second counts given to
	 * setNoOpsTimeOut into milliseconds.
	 */
	private static final long COUNT_DOWN_INTERVAL = 1000L;//No Ops countDownTimer每次回调接口的时间间隔 1s
	private static final String MIMETYPE_VIDEO_AVC = "video/avc";
	private static final String MIMETYPE_AUDIO_AAC = "audio/mp4a-latm";
	private static final int CREATE_NO_OPS_TIMEOUT = 0;
	private static final int RESET_NO_OPS_TIMEOUT = 1;
	/**
	 * Standard AAC sampling-frequency index table: a rate's position here is the 4-bit index
	 * written into the config bytes built by _onAudioStreamChanged.
	 */
	private static final int[] samplingFreq = 
		{
				96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
				16000, 12000, 11025, 8000
		};

	/**
	 * Event codes that native code posts through postEventFromNative. EventHandler dispatches each
	 * one to mListener, and a code with no case there is dropped.
	 */
	private static final int PLAY_ONRECONNECTING = 199;
	private static final int PLAY_ONCONNECTED = 200;
	private static final int PLAY_ONDISCONNECTED = 201;
	private static final int PLAY_KICKED_OUT = 2011;
	private static final int PLAY_ONSCREENROTATION = 202;
	private static final int PLAY_ONSENSORINPUT = 203;
	private static final int PLAY_ONINFO = 204;
	private static final int PLAY_ONCONTROLUSERCOUNT = 205;
	private static final int PLAY_ONCONTROLQUERYAUTH_REQ = 206;
	private static final int PLAY_ONCONTROLAUTHCHANGE = 207;
	private static final int PLAY_ONCONTROLTIME = 208;
	private static final int PLAY_ONCOPYTOREMOTE_RES = 209;
	private static final int PLAY_ONCONTROLVIDEO_RES = 210;
	private static final int PLAY_ONSCREEN_SHARED_RES = 211;

	private static final int PLAY_ONTRANSPARENTMSG_REQ = 231;
	private static final int PLAY_ONTRANSPARENTMSG_RES = 232;
	private static final int PLAY_ONOUTPUTSTRING = 233;
	private static final int PLAY_ONOUTPUTBRIGHT = 234;
	private static final int PLAY_ONOUTPUTCLIPER = 235;
	/**
	 * Divisor for PLAY_ONOUTPUTBRIGHT, so an integer arg1 of 500000 becomes 0.5f.
	 */
	private static final float BASE_ONOUTPUTBRIGHT = 1000000.0f;

	/**
	 * Posted from Java by _onVideoStreamChanged rather than by native code, so that mListener
	 * learns the new size on the event looper.
	 */
	private static final int PLAY_RESOLUTION_CHANGED = 999;
	/**
	 * Action codes passed to native_sendTouchEvent by OnTouchEvent; a cancelled gesture is sent as
	 * SW_ACTION_UP.
	 */
	private static final int SW_ACTION_DOWN = 0;
	private static final int SW_ACTION_UP = 1;
	private static final int SW_ACTION_MOVE = 2;
	private static final int SW_ACTION_CANCEL = 3;
	private static final int SW_ACTION_ROLLER = 4;
	/**
	 * Scan codes sent by requestMenu, requestBack and requestHome.
	 */
	private static final int KEY_MENU = 139;
	private static final int KEY_BACK = 158;
	private static final int KEY_HOME = 172;
	
	/**
	 * Returned by getRef; no Java code in this class assigns it beyond the zero initializer.
	 */
	private long mNativeContext = 0;
	public SWDataSourceListener mListener = null;
	/**
	 * Looper-bound handler for native events. It is null only when neither the calling thread nor
	 * the main thread has a looper, and then those events are discarded.
	 */
	private EventHandler mEventHandler = null;
	
	/**
	 * When both are set (a non-null IP and a port above zero), setLoginParams uses them in place
	 * of the caller's address.
	 */
	private String specificControlIp = null;
	private int specificPort = 0;

	/**
	 * Copied by setBusinessType. OnTouchEvent forwards secondary-pointer lifts only when this is 0
	 * or 2.
	 */
	private int mBusinessType = 0;

	/**
	 * Timeouts in milliseconds, set by setNoOpsTimeOut. A value of zero or less disables that
	 * timer.
	 */
	private long mBackgroundTimeOut;
	private long mForeGroundTimeOut;
	/**
	 * Handler on mTimeOutHandlerThread; the timers are created and restarted only through messages
	 * to it. It is null before setNoOpsTimeOut, when both timeouts are off, and after stop.
	 */
	private Handler mTimeOutHandler;
	private TimeOutCountDownTimer mForeGroundCountDownTimer;
	private TimeOutCountDownTimer mBackgroundCountDownTimer;
	private HandlerThread mTimeOutHandlerThread;

	/**
	 * Start-code-prefixed copies made by Util.addH264Heads in _onVideoStreamChanged; they stay
	 * null until the first valid video stream change.
	 */
	public byte[] sps = null;
	public byte[] pps = null;

	public SWDataSource(int type, SWDataSourceListener listener)
	{
		// Native events are delivered on this thread's looper when it has one, and otherwise on
		// the main looper.
		Looper looper = Looper.myLooper();
		if (looper != null) {
			mEventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}
		mListener = listener;
		native_setup(type);
	}

	/**
	 * Builds a new array on each call, holding four levels whose sizes and rates fall row by row,
	 * from 720x1280 down to 288x512.
	 */
	public static SWPlayInfo.VideoLevel[] getDefaultVideoLevels()
	{
		return new SWPlayInfo.VideoLevel[] {
				new SWPlayInfo.VideoLevel(2, 720, 1280, 20, 15, 4096, 80, 1),
				new SWPlayInfo.VideoLevel(2, 576, 1024, 20, 15, 2048, 80, 2),
				new SWPlayInfo.VideoLevel(2, 432, 768, 15, 10, 1024, 80, 3),
				new SWPlayInfo.VideoLevel(2, 288, 512, 15, 10, 512, 80, 4) };
	}

	/**
	 * Native entry points; most operations below forward their arguments to one of these
	 * unchanged.
	 */
	private native void native_setup(int type);

	private native void native_release();

	private native void native_setId(int id);

	private native int native_setLoginParams(String controlIp, int controlPort,
			int userId, String sessionId, String padCode,
			int extra);

	private native int native_setPlayParams(String token, int encodeType,
			int width, int height, int maxFps, int minFps,
			int bitrate, int gop, int resolutionLevel, int videoQuality,
			int settingType, int businessType, int extra);

	private native int native_setVideoLevels(byte[] levels,
			int count);

	private native int native_setVideoLevel(int level);

	private native int native_getVideoLevel();

	private native void native_setFixedResolution(boolean fixResolution);

	private native void native_setExtraData(int type,
			String extraData);

	private native void native_setReconnectable(boolean reconnectable);

	private native void native_setBusinessType(int businessType);

	private native void native_setAutoControlVideoQuality(int videoQuality);

	private native int native_start();

	private native void native_stop();
	
	private native int native_sendControlGrant(boolean needControl);

	private native int native_copyToRemote(byte[] bytes);

	private native int native_screenSharing(int sharing);

	private native int native_currentControlMode();
	
	private native int native_sendAudio(int frameType, byte[] buffer);
	
	private native int native_sendVideo(int frameType, byte[] buffer);
	
	private native int native_sendKeyEvent(int action, int scanCode);
	
	private native int native_sendTouchEvent(int action,int pointerCount,int[] x, int[] y, float[] pressure);
	
	private native void native_collectDecodeTime(int decodeTime);

	private native int native_sendInputLocation(float longitude,
			float latitude, float altitude, float floor,
			float horizontalAccuracy, float verticalAccuracy, float speed,
			float direction, String timestamp);

	private native int native_sendInputAccelerometer(float x,
			float y, float z);

	private native int native_sendInputAltimeter(float relativeAltitude,
			float pressure);

	private native int native_sendInputGyro(float x,
			float y, float z);

	private native int native_sendInputMagnetometer(float x,
			float y, float z);

	private native int native_sendInputGravity(float x,
			float y, float z);

	private native int native_sendInputEmpty(byte[] data);

	private native int native_sendTransparentMsgReq(int type,
			String msg, String extra);

	private native int native_sendTransparentMsgRes(int type,
			int result, String message);


	private native int native_popAudioFrame(DecoderInputBuffer decoderInputBuffer, int timeout);

	private native int native_getAudioFrameCount();

	private native int native_popVideoFrame(DecoderInputBuffer decoderInputBuffer, int timeout);

	private native int native_getVideoFrameCount();

	private native int native_sendInputGameController(int controllerId, int keyCode, int actionCode, int stickId, int buttons,int leftTrigger, int rightTrigger, int leftStickX, int leftStickY);
	
	private native void native_saveVideo(String folderPath);
	
	private native void native_saveAudio(String filePath);
	
	private native void native_saveAV(String filePath);
	
	private native int native_AVTransReq(int direction);

	private native int nativeSendInputString(byte[] inputString);

	private native void nativeCollectVideoRenderer();

	private native int nativeSetVideoLevel2(int videoLevel, int videoWidth,int videoHeight, int maxFps, int minFps, int bitrate);

	// invoked from native code
	private void _onAudioStreamChanged(int audioType, int objectType, int sampleRate, int channelCount)
	{
		// Only mono or stereo between 8000 and 96000 Hz is accepted. Anything else logs and
		// returns, so the earlier audio format stays in place and no listener is called.
		if ((sampleRate < 8000) || (sampleRate > 96000) || (channelCount <= 0) || (channelCount > 2)) {
			SWLog.i(TAG, "id:" + this.mId + ", onAudioStreamChanged, sampleRate(" + sampleRate + ") or channelCount(" + channelCount + ") invalid");
			return;
		}
		
		// Index 4 (44100 Hz) is the fallback when the rate is in range but missing from the table;
		// for example, 50000 Hz is encoded as 44100.
		int freqIdx = 4;
		for (int i = 0; i < samplingFreq.length; i++) 
		{
			if (samplingFreq[i] == sampleRate) 
			{
				freqIdx = i;
				break;
			}
		}
		// Two-byte AAC AudioSpecificConfig: 5 bits object type (objectType plus one), 4 bits
		// frequency index, 4 bits channel count, then 3 zero bits. Example: objectType 1, 44100 Hz
		// and 2 channels give freqIdx 4, csd[0] = (2<<3)|(4>>1) = 0x12 and csd[1] =
		// ((4<<7)&0x80)|(2<<3) = 0x10.
		byte[] csd = new byte[2];
		csd[0] = ((byte) ((objectType + 1) << 3 | freqIdx >> 1));
		csd[1] = ((byte) ((freqIdx << 7 & 0x80) | channelCount << 3));

		ArrayList<byte[]> csdList = new ArrayList<byte[]>(1);
		csdList.add(csd);

		// The stream listener is called directly on the native caller's thread, not through
		// mEventHandler.
		setAudioFormat(CodecConfig.createAudioConfig(MIMETYPE_AUDIO_AAC,
				channelCount, sampleRate, objectType, csdList));
		if (mOnAudioStreamChangedListener != null)
			mOnAudioStreamChangedListener.onAudioStreamChanged(this);
	}

	private void _onVideoStreamChanged(int videoWidth, int videoHeight,byte[] sps, byte[] pps)
	{
		// Each dimension must be 1..65535 and both parameter sets must be present; otherwise
		// nothing is changed and no listener runs.
		if ((videoWidth <= 0) || (videoWidth > 65535) || (videoHeight <= 0)|| (videoHeight > 65535))
		{
			SWLog.i(TAG, "id:" + this.mId + ", onVideoStreamChanged, videoWidth(" + videoWidth + ") or videoHeight(" + videoHeight + ") invalid");
			return;
		}
		
		if ((sps == null) || (pps == null)) {
			SWLog.i(TAG, "id:" + this.mId + ", onVideoStreamChanged, videoWidth(" + videoWidth + ") or videoHeight(" + videoHeight + ") invalid");
			return;
		}
		MCILog.d(19, "_onVideoStreamChanged videoWidth: " + videoWidth + ", videoHeight: " + videoHeight);
		// The parameters shadow the fields. The fields get prefixed copies, while the codec config
		// list below receives the arrays exactly as native code passed them.
		this.sps = Util.addH264Heads(sps);
		this.pps = Util.addH264Heads(pps);
		
		ArrayList<byte[]> csdList = new ArrayList<byte[]>(2);
		 
		csdList.add(sps);
		csdList.add(pps);
		Util.setVideoWidth(videoWidth);
		Util.setVideoHeight(videoHeight);
		
		CodecConfig config = CodecConfig.createVideoConfig(MIMETYPE_VIDEO_AVC, videoWidth, videoHeight, 0, csdList);
		setVideoFormat(config);
		
		// Hands the size to mListener through the event looper. The stream listeners below are
		// called on this thread without waiting for that message.
		if (mEventHandler != null)
		{
			Message message = mEventHandler.obtainMessage();
			message.what = PLAY_RESOLUTION_CHANGED;
			message.arg1 = videoWidth;
			message.arg2 = videoHeight;
			mEventHandler.sendMessage(message);
		}
		// A landscape stream (width greater than height) always reports rotation 1; otherwise the
		// rotation last stored in Util by PLAY_ONSCREENROTATION is used. Example: 1280x720 gives
		// 1, while 720x1280 gives the stored value.
		int rotation;
		if (videoWidth > videoHeight) {
			rotation = 1;
		} else {
			rotation = Util.getVideoScreenRotation();
		}
		if (mOnVideoStreamChangedListener != null)
		{
			MCILog.d(20, "_onVideoStreamChanged videoWidth: " + videoWidth + ", videoHeight: " + videoHeight);
			mOnVideoStreamChangedListener.onVideoStreamChanged(this, rotation);
		}
		if (mOnVideoStreamChangedListener != null)mOnVideoStreamChangedListener.onVideoSizeChanged(this, videoWidth,videoHeight);
	}

	/**
	 * Static entry point for native events, where ref must be the SWDataSource itself. exceptionId
	 * becomes msg.obj and errorMsg goes into the data bundle under the key msg, which is where the
	 * transparent-message cases of EventHandler read them back.
	 */
	private static void postEventFromNative(Object ref, int what, int arg1,
			int arg2, String exceptionId, String errorMsg) {
		if (ref == null)
			return;

		SWDataSource source = (SWDataSource) ref;
		
		if (source.mEventHandler == null)
			return;

		Bundle bundle = new Bundle();
		bundle.putString("msg", errorMsg);

		Message message = source.mEventHandler.obtainMessage(what, arg1, arg2, exceptionId);
		message.setData(bundle);
		source.mEventHandler.sendMessage(message);
	}
	
	/**
	 * Runs on the looper chosen in the constructor, so every mListener callback below runs there.
	 * It holds a strong reference to its source.
	 */
	private static class EventHandler extends Handler {
		private SWDataSource source;
		
		EventHandler(SWDataSource source, Looper looper) {
			super(looper);
			this.source = source;
		}

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case PLAY_RESOLUTION_CHANGED: {
				if (source.mListener != null)
					source.mListener.onVideoSizeChanged(msg.arg1, msg.arg2);
				return;
			}
			case PLAY_ONCONNECTED: {
				if (source.mListener != null)
					source.mListener.onConnected();
				return;
			}
			case PLAY_ONRECONNECTING: {
				if (source.mListener != null)
					source.mListener.onReconnecting(msg.arg1, msg.arg2);
				return;
			}
			case PLAY_ONDISCONNECTED:
			case PLAY_KICKED_OUT: {
				if (source.mListener != null)
					source.mListener.onDisconnected(msg.arg1);
				return;
			}
			case PLAY_ONSCREENROTATION: {
				// Reduces a non-negative code to 0 or 1 (3 becomes 1, for example) before it is
				// stored in Util and reported.
				msg.arg1 %= 2;
				Util.setVideoScreenRotation(msg.arg1);
				if (source.mOnVideoStreamChangedListener != null) {
					// As in _onVideoStreamChanged, a landscape stream makes the stream listener
					// receive rotation 1, while mListener still receives the reduced arg1.
					if (source.videoFormat != null && source.videoFormat.width > source.videoFormat.height) {
						MCILog.d(20, "PLAY_ONSCREENROTATION width：" + source.videoFormat.width + ", height: " + source.videoFormat.height);
						source.mOnVideoStreamChangedListener.onVideoStreamChanged(source, 1);
					} else {
						MCILog.d(20, "PLAY_ONSCREENROTATION rotation: " + msg.arg1);
						source.mOnVideoStreamChangedListener.onVideoStreamChanged(source, msg.arg1);
					}
					
				}
				if (source.mListener != null)
					source.mListener.onScreenRotation(msg.arg1);
				return;
			}
			case PLAY_ONSENSORINPUT: {
				if (source.mListener != null)
					source.mListener.onSensorInput(msg.arg1, msg.arg2);
				return;
			}
			case PLAY_ONCONTROLQUERYAUTH_REQ: {
				if (source.mListener != null)
					source.mListener.onControlQueryAuthReq(msg.arg1);
				return;
			}	
			case PLAY_ONCONTROLAUTHCHANGE: {
				if (source.mListener != null)
					source.mListener.onControlAuthChangeNotify(msg.arg1);
				return;
			}	
			case PLAY_ONCONTROLTIME: {
				if (source.mListener != null)
					source.mListener.onControlTime(msg.arg1);
				return;
			}	
			case PLAY_ONCONTROLUSERCOUNT: {
				if (source.mListener != null)
					source.mListener.onControlUserCount(msg.arg1);
				return;
			}	
			case PLAY_ONCOPYTOREMOTE_RES: {
				if (source.mListener != null)
					source.mListener.onCopyToRemoteRes(msg.arg1);
				return;
			}
			case PLAY_ONCONTROLVIDEO_RES: {
				if (source.mListener != null)
					source.mListener.onControlVideo(msg.arg1, msg.arg2);
				return;
			}
				case PLAY_ONSCREEN_SHARED_RES:
				{
					if (source.mListener != null)
						source.mListener.onScreenSharing(msg.arg1 != 0,
								msg.arg2 != 0);
					return;
				}
			// Expects msg.obj to be the String or null that postEventFromNative supplies as
			// exceptionId.
			case PLAY_ONINFO: {
				if (source.mListener != null)
					source.mListener.onPlayInfo((String)msg.obj);
				return;
			}
			case PLAY_ONTRANSPARENTMSG_REQ:
			case PLAY_ONTRANSPARENTMSG_RES: {
				// The two codes pack their fields differently. REQ carries sender in arg1,
				// content in obj and extern in the bundle, and taskId is 0. RES carries
				// taskId in arg1, sender in arg2 and extern in obj.
				Bundle extraMsg = msg.getData();
				String content = null;
				String extern = null;
				int sender;
				int taskId;
				if (PLAY_ONTRANSPARENTMSG_REQ == msg.what) {
					if (msg.obj instanceof String)
						content = (String)msg.obj;
					extern = extraMsg.getString("msg", null);
					sender = msg.arg1;
					taskId = 0;
				} else {
					taskId = msg.arg1;
					sender = msg.arg2;
					if (msg.obj instanceof String)
						extern = (String)msg.obj;
				}
				if (source.mListener != null)
					source.mListener.onTransparentMsg(msg.what, taskId, sender, content, extern);
				return;
			}
			// A non-String obj gives a null message. ONOUTPUTSTRING goes to onCloudAppNotification
			// and ONOUTPUTCLIPER goes to onCopyFromRemote.
			case PLAY_ONOUTPUTSTRING:
			case PLAY_ONOUTPUTCLIPER: {
				if (source.mListener != null) {
					String message = null;
					if (msg.obj != null && (msg.obj instanceof String)) {
						message = (String) msg.obj;
					}

					if (PLAY_ONOUTPUTSTRING == msg.what) {
						source.mListener.onCloudAppNotification(message);
					} else {
						source.mListener.onCopyFromRemote(message);
					}
				}
				return;
			}
			case PLAY_ONOUTPUTBRIGHT: {
				if (source.mListener != null)
					source.mListener.onOutputBright((float)msg.arg1/BASE_ONOUTPUTBRIGHT);
				return;
			}
			}
		}
	}
	
	@Override
	void setId(int id)
	{
		// Keeps the Java-side id (used in log lines here) in step with the native session id.
		super.setId(id);
		native_setId(id);
	}

	@Override
	protected long getRef()
	{
		return this.mNativeContext;
	}

	public int setLoginParams(String controlIp, int controlPort, int userId,
			String sessionId, String padCode, int extra)
	{
		// An address stored by specificControl replaces the given one only when both parts are
		// set; an IP alone or a port alone is ignored.
		if ((specificControlIp != null) && (specificPort > 0)) {
			controlIp = specificControlIp;
			controlPort = specificPort;
		}
		return native_setLoginParams(controlIp, controlPort, userId,
				sessionId, padCode, extra);
	}

	public int setPlayParams(String token, int encodeType, int width,
			int height, int maxFps, int minFps, int bitrate,
			int gop, int resolutionLevel, int videoQuality, boolean playAudio, int businessType,
			int extra) {
		// settingType is 3 when audio is requested and 1 otherwise; no other value is passed from
		// here.
		int settingType;
		if (playAudio)
			settingType = 3;
		else
			settingType = 1;

		Log.d(TAG, "setPlayParams resolutionLevel : " + resolutionLevel + ", videoQuality : " + videoQuality);

		return native_setPlayParams(token, encodeType, width,
				height, maxFps, minFps, bitrate, gop,
				resolutionLevel, videoQuality, settingType, businessType, extra);
	}
	
	/**
	 * Takes effect at the next setLoginParams call. Passing null or a port of 0 turns the override
	 * off.
	 */
	public void specificControl(String controlIp,int controlPort)
	{
		specificControlIp = controlIp;
		specificPort = controlPort;
	}
	
	public int setPlayParams(SWPlayInfo playInfo, String token, int businessType, int extra)
	{
		// A non-zero resultCode is returned as is, and nothing is sent to native code.
		int errorCode = playInfo.resultCode;
		if (errorCode != 0)
			return errorCode;

		// extra is always 0 for login here; the caller's extra goes only to the play parameters.
		errorCode = setLoginParams(playInfo.controlIp, playInfo.controlPort, playInfo.userId, playInfo.sessionId, playInfo.padCode, 0);

		if (errorCode == 0) {
			int videoWidth = playInfo.width;
            int videoHeight = playInfo.height;
            int bitrate = playInfo.bitrate;
			int resolutionLevel = playInfo.resolutionLevel;
            // When the first (high) level is present, its width, height and bitrate take the
            // place of the top-level values.
            if ((playInfo.videoLevels != null) && (playInfo.videoLevels.length > 0)
                    && (playInfo.videoLevels[0] != null)) {
                videoWidth = playInfo.videoLevels[0].width;
                videoHeight = playInfo.videoLevels[0].height;
                bitrate = playInfo.videoLevels[0].bitrate;
            }

            // Whatever resolutionLevel playInfo carries, 0 is the value that reaches
            // native_setPlayParams.
            resolutionLevel = 0;
			
			errorCode = setPlayParams(token, playInfo.encodeType, videoWidth, videoHeight,
                    playInfo.maxFPS, playInfo.minFPS, bitrate, playInfo.gop,
                    resolutionLevel, playInfo.videoQuality, playInfo.playAudio == 1, businessType, extra);
			// Its return value is not folded into errorCode, so a null videoLevels array (which
			// gives -1) still yields the setPlayParams result.
			setVideoLevels(playInfo.videoLevels);
		}
		return errorCode;
	}
	
	@Override
	public int setVideoLevels(SWPlayInfo.VideoLevel[] levels)
	{
		if (levels != null)
		{
			// Each level takes eleven 4-byte ints in native byte order, in the exact field order
			// written below, and the native side reads them back in that layout. Example: four
			// levels allocate 176 bytes.
			ByteBuffer byteBuffer = ByteBuffer.allocate(levels.length * 11 * 4);
			byteBuffer.order(ByteOrder.nativeOrder());
			int count = 0;
			for (int i = 0; i < levels.length; i++)
			{
				SWPlayInfo.VideoLevel level = levels[i];
				// Null entries are skipped without leaving a gap, so count can fall below
				// levels.length and the unused tail of the buffer stays zero; count tells native
				// code how many records to read.
				if (level != null)
				{
					byteBuffer.putInt(level.encodetype);
					byteBuffer.putInt(level.width);
					byteBuffer.putInt(level.height);
					byteBuffer.putInt(level.maxfps);
					byteBuffer.putInt(level.minfps);
					byteBuffer.putInt(level.bitrate);
					byteBuffer.putInt(level.gop);
					byteBuffer.putInt(level.resolutionLevel);
					byteBuffer.putInt(level.videoQuality);
					byteBuffer.putInt(level.maxDelay);
					byteBuffer.putInt(level.minDelay);
					count++;
				}
			}
			return native_setVideoLevels(byteBuffer.array(), count);
		}
		// A null array returns -1 without calling native code.
		return -1;
	}

	@Override
	public int setVideoLevel(int level)
	{
		return native_setVideoLevel(level);
	}
	
	@Override
	public int setVideoLevel(int videoLevel, int videoWidth, int videoHeight, int maxFps, int minFps, int bitrate) {
	    return nativeSetVideoLevel2(videoLevel, videoWidth, videoHeight, maxFps, minFps, bitrate);
    }

	@Override
	public int getVideoLevel()
	{
		return native_getVideoLevel();
	}

	@Override
	public void setFixedResolution(boolean fixResolution)
	{
		native_setFixedResolution(fixResolution);
	}

	public void setReconnectable(boolean reconnectable)
	{
		native_setReconnectable(reconnectable);
	}

	public void setBusinessType(int businessType)
	{
        mBusinessType = businessType;
		native_setBusinessType(businessType);
	}

    public void setAutoControlVideoQuality(int videoQuality)
    {
        native_setAutoControlVideoQuality(videoQuality);
    }

	@Override
	public int requestBack()
	{
		// These three requests go through sendKeyEvent, so each one also restarts the foreground
		// no-ops timer.
		return sendKeyEvent(3, KEY_BACK);
	}

	@Override
	public int requestHome()
	{
		return sendKeyEvent(3, KEY_HOME);
	}

	@Override
	public int requestMenu()
	{
		return sendKeyEvent(3, KEY_MENU);
	}

	@Override
	public int sendAudio(int frameType, byte[] buffer)
	{
		return native_sendAudio(frameType, buffer);
	}

	@Override
	public int sendVideo(int frameType, byte[] buffer)
	{
		return native_sendVideo(frameType, buffer);
	}

	@Override
	public int sendKeyEvent(int action, int scanCode)
	{
		Log.d(TAG, "action : " + action + ", scanCode : " + scanCode);
		// Any key sent this way counts as user activity and restarts the foreground timer;
		// OnKeyDown and OnKeyUp bypass this.
		resetTime(true);
		return native_sendKeyEvent(action, scanCode);
	}

	@Override
	public int sendInputLocation(float longitude, float latitude,
			float altitude, float floor, float horizontalAccuracy,
			float verticalAccuracy, float speed, float direction,
			String timestamp)
	{
		return native_sendInputLocation(longitude, latitude, altitude,
				floor, horizontalAccuracy, verticalAccuracy, speed,
				direction, timestamp);
	}

	@Override
	public int sendInputAccelerometer(float x, float y,
			float z)
	{
		return native_sendInputAccelerometer(x, y,
				z);
	}

	@Override
	public int sendInputAltimeter(float relativeAltitude, float pressure)
	{
		return native_sendInputAltimeter(relativeAltitude, pressure);
	}

	@Override
	public int sendInputGyro(float x, float y,
			float z)
	{
		return native_sendInputGyro(x, y, z);
	}

	@Override
	public int sendInputMagnetometer(float x, float y,
			float z)
	{
		return native_sendInputMagnetometer(x, y,
				z);
	}

	@Override
	public int sendInputGravity(float x, float y,
			float z)
	{
		return native_sendInputGravity(x, y, z);
	}

	@Override
	protected int recordVideo(String fileName)
	{
		return 0;
	}
	
	@Override
	public void setNoOpsTimeOut(long foreGroundTimeOut,long backgroundTimeOut) {
		// The arguments are in seconds, so 300 becomes 300000 ms.
		mForeGroundTimeOut = foreGroundTimeOut * COUNT_DOWN_INTERVAL;
		mBackgroundTimeOut = backgroundTimeOut * COUNT_DOWN_INTERVAL;
		MCILog.d(14, "setNoOpsTimeOut mForeGroundTimeOut: " + mForeGroundTimeOut + ", mBackgroundTimeOut: mBackgroundTimeOut" + mBackgroundTimeOut);
		// A thread from an earlier call is quit, with its timers, before any new one is made.
		if (mTimeOutHandlerThread != null) {
			mTimeOutHandlerThread.quit();
			mTimeOutHandlerThread = null;
			mTimeOutHandler = null;
		}
		// When both timeouts are zero or below, no thread is created, mTimeOutHandler stays null
		// and resetTime does nothing.
		if (mForeGroundTimeOut > 0 || mBackgroundTimeOut > 0) {
			mTimeOutHandlerThread = new HandlerThread("NoOpsTimeOutThread");
			mTimeOutHandlerThread.start();
			// The timers are built and restarted only from this thread. CountDownTimer posts its
			// ticks on the looper of the thread that creates it, which is this one, so onTick and
			// onFinish run here.
			mTimeOutHandler = new Handler(mTimeOutHandlerThread.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					MCILog.d(14, "msg.what: " + msg.what 
							+ ", msg.obj： " + msg.obj
							+ ", mForeGroundCountDownTimer: " + mForeGroundCountDownTimer
							+ ", mBackgroundCountDownTimer: " + mBackgroundCountDownTimer);
					switch(msg.what) {
					// Creates the timers but does not start them. They first run when a RESET
					// message arrives, such as the one start() or the next input sends.
					case CREATE_NO_OPS_TIMEOUT: {
						if (mForeGroundTimeOut > 0) {
							mForeGroundCountDownTimer = new TimeOutCountDownTimer(TYPE_FOREGROUND, mForeGroundTimeOut, COUNT_DOWN_INTERVAL);
						}
						if (mBackgroundTimeOut > 0) {
							mBackgroundCountDownTimer = new TimeOutCountDownTimer(TYPE_BACKGROUND, mBackgroundTimeOut, COUNT_DOWN_INTERVAL);
						}
						break;
					}
					case RESET_NO_OPS_TIMEOUT: {
						// obj is the boxed flag from resetTime. Foreground restarts the foreground
						// timer and cancels the background one, and background does the reverse,
						// so after each reset only one of the two is counting.
						if ((boolean)msg.obj) {
							if (mForeGroundCountDownTimer != null) {
								mForeGroundCountDownTimer.cancel();
								mForeGroundCountDownTimer.start();
							}
							if (mBackgroundCountDownTimer != null) {
								mBackgroundCountDownTimer.cancel();
							}
						} else {//background
							if (mForeGroundCountDownTimer != null) {
								mForeGroundCountDownTimer.cancel();
							}
							if (mBackgroundCountDownTimer != null) {
								mBackgroundCountDownTimer.cancel();
								mBackgroundCountDownTimer.start();
							}
						}
						break;
					}
					}
				}
			};
			mTimeOutHandler.sendEmptyMessage(CREATE_NO_OPS_TIMEOUT);
		}	
	}
	
	@Override
	public void resetTime(boolean isForeGround) {
		MCILog.d(14, "resetTime isResume: " + isForeGround 
				+ ", mTimeOutHandler: " + mTimeOutHandler);
		// Does nothing before setNoOpsTimeOut has created the handler, or after stop has cleared
		// it.
		// Read once, as stop() on the timer thread may clear the field meanwhile.
		Handler handler = mTimeOutHandler;
		if (handler != null) {
			Message message = handler.obtainMessage();
			message.what = RESET_NO_OPS_TIMEOUT;
			message.obj = isForeGround;
			handler.sendMessage(message);
		}
	}
	
	@Override
	protected int start()
	{
		// Under the shared lock, the foreground timer is reset before native_start so that an idle
		// session still times out.
		synchronized(lock) {
			resetTime(true);
			started = true;
			return native_start();
		}
	}

	@Override
	public int sendInputGameController(int controllerId, int keyCode, int actionCode, int stickId,int buttons, int leftTrigger, int rightTrigger, int leftStickX, int leftStickY) {
		return native_sendInputGameController(controllerId, keyCode,actionCode, stickId, buttons, leftTrigger, rightTrigger, leftStickX, leftStickY);
	}

	@Override
	public int reStart() {
		synchronized(lock) {
			// Only a session that has already started is restarted, by stopping and starting
			// native code under the lock. Otherwise -3 is returned and nothing is called; the
			// timers are left as they are.
			if (started) {
				started = true;
				native_stop();
				return native_start();
			}
		}
		return -3;
	}

	@Override
	protected void stop() {
		synchronized(lock) {
			// Cancels both timers and drops the timer thread, so a later start() needs another
			// setNoOpsTimeOut before timeouts work again.
			started = false;
			native_stop();
			if (mBackgroundCountDownTimer != null) {
				mBackgroundCountDownTimer.cancel();
				mBackgroundCountDownTimer = null;
			}
			if (mForeGroundCountDownTimer != null) {
				mForeGroundCountDownTimer.cancel();
				mForeGroundCountDownTimer = null;
			}
			if (mTimeOutHandler != null)
            {
				mTimeOutHandler.removeCallbacksAndMessages(null);
				mTimeOutHandler = null;
			}
			if (mTimeOutHandlerThread != null) {
				mTimeOutHandlerThread.quit();
				mTimeOutHandlerThread = null;
			}

			// Events already queued for the listener, including resolution changes, are discarded
			// here.
			if (mEventHandler != null)
				mEventHandler.removeCallbacksAndMessages(null);
		}
	}

   /**
	* 设置视频保存路径
	* @param folderPath 保存根路径
	 */
   public void saveVideo(String folderPath) {
	   native_saveVideo(folderPath);
   }

   /**
	* 设置音频文件路径
	* @param filePath 音频文件全路径
	 */
   public void saveAudio(String filePath) {
	   native_saveAudio(filePath);
   }

	/**
	 * 设置音视频保存路径
	 * @param filePath 保存根路径
	 */
	public void saveAV(String filePath) {
		native_saveAV(filePath);
	}

	/**
	 * 发送音视频传输请求
	 * @param direction 音视频发送指令
	 */
	@Override
	public int aAVTransReq(int direction) {
		return native_AVTransReq(direction);
	}

	@Override
	public int sendControlGrant(boolean needControl) {
		return native_sendControlGrant(needControl);
	}

	@Override
	public int currentControlMode() {
		return native_currentControlMode();
	}

	@Override
	public int copyToRemote(byte[] bytes) {
		return native_copyToRemote(bytes);
	}

	@Override
	public int screenSharing(int sharing) {
		return native_screenSharing(sharing);
	}

	@Override
	protected void collectDecodeTime(int decodeTime) {
		native_collectDecodeTime(decodeTime);
	}

	@Override
	protected void collectVideoRenderer() {
		nativeCollectVideoRenderer();
	}

	@Override
	protected TouchListener getKeyEventHandler() {
		return this;
	}

	@Override
	protected int popVideoFrame(DecoderInputBuffer decoderInputBuffer, int timeout) {
		return native_popVideoFrame(decoderInputBuffer, timeout);
	}

	@Override
	protected int getVideoFrameCount() {
		return native_getVideoFrameCount();
	}

	@Override
	protected int popAudioFrame(DecoderInputBuffer decoderInputBuffer,int timeout) {
		return native_popAudioFrame(decoderInputBuffer, timeout);
	}

	@Override
	protected int getAudioFrameCount() {
		return native_getAudioFrameCount();
	}

	@Override
	public void setExtraData(int bussinessType, String extraData) {
		native_setExtraData(bussinessType, extraData);
	}

	/**
	 * Sends an 8-byte zero-filled buffer as empty input. It does not reset the no-ops timers.
	 */
	public int keeplive() {
		return native_sendInputEmpty(new byte[8]);
	}

	@Override
	public int sendTransparentMsgReq(int type, String msg,
									 String extra) {
		return native_sendTransparentMsgReq(type, msg, extra);
	}
	@Override
	public int sendTransparentMsgReq(int type, byte[] buf,
									 String extra) {
		// Binary payloads travel as Base64 text, and the DEFAULT flags put line breaks into the
		// encoded string every 76 characters.
		return native_sendTransparentMsgReq(type, Base64.encodeToString(buf, Base64.DEFAULT), extra);
	}

	@Override
	public int sendTransparentMsgRes(int type, int result,
									 String message) {
		return native_sendTransparentMsgRes(type, result, message);
	}

	@Override
	public int sendInputString(byte[] inputString) {
		return nativeSendInputString(inputString);
	}

	@Override
	protected void release() {
		native_release();
	}
	
	// type 2: foreground timeout, type 1: background timeout
	private final class TimeOutCountDownTimer extends CountDownTimer {
		/**
		 * Selects which timeout onFinish reports; it is set once in the constructor.
		 */
		private int timeOutType = -1;
		
		public TimeOutCountDownTimer(int type,long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			timeOutType = type;
		}

		@Override
		public void onFinish() {
			// With no listener, a finished countdown does nothing, not even stop().
			if (mListener != null) {
				long milliSecond = mForeGroundTimeOut;
				if (timeOutType == TYPE_BACKGROUND) {
					milliSecond = mBackgroundTimeOut;
				}
				MCILog.d(14, "MyCountDownTimer onFinish mType: " + timeOutType + ", milliSecond: " + milliSecond);
				// stop() runs first, ending the native session and clearing both timers and the
				// timer thread. The listener then gets the type and the full configured timeout in
				// milliseconds, for example 300000 for 300 s.
				stop();
				mListener.onTimeOut(timeOutType, milliSecond);
			}
			
		}

		@Override
		public void onTick(long millisUntilFinished) {
			MCILog.d(14, "MyCountDownTimer onTick mType: " + timeOutType + ", millisUntilFinished: " + millisUntilFinished);
		}
	}

	public void OnKeyDown(int keycode) {
		// Sends the raw keycode without resetting the no-ops timer.
		native_sendKeyEvent(MCIKeyEvent.ACTION_DOWN, keycode);
	}

	public void OnKeyUp(int keycode)  {
		native_sendKeyEvent(MCIKeyEvent.ACTION_UP, keycode);
	}
	
	@Override
	public void OnTouchEvent(int eventAction, int pointerCount, int[] x, int[] y, float[] pressure, MotionEvent event)
	{
		// Every touch callback restarts the foreground timer, even one that sends nothing. x and y
		// need at least one entry because the log reads index 0.
		resetTime(true);
		MCILog.d(16, "eventAction: " + eventAction + ", x: " + x[0] + ", y: " + y[0]);
		
		switch (eventAction) {
		case MotionEvent.ACTION_DOWN: {
			native_sendTouchEvent(SW_ACTION_DOWN, pointerCount, x, y, pressure);
			break;
		}
		case MotionEvent.ACTION_POINTER_DOWN: {
			// A further finger going down is sent the same way as the first, carrying all current
			// pointers.
			native_sendTouchEvent(SW_ACTION_DOWN, pointerCount, x, y, pressure);
			break;
		}
		case MotionEvent.ACTION_UP: {
			// Lifting the last finger marks every tracked pointer with -1 coordinates and
			// pressure, and the caller's arrays are changed in place.
			Arrays.fill(x, 0, pointerCount, -1);
			Arrays.fill(y, 0, pointerCount, -1);
			Arrays.fill(pressure, 0, pointerCount, -1.0f);
			native_sendTouchEvent(SW_ACTION_UP, pointerCount, x, y, pressure);
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			// Secondary-finger lifts are forwarded only for business types 0 and 2; for any other
			// type they are dropped.
			if (mBusinessType != 0 && mBusinessType != 2) {
				return;
			}
			// The pointer ID, not the action index, picks the slot to clear. An ID outside
			// 0..pointerCount-1 leaves the arrays unchanged, but the up event is still sent.
			int pointerId = event.getPointerId(event.getActionIndex());
			if (pointerId >= 0 && pointerId < pointerCount) {
				x[pointerId] = -1;
				y[pointerId] = -1;
				pressure[pointerId] = -1.0f;
			}
			native_sendTouchEvent(SW_ACTION_UP, pointerCount,x, y, pressure);
			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			// A cancelled gesture is reported as SW_ACTION_UP with all pointers cleared, the same
			// as ACTION_UP.
			Arrays.fill(x, 0, pointerCount, -1);
			Arrays.fill(y, 0, pointerCount, -1);
			Arrays.fill(pressure, 0, pointerCount, -1.0f);
			native_sendTouchEvent(SW_ACTION_UP, pointerCount,x, y, pressure);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			native_sendTouchEvent(SW_ACTION_MOVE, pointerCount, x, y, pressure);
			break;
		}
		case MotionEvent.ACTION_HOVER_MOVE: {
			// Hover moves are sent only in mouse mode, as a game-controller MOUSE_CLICK_MOVE with
			// x in the leftTrigger slot and y in the rightTrigger slot.
			if (Util.isUseMouse()) 
				{
					MCILog.d(16, "mouse move x: " + x[0] + ", y: " + y[0]);
					native_sendInputGameController(0, 0,
						MCIKeyEvent.MOUSE_CLICK_MOVE, 0, 0, x[0], y[0], 0, 0);
            	} 
			break;
		}
		case MotionEvent.ACTION_SCROLL: {
			// The pressure array carries the roller step and count instead of pressure, so it
			// needs at least two entries.
			pressure[0] = Util.getRollerStep();
			pressure[1] = Util.getRollerNum();

			// pointerCount is replaced by a direction code: 2 for a negative vertical scroll axis
			// value, and 3 otherwise, including scrolls that are horizontal only.
			int direction = 3;
			if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0){
				direction = 2;
			}
			MCILog.d(16, "ACTION_SCROLL step: "  + pressure[0] + ", num: " + pressure[1] + ", index: " + direction);
			native_sendTouchEvent(SW_ACTION_ROLLER, direction, x, y, pressure);
			break;
		}
		}
	}
}
