/*
 * Converts Android touch and mouse MotionEvents on a GLSurfaceView into positions on the decoded
 * video and forwards them. Mouse-mode clicks, wheel steps and cursor resyncs go to
 * SWDataSource.sendInputGameController; other touches go to the TouchListener while holding the
 * shared lock. Both public handlers first fill the shared touchX/touchY/pressure arrays through
 * updateTouchPoints and then read them. Cursor resyncs share state across calls through
 * adjustMouseCursor: the left-button flag, the last resync point and the start time of the current
 * resync window. release drops all four collaborators.
 */
package com.nortetec.play;

import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.nortetec.play.log.MCILog;

/**
 * 触摸事件、鼠标事件分开处理
 */
public class TouchMouseHandler {
    private SWDataSource mDataSource;
    /**
     * Monitor shared with the owner; the listener callback runs only while it is held.
     */
    private byte[] mLock;
    private GLSurfaceView mSurfaceView;
    private TouchListener mTouchListener;

    /**
     * Positions in video coordinates for up to 8 pointers, overwritten in place by each
     * updateTouchPoints call; only the first count entries belong to the current event.
     */
    private final int[] touchX = new int[8];
    private final int[] touchY = new int[8];
    private final float[] pressure = new float[8];
    /**
     * Masked action of the latest touch event; moves handled as mouse moves are rewritten to
     * ACTION_HOVER_MOVE before reaching the listener.
     */
    private int mLastAction;
    private boolean mIsMouseFirstMove = true;
    //mouse left button is pressed down
    private volatile boolean mIsMouseLeftDown = false;
    /**
     * -9999 means no mouse move has been recorded yet. This field is never reset to that value, so
     * only the first qualifying move after construction is absorbed this way.
     */
    private int mLastCoordinateX = -9999;
    private int mLastCoordinateY = -9999;
    /**
     * Start, in milliseconds, of the current resync window. At 0 the first gap is huge, so the
     * first call opens a window.
     */
    private long mMouseHandlerTime = 0;
    /**
     * Point of the last MOUSE_ADJUST_COORDINATE sent. Nearby points inside a window are not
     * resynced again.
     */
    private int mAdjustX = -9999;
    private int mAdjustY = -9999;


    /**
     * Button state of the previous mouse event. When no button is held, this tells which button
     * was just released.
     */
    private int mLastButtonState = -1;
    /**
     * Last action sent for a click button, used to drop repeated downs or ups.
     */
    private int mLastSendAction = -1;

    public TouchMouseHandler(SWDataSource dataSource, byte[] lock, TouchListener touchListener, GLSurfaceView surfaceView) {
        mDataSource = dataSource;
        mLock = lock;
        mTouchListener = touchListener;
        mSurfaceView = surfaceView;

    }

    private void updateTouchPoints(MotionEvent ev, Point codecSize, boolean isPortrait) {
        final int screenWidth = mSurfaceView.getWidth();
        final int screenHeight = mSurfaceView.getHeight();

        // videoHeight 对应 codecSize.x，忽略触摸分辨率且横屏时交换宽高
        int videoWidth, videoHeight;
        // By default videoHeight takes codecSize.x. For example, codec 1920x1080 gives height 1920
        // and width 1080; with the ignore flag set and x > y it gives width 1920 and height 1080.
        if (Util.isIgnoreTouchResolution() && codecSize.x > codecSize.y) {
            videoWidth = codecSize.x;
            videoHeight = codecSize.y;
        } else {
            videoHeight = codecSize.x;
            videoWidth = codecSize.y;
        }

        final int count = Math.min(ev.getPointerCount(), 8);
        for (int i = 0; i < count && i < 8; i++) {
            final float currentX = ev.getX(i);
            final float currentY = ev.getY(i);

            MCILog.d(16, "onTouchEvent, currentX:" + currentX + ", currentY:" + currentY);

            // View position as a 0..1 fraction of the surface size.
            final float xAxis = currentX / (screenWidth * 1.0f);
            final float yAxis = currentY / (screenHeight * 1.0f);


            // Example: height 1920, width 1080 and a touch at the centre (0.5, 0.5) give touchX
            // 960 and touchY 540.
            if (videoHeight > videoWidth) {
                touchX[i] = (int) (videoHeight * xAxis);
                touchY[i] = (int) (videoWidth * yAxis);

            } else {
                if (isPortrait) {
                    touchX[i] = (int) (videoHeight * xAxis);
                    touchY[i] = (int) (videoWidth * yAxis);
                } else {
                    // Landscape view of a landscape video rotates the axes: yAxis 0.25 with
                    // videoHeight 1920 gives touchX 1440.
                    touchX[i] = (int) (videoHeight * (1 - yAxis));
                    touchY[i] = (int) (videoWidth * xAxis);
                }

            }

            MCILog.d(17, "onTouchEvent, mX:" + touchX[i] + ", mY:" + touchY[i]);
            pressure[i] = ev.getPressure(i);
        }
    }

