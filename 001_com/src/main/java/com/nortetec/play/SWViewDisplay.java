/*
 * Shows video frames in an Android View and turns touch and mouse input into coordinates in video
 * pixels for an attached SWKeyEvent or SWDataSource. Native code drives drawing: it gets a bitmap
 * from _prepareBitmap, writes frames into it and calls _postRender. That invalidates the view, so
 * onDraw hands the canvas to SWViewRenderer, which draws under the native renderer lock. Input
 * goes from dispatchGenericMotionEvent and onTouchEvent through handlerMotionEvent, which fills
 * the shared mX/mY/mForce arrays. From there it goes either to sendInputGameController (mouse
 * buttons, wheel, absolute cursor) or to keyEvent.OnTouchEvent.
 */
package com.nortetec.play;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.nortetec.play.log.MCILog;

public class SWViewDisplay extends View implements SWVideoDisplay {

	private static final String TAG = "SWViewDisplay-j";
	private Context context = null;
	/**
	 * Handle for the native side, returned by getRef; no Java code in this class assigns it.
	 */
	private long mNativeContext = 0;
	/**
	 * Read by isPortrait: 0 derives orientation from the view's shape, 1 means portrait and any
	 * other value means landscape.
	 */
	private int mOrientation = 0;
	
	private SWViewRenderer renderer;
	/**
	 * Zero-length array used only as a monitor guarding mPlayerID, keyEvent and swDataSource.
	 */
	private byte[] lock = new byte[0];
	private SWKeyEvent keyEvent;
	private SWDataSource swDataSource;
	
	/**
	 * Video size in pixels that touches are scaled into; it stays 720x1280 until
	 * isVideoSizeChanged or resetVideoSize replaces it.
	 */
	private final Point videoSize = new Point(720, 1280);
	private int mId = 0;
	/**
	 * 0 means no player is attached; attach claims the slot only while it is 0.
	 */
	private int mPlayerID = 0;
	private EventHandler mEventHandler = null;
	/**
	 * Cleared by pauseOrResume(false), so onDraw stops drawing frames while still running.
	 */
	protected boolean rendering = true;
	private static final int MAX_TOUCH_POINT = 8;	//设置多点触摸最大支持的点数
	private final int[] mX = new int[MAX_TOUCH_POINT];	//存放触摸的X坐标
	private final int[] mY = new int[MAX_TOUCH_POINT];	//存放触摸的Y坐标
	private final float[] mForce = new float[MAX_TOUCH_POINT];	//触摸按下的力道
	
	/**
	 * While true, the next qualifying mouse move sends an absolute cursor position (button 24)
	 * instead of a relative delta; it is re-armed by a new frame size and by the window reset in
	 * adjustMouseCursor.
	 */
	private boolean mIsMouseFirstMove = true;
	private int mMouseHandlerNum = 0;
	private long mMouseHandlerTime = 0;

	/**
	 * Button state from the previous handleMouse call, used to tell which button was released once
	 * the state drops to no buttons.
	 */
	private int mLastMouseAction = -1;
	
	/**
	 * Last action handleMouse sent; a press or release is forwarded only when it differs, and a
	 * wheel event sets it to ACTION_MOVE so the next click is always sent.
	 */
	private int mLastAction       = -1;
	/**
	 * -9999 means no previous position, so the first mouse move is only stored as a baseline.
	 */
	private int mLastCoordinateX  = -9999;
	private int mLastCoordinateY  = -9999;
	/**
	 * Time of the last forwarded mouse move, used to let through at most one move per 45 ms.
	 */
	private long mLastMouseTime   = 0;
	private int mLastAdjustX      = -9999;
	private int mLastAdjustY      = -9999;
	/**
	 * Volatile flag, true between a left press and release; while true, adjustMouseCursor never
	 * sends an absolute position.
	 */
	private volatile boolean mIsMouseLeftDown = false;

