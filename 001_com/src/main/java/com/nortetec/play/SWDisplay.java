/*
 * A GLSurfaceView that shows decoded video through a renderer picked by decode type, and turns
 * touch and mouse input into video-space coordinates for a key-event handler or into controller
 * commands for a data source. Generic motion goes through dispatchGenericMotionEvent to
 * handleMouse in mouse mode; anything it does not take goes to onTouchEvent, then
 * handlerTouchEvent, then handlerMotionEvent, which fills the shared mX, mY and mForce arrays.
 * Mouse moves that arrive too soon after the last forwarded move are replayed later on a helper
 * HandlerThread, so the object monitor serialises the input methods. A separate lock guards
 * renderer, keyEvent, swDataSource and mPlayerId between the UI and GL threads. init must run
 * before getSurface returns a surface or anything is drawn, and release undoes it.
 */
package com.nortetec.play;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;

import com.nortetec.play.log.MCILog;

import java.io.Serializable;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Acts as its own Renderer, so onSurfaceCreated, onSurfaceChanged and onDrawFrame run on the GL
 * thread, while input runs on the UI thread and on the helper thread.
 */
public class SWDisplay extends GLSurfaceView implements GLSurfaceView.Renderer, SWVideoDisplay {
    private static final String TAG = "SWGLDisplay-j";
    private static final int HANDLER_MSG_NOTIFY_EVENT = 101;
    /**
     * Read by isPortrait: 0 derives portrait from the view's shape, 1 forces portrait, and any
     * other value means landscape.
     */
    private int mOrientation = 0;

    /**
     * A zero-length array used only as a monitor.
     */
    private byte[] lock = new byte[0];
    /**
     * The coordinate space that touches are scaled into; it stays 720x1280 until
     * isVideoSizeChanged or resetVideoSize sets it.
     */
    private final Point videoSize = new Point(720, 1280);
    /**
     * Set on the GL thread by onSurfaceChanged and 0 until then; init checks for 0 to decide
     * whether to pass a size to a new renderer.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * A value of 1 selects SWRenderer1; any other value selects SWRenderer2 with a
     * SurfaceTexture-backed Surface.
     */
    private int mDecType = 0;
    private int mId = 0;
    private static final float MIN_VSCROLL_VALUE = 0f;
    /**
     * A wheel step whose truncated magnitude is above this value triggers extra repeated wheel
     * commands in handleMouse.
     */
    private static final float MID_VSCROLL_VALUE = 2f;
    /**
     * Once more than this many adjustable moves have been counted, the next one sends the absolute
     * cursor position again.
     */
    private static final int MAX_MOUSE_ADJUST_NUM = 50;

    /**
     * While true, the next adjustMouseCursor call that is not skipped sends the absolute position.
     * The first video frame, release and the counter or time reset set it to true.
     */
    private boolean mIsMouseFirstMove = true;
    private int mMouseHandlerNum = 0;
    private long mMouseHandlerTime = 0L;
    /**
     * Sentinel meaning there is no earlier position yet.
     */
    private static final int MIN_LOCATION = -9999;
    private boolean mFirstFrame = false;

    private Surface surface;
    private SWKeyEvent keyEvent;
    private RendererBase renderer ;
    private SWDataSource swDataSource;
    private Context context;

    /**
     * A value of 0 means no player is attached, and attach succeeds only from 0.
     */
    private int mPlayerId = 0;

    public SWDisplay(Context context) {
        this(context, null);
    }