    public void release() {
        mDataSource = null;
        mLock = null;
        mSurfaceView = null;
        mTouchListener = null;
    }


    public boolean handleTouchEvent(MotionEvent ev, Point codecSize, boolean isPortrait) {
        MCILog.d(16, "event.getToolType(0) " + ev.getToolType(0) + "event.getAction()：" + ev.getAction() + ", event: " + ev.toString());

        // The mask strips the pointer index, so multi-touch POINTER_DOWN/UP keep their base action
        // for the listener.
        mLastAction = ev.getAction() & MotionEvent.ACTION_MASK;
        final int count = Math.min(ev.getPointerCount(), 8);
        updateTouchPoints(ev, codecSize, isPortrait);

        // In mouse mode, an exact DOWN or UP from a mouse or finger becomes a left click. Because
        // getAction() is compared unmasked, pointer actions never match here.
        if (((ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_UP) &&
                (ev.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE || ev.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER)) && Util.isUseMouse()) {
            int action = 0;
            int buttons = MCIKeyEvent.MOUSE_CLICK_L;

            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                action = 1;
                mIsMouseLeftDown = true;
                // Before the press, the remote cursor is moved to the touch point so the click
                // lands there.
                mDataSource.sendInputGameController(0, 0, MCIKeyEvent.MOUSE_ADJUST_COORDINATE, 0, 0, touchX[0], touchY[0], 0, 0);
            } else {
                action = 2;
                mIsMouseLeftDown = false;
            }

            MCILog.d(16, "HandlerTouchEvent send action: " + action + "buttons: " + buttons + ", x: " + touchX[0] + ", y: " + touchY[0]);
            // Action 1 is press and 2 is release. The click itself carries no coordinates.
            mDataSource.sendInputGameController(0, action, buttons, 0, 0, 0, 0, 0, 0);
            return true;
        }

        // Hover qualifies for any tool type, drags only for mouse or finger. Moves that are not
        // absorbed reach the listener as ACTION_HOVER_MOVE, not ACTION_MOVE.
        if (((mLastAction == MotionEvent.ACTION_HOVER_MOVE || (mLastAction == MotionEvent.ACTION_MOVE) && (ev.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE || ev.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER)) && Util.isUseMouse())) {
            mLastAction = MotionEvent.ACTION_HOVER_MOVE;
            int buttons = MCIKeyEvent.MOUSE_CLICK_MOVE;
            MCILog.d(16, "mouse move1 x: " + touchX[0] + ", y: " + touchY[0] + ", mLastCoordinateX: " + mLastCoordinateX + ", mLastCoordinateY: " + mLastCoordinateY);
            // A move is swallowed when a resync was just sent or on the very first move; otherwise
            // it falls through to the listener.
            if (adjustMouseCursor(buttons, touchX, touchY) || mLastCoordinateX == -9999) {
                mLastCoordinateX = touchX[0];
                mLastCoordinateY = touchY[0];

                return true;
            }
        }