	private static final int SWDISPLAY_ON_SCREENROTATION = 200;
	private OnScreenRotationChangedListener mOnScreenRotationChangedListener = null;
	public interface OnScreenRotationChangedListener {
		void onScreenRotation(int desOrientation);
	}
	public SWViewDisplay(Context context) {
		this(context, null);
	}
	/**
	 * The handler is bound to the calling thread's looper, or else the main looper, so native
	 * events are delivered on a looper thread; native_setup runs last, once renderer and handler
	 * exist.
	 */
	public SWViewDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.setFocusable(true);
		this.setKeepScreenOn(true);
		
		renderer = new SWViewRenderer(this);
		
		Looper looper;
        if ((looper = Looper.myLooper()) != null) {
        	mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
        	mEventHandler = new EventHandler(this, looper);
        } else {
        	mEventHandler = null;
        }
        native_setup();
	}
	/**
	 * Maps the button state to an action (1 down, 2 up, per the logs) and a button code, then
	 * forwards it. A release is recognised when the state returns to none: a left press gives
	 * state BUTTON_PRIMARY, so action 1, button 19; the next event with state 0 and
	 * mLastMouseAction PRIMARY gives action 2, button 19. Button 19 is never sent from here and
	 * only updates mIsMouseLeftDown. Returns false with no button and no previous button, so the
	 * caller can fall back to hover handling.
	 */
	private boolean handleMouse(MotionEvent event) {
        boolean handled = true;
        int action = -1;
        int buttons = -1;
        
        // getButtonState is a bitmask and only exact single-button values match, so two buttons
        // held together fall into the default branch.
        switch (event.getButtonState()) {
          case MotionEvent.BUTTON_SECONDARY:
          case MotionEvent.BUTTON_BACK:
        	  MCILog.d(16, "right mouse button down");
            action = 1;
            buttons = 20;
            break;
          case MotionEvent.BUTTON_TERTIARY:
        	  MCILog.d(16, "middle mouse button down");
            action = 1;
            buttons = 23;
            break;
          case MotionEvent.BUTTON_PRIMARY:
        	  MCILog.d(16, "left mouse button down");
            action = 1;
            buttons = 19;
            // Scrolling with the left button held is treated as a wheel event: a negative vertical
            // axis gives action 1, otherwise 2.
            if (event.getAction() == MotionEvent.ACTION_SCROLL) {
            	MCILog.d(16, "middle mouse move");
               buttons = 21; // mouse wheel
               if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f)
                 action = 1;
               else
                 action = 2;
            }
            break;
          default:
            if (event.getAction() == MotionEvent.ACTION_SCROLL) {
               MCILog.d(16, "middle mouse move");
               buttons = 21; // mouse wheel
               if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f)
                 action = 1;
               else
                 action = 2;
            } else {
              switch (mLastMouseAction) {
              case MotionEvent.BUTTON_SECONDARY:
              case MotionEvent.BUTTON_BACK:
            	  MCILog.d(16, "right mouse button up");
                action = 2;
                buttons = 20;
                break;
              case MotionEvent.BUTTON_TERTIARY:
            	  MCILog.d(16, "middle mouse button up");
            	  action = 2;
            	  buttons = 23;
                break;
              case MotionEvent.BUTTON_PRIMARY:
            	  MCILog.d(16, "left mouse button up");
                action = 2;
                buttons = 19;
                break;
              default:
                handled = false;
                break;
              }
            }
            break;
        }
        if (handled 
        		&& swDataSource != null 
        		&& action >= 0
        		&& buttons > 0) {
             
        	// Refreshes mX/mY first, because adjustMouseCursor reads mX[0] and mY[0].
        	handlerMotionEvent(event);
        	adjustMouseCursor(buttons, mX, mY);
        	
        	if(buttons == 19){
        		if(action == 2){
        			mIsMouseLeftDown = false;
        		} else {
        			mIsMouseLeftDown = true;
        		}
        	}
        	// The wheel is sent every time; a press or release only when the action changed, which
        	// avoids repeats while the state keeps reporting a held button.
        	if(buttons == 21
        			|| mLastAction != action){
        	    if (buttons != 19) {
        	        MCILog.d(16, "handleMouse send action：" + action + ", buttons: " + buttons);
        			swDataSource.sendInputGameController(0, action, buttons, 0, 0, 0, 0, 0, 0);
        		}
        	}
        	if(buttons == 21){
        		mLastAction = MotionEvent.ACTION_MOVE;
        	} else  {
        		mLastAction = action;
        	}
		}
    	// Recorded even for unhandled events, so the next release check compares with the latest
    	// state.
    	mLastMouseAction = event.getButtonState();    	
    	return handled;
	}
	/**
	 * Sends an absolute cursor position (button 24 with x[0], y[0]) at most once per arming. It
	 * only does so while the left button is up and the pointer has moved at least
	 * Util.ADJUST_MOUSE_MIN on an axis since the last absolute send, or 22,500 ms have passed.
	 * Each qualifying call is counted; above 50 counts, or once the gap exceeds
	 * Util.getAdjustMouseCursorTime(), the window restarts and sending is re-armed. For example,
	 * the qualifying call after count 50 makes it 51, resets it to 0 and sends. Returns true when
	 * it sent; the buttons argument is only logged.
	 */
	private boolean adjustMouseCursor(int buttons, int[] x, int[] y){
		   long gap = System.currentTimeMillis() - mMouseHandlerTime;
		   // mLastAdjustX/Y start at -9999, so the first distance is large.
		   int adjustX = Math.abs(x[0] - mLastAdjustX);
		   int adjustY = Math.abs(y[0] - mLastAdjustY);
		   MCILog.d(16, "adjustMouseCursor mMouseHandlerNum: " + mMouseHandlerNum + ", gap: " + gap + ", mIsMouseFirstMove: " + mIsMouseFirstMove + ", buttons: " + buttons
					+ ", gapX: " + adjustX + ", gapY: " + adjustY + ", time1: "
						+ Util.ADJUST_MOUSE_MIN + ", time2: " + Util.getAdjustMouseCursorTime() + ", mMouseHandlerTime: " + mMouseHandlerTime + ", mIsMouseLeftDown: " + mIsMouseLeftDown);
		   
		   if(!mIsMouseLeftDown && (adjustX >= Util.ADJUST_MOUSE_MIN
    					|| adjustY >= Util.ADJUST_MOUSE_MIN
    						|| gap >= 150 * 150)){
			   mMouseHandlerNum++;
			   if(mMouseHandlerNum > 50 || gap > Util.getAdjustMouseCursorTime()){
   					mIsMouseFirstMove = true;
   					mMouseHandlerNum = 0;
   					mMouseHandlerTime = System.currentTimeMillis();
		       }
    			
	    		if(mIsMouseFirstMove && swDataSource != null){
						mLastAdjustX = x[0];
						mLastAdjustY = y[0];
	    			MCILog.d(16, "adjustMouseCursor send adjust x: " + x[0] + ", y: " + y[0]);
	    			swDataSource.sendInputGameController(0, 0, 24, 0, 0, x[0], y[0], 0, 0);
	    			Util.sleep(50);
	    			mIsMouseFirstMove = false;
	    			return true;
	    		}
    	}
    	return false;
	}
	/**
	 * Converts each pointer (at most 8) to a fraction of the view and scales that into video
	 * pixels. Landscape video, or any view in portrait, maps directly; portrait video in a
	 * landscape view is rotated, with x taken from 1 - pointY and y from pointX. Example: view
	 * 1920x1080, video 720x1280, not portrait; a touch at (960, 270) gives pointX 0.5 and pointY
	 * 0.25, so mX = 720*0.75 = 540 and mY = 1280*0.5 = 640. Entries past the pointer count keep
	 * their old values.
	 */
	private void handlerMotionEvent(MotionEvent event){
		 final int viewWidth  = this.getWidth();
       final int viewHeight = this.getHeight();
       final int videoWidth = videoSize.x;
       final int videoHeight = videoSize.y;
       final int size = Math.min(event.getPointerCount(), MAX_TOUCH_POINT);
       
       MCILog.d(17, "id:" + mId + ", onTouchEvent"
				+ ", vw:" + viewWidth + ", vh:" + viewHeight
				+ ",videow:" + videoWidth + ",videoh:"+ videoHeight);
       boolean isPortrait = isPortrait();
		for (int i = 0; i < size && i < MAX_TOUCH_POINT; i++) {
			float currentX = event.getX(i);
			float currentY = event.getY(i);
			MCILog.d(17, "id:" + mId + ", onTouchEvent, currentX:" + currentX + ", currentY:"	+ currentY);
			float pointX = currentX / (viewWidth * 1.0f);
			float pointY = currentY / (viewHeight * 1.0f);

			if (videoWidth > videoHeight) {
				mX[i] = (int) (videoWidth * pointX);
				mY[i] = (int) (videoHeight * pointY);	
			} else {
				if(isPortrait){
					mX[i] = (int) (videoWidth * pointX);
					mY[i] = (int) (videoHeight * pointY);
			} else {
				mX[i] = (int) (videoWidth * (1 - pointY));
				mY[i] = (int) (videoHeight * pointX);
			}
		}
			MCILog.d(17, "id:" + mId + ", onTouchEvent, mX:" + mX[i] + ", mY:" + mY[i]);
			mForce[i] = event.getPressure(i);
		}
	}

	// Called from native code when a new frame size is set up
	private Bitmap _prepareBitmap(int w, int h) {
		// A new frame size makes old cursor positions stale, so the absolute send is re-armed. A
		// frame wider than tall reports rotation 1 and forces landscape in ScreenHelper, which
		// this class never clears.
		mIsMouseFirstMove = true;
		if (w > h && mOnScreenRotationChangedListener != null) {
			mOnScreenRotationChangedListener.onScreenRotation(1);
			ScreenHelper.setForceLandScape(true);
		}
		return renderer.prepareBitmap(w, h);
	}

	// Called from native code
	private void _releaseBitmap(Bitmap bitmap) {
		renderer.releaseBitmap(bitmap);
	}

	// Called from native code after a frame has been written into the bitmap
	private void _postRender() {
		// postInvalidate may be called off the UI thread; onDraw then runs on the UI thread.
		this.postInvalidate();
	}
	
	@Override
	public void init(int mediaEngine, int playerId) {
		mId = playerId;
		SWLog.i(TAG, "id:" + mId + ", init"
				+ ", vw:" + renderer.getViewWidth() + ", vh:" + renderer.getViewHeight());
	}
	
	@Override
	public boolean attach(int decodeType, int playerId) {
		// Only decode type 1 is accepted.
		if(1 != decodeType){ 
			SWLog.e(TAG, "id:" + playerId + ", attach, not support this decode type:" + decodeType);
			return false;
		}

		synchronized (lock) {
			// First attach wins; another player gets false until detach is called with the same
			// id. Attaching with id 0 leaves the slot free, so a later attach also succeeds.
			if(0 == mPlayerID){
				mPlayerID = playerId;
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean detach(int playerId) {
		synchronized (lock) {
			if(mPlayerID == playerId){
				mPlayerID = 0;
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void release() {
		// Releases the native side first, then recycles the bitmap, then drops pending native
		// event messages.
		native_release();
		renderer.release();
		if (mEventHandler != null) {
			mEventHandler.removeCallbacksAndMessages(null);
		}
		SWLog.i(TAG, "id:" + mId + ", release");
	}
	@Override
	public Surface getSurface() {
		// Frames are drawn from the bitmap handed out by _prepareBitmap, so no Surface is offered.
		return null;
	}
	@Override
	public void pauseOrResume(boolean play) {
		rendering = play;
	}
	@Override
	public void setKeyEventHandler(SWKeyEvent keyEvent) {
		synchronized (lock) {
			this.keyEvent = keyEvent;
			// When the handler also implements SWDataSource it is used for mouse messages;
			// otherwise the previous swDataSource is kept.
			if(keyEvent instanceof SWDataSource){
				swDataSource = (SWDataSource)keyEvent;
			}
		}
	}
	@Override
	public boolean isVideoSizeChanged(int vw, int vh) {
		// Stores the size and returns true only on change, so a second call with the same size
		// returns false.
		if(!videoSize.equals(vw, vh)){
			videoSize.set(vw, vh);
			return true;
		}
		return false;
	}
	@Override
	public void resetVideoSize(int vw, int vh) {
		videoSize.set(vw, vh);
		// Updates both the Java mapping size and the native side.
		native_resetVideoSize(vw, vh);
	}
	@Override
	public long getRef() {
		return mNativeContext;
	}
	
	@Override
	public void setOrientation(int orientation) {
		mOrientation = orientation;
	}

	/**
	 * With mOrientation 0, a square view counts as landscape because the width must be strictly
	 * smaller than the height.
	 */
	boolean isPortrait(){
		return mOrientation == 0 
				? renderer.getViewWidth() < renderer.getViewHeight()
				: mOrientation == 1;
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		boolean ret;
		// Mouse handling needs mouse mode and a data source; hover moves that handleMouse leaves
		// unhandled go to onTouchEvent for cursor motion.
		if (!Util.isUseMouse()
				|| (swDataSource == null)) {
			ret = super.dispatchGenericMotionEvent(event);
		} else if (handleMouse(event)) {
			ret = true;
		} else if (event.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
            ret = onTouchEvent(event);
	    } 
		else {
			ret = super.dispatchGenericMotionEvent(event);
		}

	    return ret;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if ((event.getAction() == MotionEvent.ACTION_HOVER_MOVE
				|| event.getAction() == MotionEvent.ACTION_MOVE)
				&& (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE)
				&& Util.isUseMouse()) {
			// Throttle: if the last forwarded move was at t=1000, a move at 1030 gives sleepTime
			// 15 and is consumed unsent; a move at 1046 gives -1, is forwarded and stores 1046.
			long sleepTime = 45 - (System.currentTimeMillis() - mLastMouseTime);
			if(sleepTime > 0){
				return true;
			}
			mLastMouseTime = System.currentTimeMillis();
		}
		MCILog.d(16, "event.getToolType(0)2 " + event.getToolType(0) + "event.getAction()：" + event.getAction() + ", event: " + event.toString());
		// In mouse mode with a data source, press and release from a mouse or finger are sent as
		// left button 19, not as touches.
		if ((event.getAction() == MotionEvent.ACTION_DOWN
				|| (event.getAction() == MotionEvent.ACTION_UP))
				&& ((event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE)
						|| (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER))
				&& Util.isUseMouse() && swDataSource != null) {
			
				int opt = (event.getAction() == MotionEvent.ACTION_DOWN)
						? 1
						: 2;

				swDataSource.sendInputGameController(0, opt, 19, 0, 0, 0, 0, 0, 0);
	    	return true;
	    } 
		
		// Masking strips the pointer index bits from multi-touch actions.
		int action = event.getAction() & MotionEvent.ACTION_MASK;

		final int size = Math.min(event.getPointerCount(), MAX_TOUCH_POINT);

		handlerMotionEvent(event);
		
       // && binds tighter than ||, so this matches a hover move from any tool or a move from a
       // mouse, and in both cases needs mouse mode.
       if ((action == MotionEvent.ACTION_HOVER_MOVE ||
	    		   action == MotionEvent.ACTION_MOVE 
	    		   	&& event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE)
		  && Util.isUseMouse()) {
    	    	action = MotionEvent.ACTION_HOVER_MOVE;
    	    	
			MCILog.d(16, "mouse move1 x: " + mX[0] + ", y: " + mY[0] + ", mLastCoordinateX: " + mLastCoordinateX + ", mLastCoordinateY: " + mLastCoordinateY);
		    
    	    	// Moves become relative deltas: a move used for an absolute send, or the first
    	    	// baseline, is consumed. Otherwise mX[0]/mY[0] are overwritten with the
    	    	// difference; last (300,400) and now (310,395) send (10,-5) as ACTION_HOVER_MOVE,
    	    	// and a zero delta is consumed unsent.
    	    	if(adjustMouseCursor(MotionEvent.ACTION_HOVER_MOVE, mX, mY)
    	    			|| mLastCoordinateX == -9999){
				mLastCoordinateX = mX[0];
				mLastCoordinateY = mY[0];
    	    		return true;
    	    	}
			
		    	final int tempX = mX[0] - mLastCoordinateX;
		    	final int tempY = mY[0] - mLastCoordinateY;
			mLastCoordinateX = mX[0];
			mLastCoordinateY = mY[0];
	    	
		    	if(tempX != 0 || tempY != 0){
			    	mX[0] = tempX;
			    	mY[0] = tempY;
			}
	    	else {
	    	    	float axisVscoll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
			    MCILog.d(16, "axisVscoll: " + axisVscoll);
	    	    	return true;
	    	}
	    }
		
		
		// keyEvent is read under the lock because setKeyEventHandler can swap it.
		synchronized (lock) {
			if(keyEvent != null){
				keyEvent.OnTouchEvent(action, size, mX, mY, mForce, event);
			}
		}
		return true;
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		SWLog.i(TAG, "id:" + mId + ", onSizeChanged"
				+ ", w:" + w + ",h:" + h
				+ ",oldw:" + oldw + ",oldh:"+ oldh);
		renderer.setViewSize(w, h);
	};
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(rendering){
			renderer.onRender(canvas);
		}
	}
	
	/**
	 * SWViewRenderer treats a negative result as "skip this frame"; each non-negative result must
	 * be matched by unlockRenderer.
	 */
	int lockRenderer(){
		return native_lockRenderer();
	}
	
	void unlockRenderer(){
		native_unlockRenderer();
	}
	
	private native void native_setup();
	private native void native_release();
	private native void native_resetVideoSize(int vw, int vh);
	
	private native int native_lockRenderer();
	private native void native_unlockRenderer();

	/**
	 * Called with the display object from native code; the message is queued on the handler, so
	 * the listener runs on that handler's looper thread. Events are dropped when no handler
	 * exists.
	 */
	private static void postEventFromNative(Object obj_this, int what,
			int arg1, int arg2, Object obj) {
		SWViewDisplay pDisplay = (SWViewDisplay) obj_this;
		if (pDisplay == null) {
			return;
		}
		if (pDisplay.mEventHandler != null) {
			Message m = pDisplay.mEventHandler.obtainMessage(what, arg1, arg2,
					obj);
			pDisplay.mEventHandler.sendMessage(m);
		}
	}
	
	private static class EventHandler extends Handler {
		private SWViewDisplay display = null;

		EventHandler(SWViewDisplay display, Looper looper) {
			super(looper);
			this.display = display;
		}

		@Override
		public void handleMessage(Message msg) {
			// Only the rotation message acts, passing arg1 to the listener as the target
			// orientation.
			switch (msg.what) {
			case SWDISPLAY_ON_SCREENROTATION:
				if (display.mOnScreenRotationChangedListener != null) {
					display.mOnScreenRotationChangedListener
							.onScreenRotation(msg.arg1);
				}
				return;

			default:
				break;
			}
		}
	}
	@Override
	public void setOnScreenRotationChangedListener(OnScreenRotationChangedListener listener) {
		mOnScreenRotationChangedListener = listener;
	}
}