    public SWDisplay(Context context, AttributeSet attrs) {
        // initData runs before setRenderer, so deferredTouchHandler exists before any touch can be deferred
        // to it.
        super(context, attrs);
        this.context = context;
        this.setFocusable(true);
        this.setKeepScreenOn(true);
        initData();
        this.setEGLContextClientVersion(2);
        this.setRenderer(this);
        this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Called from the constructor, and from init after release has quit the thread.
     */
    private void initData() {
        handlerThread = new HandlerThread("test");
        handlerThread.start();
        deferredTouchHandler = new DeferredTouchHandler(handlerThread.getLooper());
    }

    private HandlerThread handlerThread;
    private DeferredTouchHandler deferredTouchHandler;

    // 延迟处理的触摸事件在此重新分发
    private class DeferredTouchHandler extends Handler {
        public DeferredTouchHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == HANDLER_MSG_NOTIFY_EVENT) {
                MCILog.d(16, "handleMessage msg.what：" + msg.what);
                MotionEvent event = (MotionEvent) msg.obj;
                onTouchEvent(event);
                // The copy was made with MotionEvent.obtain in handlerTouchEvent, so this handler
                // owns it and recycles it after the replay.
                event.recycle();
            }
        }
    }

    /**
     * Returns true only when the event was taken as a mouse button or wheel action. Left press and
     * release return false so the touch path sends them as button 19. Codes used: 20 right or
     * back, 21 wheel, 23 middle. action 1 is down and 2 is up; for the wheel, 1 means scrolling
     * down.
     */
    private synchronized boolean handleMouse(MotionEvent event) {
        boolean bMouseEvent = false;
        int buttons = -1;
        int action = 1;
        // Compares the whole button state for equality, so a press of two buttons at once matches
        // no case and falls to default.
        switch (event.getButtonState()) {
            case MotionEvent.BUTTON_PRIMARY:
                MCILog.d(16, "left mouse button down");
                // A left press without scrolling leaves here before mLastMouseAction is updated,
                // so the field keeps its earlier value.
                if (event.getAction() != MotionEvent.ACTION_SCROLL) {
                    return false;
                }
                bMouseEvent = true;
                buttons = 21; // 滚轮
                float vScroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                // 鼠标向下滑动，数据值小于0.0f
                action = vScroll < MIN_VSCROLL_VALUE ? 1 : 2;
                MCILog.d(16, "middle mouse move");
                break;
            case MotionEvent.BUTTON_TERTIARY:
                MCILog.d(16, "middle mouse button down");
                bMouseEvent = true;
                buttons = 23; // 鼠标中键
                break;
            case MotionEvent.BUTTON_SECONDARY:
            case MotionEvent.BUTTON_BACK:
                MCILog.d(16, "right mouse button down");
                bMouseEvent = true;
                buttons = 20; // 鼠标右键
                break;
            case MotionEvent.BUTTON_STYLUS_PRIMARY:
            case MotionEvent.BUTTON_STYLUS_SECONDARY:
            case MotionEvent.BUTTON_FORWARD:
            default:
                // With bMouseEvent still false, the next block checks for a buttonless scroll or
                // the release of a button held earlier.
                action = -1;
                break;
        }

        // No matching button is down, so the event is either a wheel scroll with no button or the
        // first event after a button was let go.
        if (!bMouseEvent) {
            if(event.getAction() == MotionEvent.ACTION_SCROLL) {
                bMouseEvent = true;
                buttons = 21;
                float vScroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                MCILog.d(16, "middle mouse move");
                // 鼠标向下滑动，数据值小于0.0f
                action = vScroll < MIN_VSCROLL_VALUE ? 1 : 2;
                // Example: vScroll -3.7 truncates to 3, which is above 2, so the loop sends
                // getAdjustMouseHover() minus one extra wheel commands. Each one sleeps 50 ms on
                // the calling thread while the monitor is held.
                int mouseCount = Math.abs((int)Math.abs(event.getAxisValue(MotionEvent.AXIS_VSCROLL)));
                if(mouseCount > MID_VSCROLL_VALUE) {
                    for (int i = 1; i < Util.getAdjustMouseHover(); i++) {
                        MCILog.d(16, "handleMouse send1 action：" + action + ", buttons: " + buttons + ", vscroll: " + Util.getAdjustMouseHover());
                        swDataSource.sendInputGameController(0, action, 21, 0, 0, 0, 0, 0, 0);
                        Util.sleep(50);
                    }
                }

            }else if (mLastMouseAction != -1) {
                bMouseEvent = true;
                action = 2;    // 1:down, 2:up
                switch (mLastMouseAction) {
                    case MotionEvent.BUTTON_PRIMARY:
                        MCILog.d(16, "left mouse button up");
                        // Returns before mLastMouseAction is recorded, so the touch path handles
                        // the left release as button 19.
                        return false;
                    case MotionEvent.BUTTON_TERTIARY:
                        MCILog.d(16, "middle mouse button up");
                        buttons = 23;
                        break;
                    case MotionEvent.BUTTON_SECONDARY:
                    case MotionEvent.BUTTON_BACK:
                        MCILog.d(16, "right mouse button up");
                        buttons = 20;
                        break;
                    case MotionEvent.BUTTON_STYLUS_PRIMARY:
                    case MotionEvent.BUTTON_STYLUS_SECONDARY:
                    case MotionEvent.BUTTON_FORWARD:
                    default:
                        bMouseEvent = false;
                        action = -1;
                        break;
                }
            }
        }

        // buttons > 0 and action >= 0 filter out the default branches, which leave buttons -1 or
        // action -1.
        if (bMouseEvent && swDataSource != null && action >= 0 && buttons > 0) {
            // Maps the pointer into mX and mY first, because adjustMouseCursor reads mX[0] and
            // mY[0].
            handlerMotionEvent(event);
            if(buttons == 19){
                if (action == 2) {
                    mIsMouseLeftDown = false;
                }else{
                    mIsMouseLeftDown = true;
                }
            }
            // May send the absolute position (code 24) before the button command, under the rules
            // in adjustMouseCursor.
            adjustMouseCursor(buttons, mX, mY);
            // Wheel commands are always sent, and other buttons only when the action differs from
            // the last one. Example: with mLastAction 1, a second right-button down is not sent.
            if ((buttons == 21 || mLastAction != action)&& buttons != 19) { // 非滚动操作，需要避免重复发送相同操作
                MCILog.d(16, "handle aMouse sendction：" + action + ", buttons: " + buttons);
                swDataSource.sendInputGameController(0, action, buttons, 0, 0, 0, 0, 0, 0);
            }
            // Recording 2 after a wheel step means a following button down (action 1) differs from
            // mLastAction and is not suppressed.
            if (buttons == 21) {
                mLastAction = 2;    // 1:down, 2:up(此处换成滑动结束)
            } else {
                mLastAction = action;
            }
        }
        // The next call compares against this stored value to detect a button release.
        mLastMouseAction = event.getButtonState();    // 存放上次鼠标事件类型
        return bMouseEvent;
    }

    /**
     * Scales view pixels into videoSize. Example: view 1080x1920, video 720x1280 in portrait,
     * touch (540,960) gives (360,640). For a landscape view 1920x1080 with that portrait video,
     * touch (480,270) gives x=0.25 and y=0.25, so mX=720*0.75=540 and mY=1280*0.25=320: the touch
     * is rotated into the video's axes.
     */
    private void handlerMotionEvent( MotionEvent event){

        final int width = getWidth();
        final int height = getHeight();
        final Point size = videoSize;
        final int vw = size.x;
        final int vh = size.y;
        // Pointers past MAX_TOUCH_POINT are ignored, since the output arrays hold eight slots.
        final int pointerCount = Math.min(event.getPointerCount(), MAX_TOUCH_POINT);
        boolean needRotate = isPortrait();
        for (int i = 0; i < pointerCount && i < MAX_TOUCH_POINT; i++) {
            float currentX = event.getX(i);
            float currentY = event.getY(i);
            MCILog.d(17, "id:" + mId + ", onTouchEvent, currentX:" + currentX + ", currentY:" + currentY);
            float x = currentX / (width * 1.0f);
            float y = currentY / (height * 1.0f);
            if (vw > vh) {
                mX[i] = (int) (vw * x);
                mY[i] = (int) (vh * y);
            }else {
                if (needRotate) {
                    mX[i] = (int) (vw * x);
                    mY[i] = (int) (vh * y);
                }else {
                    mX[i] = (int) (vw * (1 - y));
                    mY[i] = (int) (vh * x);
                }
            }

            MCILog.d(17, "id:" + mId + ", onTouchEvent, mX:" + mX[i] + ", mY:" + mY[i]);

            mForce[i] = event.getPressure(i);
        }

    }

    /**
     * Maps a single bean point the same way as the MotionEvent version, and sets its pressure to
     * 0.
     */
    public void handlerMotionEvent(MotionEventBean event) {
        final int width = getWidth();
        final int height = getHeight();
        final Point size = videoSize;
        final int vw = size.x;
        final int vh = size.y;
        boolean needRotate = isPortrait();
        for (int i = 0; i < 1 && i < MAX_TOUCH_POINT; i++) {
            float currentX = event.x;
            float currentY = event.y;
            MCILog.d(17, "id:" + mId + ", onTouchEvent, currentX:" + currentX + ", currentY:" + currentY);
            float x = currentX / (width * 1.0f);
            float y = currentY / (height * 1.0f);
            if (vw > vh) {
                mX[i] = (int) (vw * x);
                mY[i] = (int) (vh * y);
            }else {
                if (needRotate) {
                    mX[i] = (int) (vw * x);
                    mY[i] = (int) (vh * y);
                }else {
                    mX[i] = (int) (vw * (1 - y));
                    mY[i] = (int) (vh * x);
                }
            }

            MCILog.d(17, "id:" + mId + ", onTouchEvent, mX:" + mX[i] + ", mY:" + mY[i]);

            mForce[i] = 0.0f;
        }
    }

    /**
     * Returns true only when it sends the absolute position (code 24). It is skipped while the
     * left button is down, or when both axes moved less than Util.ADJUST_MOUSE_MIN and less than
     * 150*150 = 22500 ms have passed since mMouseHandlerTime. The buttons argument is only logged.
     */
    private boolean adjustMouseCursor(int buttons, int []x,   int[]y) {
        // mMouseHandlerTime changes only on a reset, not on each send. At start it is 0, so gap
        // equals the current epoch milliseconds, the first call is never skipped, and
        // mIsMouseFirstMove is already true, so the position is sent.
        long gap = System.currentTimeMillis() - mMouseHandlerTime;
        int gapX = Math.abs(x[0] - mLastAdjustX);
        int gapY = Math.abs(y[0] - mLastAdjustY);
        MCILog.d(16,
                "adjustMouseCursor mMouseHandlerNum: " + mMouseHandlerNum+
                        ", gap: " + gap +", mIsMouseFirstMove: " + mIsMouseFirstMove +", buttons: "+buttons+
                        ", gapX: " + gapX + ", gapY: " + gapY + ", time1: " + Util.ADJUST_MOUSE_MIN
        + ", time2: " + Util.getAdjustMouseCursorTime() + ", mMouseHandlerTime: " + mMouseHandlerTime+", mIsMouseLeftDown: "+mIsMouseLeftDown);
        // 左键按下时，或位移很小且间隔不长时，不修正光标
        boolean needAdjust = mIsMouseLeftDown || (gapX < Util.ADJUST_MOUSE_MIN  && gapY < Util.ADJUST_MOUSE_MIN && gap < 150 * 150);
        if (needAdjust)
            return  false;
        mMouseHandlerNum++;
        // Re-arms the absolute send after 50 counted moves or after the time window from Util has
        // passed.
        if (mMouseHandlerNum > MAX_MOUSE_ADJUST_NUM || gap > Util.getAdjustMouseCursorTime()) {
            mIsMouseFirstMove = true;
            mMouseHandlerNum = 0;
            mMouseHandlerTime = System.currentTimeMillis();
        }

        if (mIsMouseFirstMove && swDataSource != null) {
            // 发送修正鼠标位置的消息
            mLastAdjustX = x[0];
            mLastAdjustY = y[0];
            MCILog.d(16, "adjustMouseCursor send adjust x: " + x[0] + ", y: " + y[0]);
            // Code 24 carries absolute video coordinates in the sixth and seventh arguments. It
            // also becomes the baseline for the next gapX and gapY.
            swDataSource.sendInputGameController(0, 0, 24, 0, 0, x[0], y[0], 0, 0);
            mIsMouseFirstMove = false;
            return true;
        }
        return false;
    }

    /**
     * Scratch arrays shared by every event and overwritten each time. After a relative mouse move,
     * mX[0] and mY[0] hold deltas rather than positions when they reach keyEvent.
     */
    private final int[] mX = new int[MAX_TOUCH_POINT];
    private final int[] mY = new int[MAX_TOUCH_POINT];
    private final float[] mForce = new float[MAX_TOUCH_POINT];

    /**
     * Holds the raw getButtonState value, where -1 means no earlier mouse event.
     */
    private int mLastMouseAction = -1;    // 上次的鼠标按键状态
    private int mLastAction = -1;        // 上次保存的操作行为
    /**
     * The baseline for relative mouse deltas. MIN_LOCATION makes the next move only record a
     * position.
     */
    private int mLastCoordinateX = MIN_LOCATION;        // 上次的坐标
    private int mLastCoordinateY = MIN_LOCATION;        // 上次的坐标
    private long mLastMouseTime = 0;
    private int mLastAdjustX = MIN_LOCATION;
    private int mLastAdjustY = MIN_LOCATION;

    /**
     * Written under the monitor by the touch and mouse paths, and also by
     * MotionEventBean.handlerTouchEvent, which does not take the monitor.
     */
    private volatile boolean mIsMouseLeftDown = false;  // 鼠标左键按下标志


    private static final int MAX_TOUCH_POINT = 8;

    // Synchronized with handleMouse, since deferred moves replay here on the helper thread.
    private synchronized boolean handlerTouchEvent(MotionEvent event) {
        MCILog.d(16, "onTouchEvent event.getAction()：" + event.getAction());

        if (((event.getAction() == MotionEvent.ACTION_HOVER_MOVE || event.getAction() == MotionEvent.ACTION_MOVE) &&
                ((event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE || event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) && Util.isUseMouse()))) {
            // Example: last forwarded move at t=1000 and a new move at t=1020 gives sleepTime 25,
            // so the event is deferred for 60 ms and any pending deferral is dropped, leaving only
            // the newest move. A move at t=1050 gives -5, so it is processed and mLastMouseTime
            // becomes 1050.
            long sleepTime = 45L - (System.currentTimeMillis() - mLastMouseTime);
            MCILog.d(16, "onTouchEvent sleep gap：" + sleepTime);
            if (sleepTime > 0) {
                deferredTouchHandler.removeMessages(HANDLER_MSG_NOTIFY_EVENT);
                Message message = deferredTouchHandler.obtainMessage();
                message.what = HANDLER_MSG_NOTIFY_EVENT;
                // A copy, since the framework recycles the event once dispatch returns.
                message.obj = MotionEvent.obtain(event);
                deferredTouchHandler.sendMessageDelayed(message, 60);
                // The deferred event counts as consumed now, and its real handling happens on the
                // helper thread.
                return true;
            } else {
                mLastMouseTime = System.currentTimeMillis();
            }
        }
        MCILog.d(16, "event.getToolType(0)1 "+ event.getToolType(0) + "event.getAction()：" + event.getAction()+", event: "+event.toString());

        // Kept in a field. A consumed move rewrites it to ACTION_HOVER_MOVE before it reaches
        // keyEvent.
        eventAction = event.getAction() & MotionEvent.ACTION_MASK;
        boolean consume = (eventAction == MotionEvent.ACTION_HOVER_MOVE || (eventAction == MotionEvent.ACTION_MOVE &&
                (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE || event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER))) && Util.isUseMouse();
        int pointerCount = Math.min(event.getPointerCount(), MAX_TOUCH_POINT);

        handlerMotionEvent(event);
        // In mouse mode with a data source, a down or up of a finger or mouse is sent as the left
        // button (19). On down, the absolute position goes first, so the click lands where the
        // cursor is.
        boolean left = ((event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) && (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE || event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) && Util.isUseMouse() && swDataSource != null);
        int action = 2; // 1:down, 2:up
        if (left) {
            int buttons = 19; // 鼠标左键
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                action = 1;
                mIsMouseLeftDown = true;
                // Sent before the button-down command so the press has an absolute position.
                swDataSource.sendInputGameController(0, 0, 24, 0, 0, mX[0], mY[0], 0, 0);
            }else{
                mIsMouseLeftDown = false;
            }
            MCILog.d(16, "HandlerTouchEvent send action: " + action+ "buttons: "+buttons+ ", x: " + mX[0] + ", y: " +mY[0]);
            swDataSource.sendInputGameController(0, action, buttons, 0, 0, 0, 0, 0, 0);
            // A left button event never reaches keyEvent.
            return true;
        }
        if (consume) {
            eventAction = MotionEvent.ACTION_HOVER_MOVE;
            MCILog.d(16, "mouse move1 x: " + mX[0] + ", y: " +mY[0] +", mLastCoordinateX: "+ mLastCoordinateX +", mLastCoordinateY: "+ mLastCoordinateY);
            // Right after an absolute send, or when there is no baseline, the move only sets the
            // baseline. Otherwise it sends a delta. Example: baseline (100,200) and now (130,190)
            // sends (30,-10) in mX[0] and mY[0].
            if (adjustMouseCursor(22, mX, mY) || mLastCoordinateX == MIN_LOCATION) {
                mLastCoordinateX = mX[0];
                mLastCoordinateY = mY[0];
                return true;
            }
            // 鼠标移动时上报相对位移
            int tempX = mX[0] - mLastCoordinateX;
            int tempY = mY[0] - mLastCoordinateY;
            mLastCoordinateX = mX[0];
            mLastCoordinateY = mY[0];
            // A zero delta is not forwarded, because nothing moved in video space.
            if (tempX == 0 && tempY == 0) {
                return true;
            } else {
                mX[0] = tempX;
                mY[0] = tempY;
            }
        }
        // The same lock as setKeyEventHandler, so keyEvent cannot be swapped during the call.
        synchronized (lock) {
            if (keyEvent != null) {
                keyEvent.OnTouchEvent(eventAction, pointerCount, mX, mY, mForce, event);
            }
        }
        return true;
    }

    int eventAction;
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        long startTime = System.currentTimeMillis();

        handlerTouchEvent(event);
        long elapsed = System.currentTimeMillis() - startTime;
        MCILog.d(16, "currentTimeMillis gap: " + elapsed);
        return true;
    }

    /**
     * A record of one pointer. Its handlerTouchEvent reads the bean passed in and runs the same
     * steps as the outer handlerTouchEvent, with one pointer, zero pressure and a null event. It
     * does not take the monitor, and moves inside the 45 ms window are dropped rather than
     * deferred.
     */
    private class MotionEventBean implements Serializable{
        int eventAction;
        float x;
        float y;
        public int action;
        public int toolType;
        public MotionEventBean()
        {

        }
        public boolean handlerTouchEvent(MotionEventBean event) {
            MCILog.d(16, "HandlerTouchEvent event.getAction()：" + event.action);
            if (((event.action == MotionEvent.ACTION_HOVER_MOVE || event.action == MotionEvent.ACTION_MOVE) &&
                    ((event.toolType == MotionEvent.TOOL_TYPE_MOUSE || event.toolType == MotionEvent.TOOL_TYPE_FINGER) && Util.isUseMouse()))) {
                long sleepTime = 45L - (System.currentTimeMillis() - mLastMouseTime);
                MCILog.d(16, "HandlerTouchEvent sleep gap：" + sleepTime);
                if (sleepTime > 0) {
                    return true;
                } else {
                    mLastMouseTime = System.currentTimeMillis();
                }
            }
            MCILog.d(16, "HandlerTouchEvent event.getToolType(0)1 "+ event.toolType + "event.getAction()：" + event.toolType+", event: "+event.toString());
            // This assigns the bean's own eventAction field, which hides the outer one.
            eventAction = event.action & MotionEvent.ACTION_MASK;
            boolean consume = (eventAction == MotionEvent.ACTION_HOVER_MOVE || (eventAction == MotionEvent.ACTION_MOVE &&
                    (event.toolType == MotionEvent.TOOL_TYPE_MOUSE || event.toolType == MotionEvent.TOOL_TYPE_FINGER))) && Util.isUseMouse();
            int pointerCount = 1;

            handlerMotionEvent(event);
            boolean left = ((event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_UP) &&
                    (event.toolType == MotionEvent.TOOL_TYPE_MOUSE || event.toolType == MotionEvent.TOOL_TYPE_FINGER) && Util.isUseMouse());
            int action = 2; // 1:down, 2:up

            if (left) {
                int buttons = 19; // 鼠标左键
                if (event.action == MotionEvent.ACTION_DOWN)
                {
                    action = 1;
                    mIsMouseLeftDown = true;
                    swDataSource.sendInputGameController(0, 0, 24, 0, 0, mX[0], mY[0], 0, 0);
                }else{
                    mIsMouseLeftDown = false;
                }
                MCILog.d(16, "HandlerTouchEvent send action: " + action+ "buttons: "+buttons+ ", x: " + mX[0] + ", y: " +mY[0]);
                swDataSource.sendInputGameController(0, action, buttons, 0, 0, 0, 0, 0, 0);
                return true;
            }
            if (consume) {
                eventAction = MotionEvent.ACTION_HOVER_MOVE;
                MCILog.d(16, "HandlerTouchEvent mouse move1 x: " + mX[0] + ", y: " +mY[0] +", mLastCoordinateX: "+ mLastCoordinateX +", mLastCoordinateY: "+ mLastCoordinateY);
                if (adjustMouseCursor(22, mX, mY) || mLastCoordinateX == MIN_LOCATION) {
                    mLastCoordinateX = mX[0];
                    mLastCoordinateY = mY[0];
                    return true;
                }
                int tempX = mX[0] - mLastCoordinateX;
                int tempY = mY[0] - mLastCoordinateY;
                mLastCoordinateX = mX[0];
                mLastCoordinateY = mY[0];
                if (tempX == 0 && tempY == 0) {
                    return true;
                } else {
                    mX[0] = tempX;
                    mY[0] = tempY;
                }
            }
            synchronized (lock) {
                if (keyEvent != null) {
                    // No MotionEvent exists on this path, so keyEvent receives null.
                    keyEvent.OnTouchEvent(eventAction, pointerCount, mX, mY, mForce,null);
                }
            }
            return true;
        }
    }

    @Override
    public void init( final int decType, final int id) {
        this.mDecType = decType;
        this.mId = id;
        // release() quits the helper thread, so a re-init starts a new one.
        if (handlerThread == null) {
            initData();
        }
        if (renderer == null) {
            if (mDecType == 1) {
                renderer = new SWRenderer1(this, mId);
            } else {
                renderer = new SWRenderer2(this, mId);
                SurfaceTexture surfaceTexture = renderer.createSurfaceTexture();
                surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        // The first decoded frame arms one absolute cursor send.
                        if (!mFirstFrame) {
                            mIsMouseFirstMove = true; // 设置的初始值
                        }
                        mFirstFrame = true;
                        SWDisplay.this.requestRender();
                    }
                });
                surface = new Surface(surfaceTexture);
            }
            // If the GL surface was sized before init, onSurfaceChanged has already run with no
            // renderer, so the size is passed to the new renderer on the GL thread.
            if (viewWidth != 0 && viewHeight != 0) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        if (mDecType == 1) {
                            renderer.onSurfaceChanged(viewWidth, viewHeight);
                        } else {
                            renderer.onSurfaceChanged(viewWidth, viewHeight);
                        }
                    }
                });
            }
            SWLog.i(TAG, "id:" + mId + ", init, vw:" + viewWidth + ", vh:" + viewHeight);
        }
    }

    @Override
    public void release() {
        // Same lock as onDrawFrame, so the GL thread never draws with a released or nulled renderer.
        synchronized (lock) {
            if (renderer != null) {
                renderer.release();
                renderer = null;
            }
        }
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
        mIsMouseFirstMove = true;
        mMouseHandlerNum = 0;
        mMouseHandlerTime = 0;
        SWLog.i(TAG, "id:" + mId + ", release");
    }

    @Override
    public boolean attach(int decMode, int playerId) {
        boolean result = false;
        if (decMode == 2) {
            synchronized (lock) {
                if (mPlayerId == 0) {
                    mPlayerId = playerId;
                    result = true;
                }
            }
        } else {
            SWLog.e(TAG, "id:" + playerId + ", attach, not support this decode type:" + decMode);
        }
        return result;
    }

    @Override
    public boolean detach(int playerId) {
        boolean result = false;
        synchronized (lock) {
            if (mPlayerId == playerId) {
                mPlayerId = 0;
                result = true;
            }
        }
        return result;
    }

    @Override
    public void pauseOrResume(boolean isResume) {
    }

    @Override
    public long getRef() {
        return 0;
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public void setKeyEventHandler(SWKeyEvent event) {

        synchronized (lock) {
            keyEvent = event;
            if (event instanceof  SWDataSource)
            {
                swDataSource =  (SWDataSource)event;
            }
        }
    }

    @Override
    public boolean isVideoSizeChanged(int vw, int vh) {
        boolean bChanged = !videoSize.equals(vw, vh);
        if (bChanged) {
            videoSize.set(vw, vh);
        }
        return bChanged;
    }

    @Override
    public void resetVideoSize(int vw, int vh) {
        videoSize.set(vw, vh);
    }

    int getDisplayWidth() {
        return this.viewWidth;
    }

    int getDisplayHeight() {
        return this.viewHeight;
    }

    public RendererBase getRenderer(){
        return renderer;
    }

    @Override
    public void setOrientation(int orientation) {
        this.mOrientation = orientation;
    }

    boolean isPortrait() {
        // Example: with mOrientation 0 and a 1080x1920 view this returns true. With mOrientation 2
        // it returns false whatever the view's shape.
        return mOrientation == 0 ? this.viewWidth < this.viewHeight : mOrientation == 1;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        MCILog.d(16, "dispatchGenericMotionEvent event.getAction()：" + event.getAction());
        if (Util.isUseMouse()) {
            if (swDataSource != null) {
                if (handleMouse(event)) {
                    return true;
                }
            }
        }
        return onTouchEvent(event);
    }

    @Override
    public void setOnScreenRotationChangedListener(SWViewDisplay.OnScreenRotationChangedListener listener) {

    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        SWLog.i(TAG, "id:" + mId + ", onSurfaceCreated");
        GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        SWLog.i(TAG, "id:" + mId + ", onSurfaceChanged, width:" + width + ", height:" + height);
        this.viewWidth = width;
        this.viewHeight = height;
        GLES20.glViewport(0, 0, this.viewWidth, this.viewHeight);
        if (renderer != null) {
            renderer.onSurfaceChanged(width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        synchronized (lock) {
            if (renderer != null) {
                renderer.onDrawFrame();
            }
        }
    }
}