        synchronized (mLock) {
            if (mTouchListener != null) {
                mTouchListener.OnTouchEvent(mLastAction, count, touchX,
                        touchY, pressure, ev);
            }
        }

        return true;
    }

    /**
     * Maps mouse buttons and the wheel to remote click and wheel messages. It returns false for a
     * lone left-button event other than scroll, for the left-button release it follows, and for
     * events with no known current or previous button.
     */
    public boolean handleMouseEvent(MotionEvent ev, Point codecSize, boolean isPortrait) {
        boolean ret = true;
        int buttons = -1;
        int action = 1;
        // Matches the exact button state only, so chords such as left plus right fall to default.
        switch (ev.getButtonState()) {
            case MotionEvent.BUTTON_PRIMARY:
                MCILog.d(16, "left mouse button down");
                // Returns before mLastButtonState is updated, so a plain left press leaves the
                // previous state recorded.
                if (ev.getAction() != MotionEvent.ACTION_SCROLL) {
                    return false;
                }
                MCILog.d(16, "middle mouse move");
                buttons = MCIKeyEvent.MOUSE_MOVE_M;

                // A negative vertical scroll sends action 1; zero or positive sends 2.
                if (ev.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f) {
                    action = 1;
                } else {
                    action = 2;
                }
                break;
            case MotionEvent.BUTTON_SECONDARY:
                MCILog.d(16, "right mouse button down");
                buttons = MCIKeyEvent.MOUSE_CLICK_R;
                break;
            case MotionEvent.BUTTON_TERTIARY:
                MCILog.d(16, "middle mouse button down");
                buttons = MCIKeyEvent.MOUSE_CLICK_M;
                break;
            case MotionEvent.BUTTON_BACK:
                MCILog.d(16, "right mouse button down");
                buttons = MCIKeyEvent.MOUSE_CLICK_R;
                break;
            default:
                ret = false;
                action = -1;
                break;
        }

        // No single button is held: the event is either a wheel turn or the release of the button
        // seen last time.
        if (!ret) {
            if (ev.getAction() == MotionEvent.ACTION_SCROLL) {
                MCILog.d(16, "middle mouse move");
                ret = true;
                buttons = MCIKeyEvent.MOUSE_MOVE_M;

                if (ev.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f) {
                    action = 1;
                } else {
                    action = 2;
                }

                // The cast truncates, so only magnitudes of 3 or more repeat. With
                // getAdjustMouseHover() at 4, three extra steps are sent here, 50 ms apart,
                // blocking this thread; the send below adds the fourth. At 0 or 1 nothing extra is
                // sent.
                if (Math.abs((int) Math.abs(ev.getAxisValue(MotionEvent.AXIS_VSCROLL))) > 2.0f) {
                    for (int i = 1; i < Util.getAdjustMouseHover(); i++) {
                        MCILog.d(16, "handleMouse send1 action：" + action + ", buttons: " + buttons + ", vscroll: " + Util.getAdjustMouseHover());
                        mDataSource.sendInputGameController(0, action, MCIKeyEvent.MOUSE_MOVE_M, 0, 0, 0, 0, 0, 0);
                        Util.sleep(50);
                    }
                }
            } else {
                ret = true;
                action = 2;
                buttons = -1;
                switch (mLastButtonState) {
                    case MotionEvent.BUTTON_PRIMARY:
                        MCILog.d(16, "left mouse button up");
                        //忽略adjustcursor时的释放事件
                        return false;
                    case MotionEvent.BUTTON_SECONDARY:
                        MCILog.d(16, "right mouse button up");
                        buttons = MCIKeyEvent.MOUSE_CLICK_R;
                        break;
                    case MotionEvent.BUTTON_TERTIARY:
                        MCILog.d(16, "middle mouse button up");
                        buttons = MCIKeyEvent.MOUSE_CLICK_M;
                        break;
                    case MotionEvent.BUTTON_BACK:
                        MCILog.d(16, "right mouse button up");
                        buttons = MCIKeyEvent.MOUSE_CLICK_R;
                        break;
                    default:
                        ret = false;
                        action = -1;
                        break;
                }
            }
        }

        // buttons stays -1 when nothing was mapped, so nothing is sent then.
        if (ret && mDataSource != null && action >= 0 && buttons > 0) {
            updateTouchPoints(ev, codecSize, isPortrait);
            // May first send a cursor resync to the pointer position; its result is not needed
            // here.
            adjustMouseCursor(buttons, touchX, touchY);

            if (buttons == MCIKeyEvent.MOUSE_CLICK_L) {
                if ((action == 2)) {
                    mIsMouseLeftDown = false;
                } else {
                    mIsMouseLeftDown = true;
                }
            }
            // Wheel steps are always sent. A click is sent only when its action differs from the
            // last one sent, so holding the right button sends 1 once and the release sends 2.
            if ((buttons == MCIKeyEvent.MOUSE_MOVE_M) || (mLastSendAction != action && buttons != MCIKeyEvent.MOUSE_CLICK_L)) {
                MCILog.d(16, "handle aMouse sendction：" + action + ", buttons: " + buttons);
                mDataSource.sendInputGameController(0, action, buttons, 0, 0, 0, 0, 0, 0);
            }

            if (buttons == MCIKeyEvent.MOUSE_MOVE_M) {
                // Stored as 2 so that the next click press (action 1) always goes out.
                mLastSendAction = 2;
            } else {
                mLastSendAction = action;
            }
        }

        mLastButtonState = ev.getButtonState();

        return ret;
    }

    /**
     * Sends MOUSE_ADJUST_COORDINATE for point 0 at most once per window of
     * getAdjustMouseCursorTime() ms, and returns true only when it sent. Example: a resync sent at
     * t0; a far move at t0+5 s returns false; any qualifying call after t0+15 s opens a new window
     * and sends.
     */
    private boolean adjustMouseCursor(int buttons, int[] xpos, int[] ypos) {
        long gap = System.currentTimeMillis() - mMouseHandlerTime;

        final int xAxis_adjustdev = Math.abs(xpos[0] - mAdjustX);
        final int yAxis_adjustdev = Math.abs(ypos[0] - mAdjustY);
        MCILog.d(16, "adjustMouseCursor gap: " + gap + ", mIsMouseFirstMove: " + mIsMouseFirstMove + ", buttons: " + buttons + ", gapX: " + xAxis_adjustdev + ", gapY: " + yAxis_adjustdev + ", time1: " + Util.ADJUST_MOUSE_MIN + ", time2: " + Util.getAdjustMouseCursorTime() + ", mMouseHandlerTime: " + mMouseHandlerTime + ", mIsMouseLeftDown: " + mIsMouseLeftDown);
        // Never resyncs while the left button is down. A point within ADJUST_MOUSE_MIN of the last
        // resync on both axes is also skipped, unless 22500 ms have passed since the window
        // started.
        if (mIsMouseLeftDown || (xAxis_adjustdev < Util.ADJUST_MOUSE_MIN && yAxis_adjustdev < Util.ADJUST_MOUSE_MIN && gap < 22500)) {
            return false;
        }

        // The window has expired, so a new one starts and its first call may send.
        if (gap > Util.getAdjustMouseCursorTime()) {
            mIsMouseFirstMove = true;
            mMouseHandlerTime = System.currentTimeMillis();
        }

        if (mIsMouseFirstMove) {
            mIsMouseFirstMove = false;
            mAdjustX = xpos[0];
            mAdjustY = ypos[0];
            MCILog.d(16, "adjustMouseCursor send adjust x: " + xpos[0] + ", y: " + ypos[0]);
            mDataSource.sendInputGameController(0, 0, MCIKeyEvent.MOUSE_ADJUST_COORDINATE, 0, 0, xpos[0], ypos[0], 0, 0);
            return true;
        }

        return false;
    }
}
