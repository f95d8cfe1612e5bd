/*
 * Stacks two display views in one FrameLayout, a GL display and a view display, and keeps only one
 * of them visible. setUsingSoftDecode records the choice at once and posts a message to a
 * main-looper handler that swaps their visibility, while getSwDisplay returns the view that
 * matches the recorded choice. Video size, video orientation and the measured screen size arrive
 * through setters and a posted runnable, and each arrival retries updateLayout, which resizes the
 * visible view. On detach the children are removed and both references are cleared, after which
 * layout updates and visibility swaps do nothing.
 */
package com.nortetec.play;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nortetec.play.log.MCILog;

public class MCISdkView extends FrameLayout {

    /**
     * These are the msg.what codes that DisplaySwitchHandler switches on.
     */
    private static final int HARD_DECODE_SET = 0;
    private static final int SOFT_DECODE_SET = 1;

    private SWViewDisplay swDisplay;
    private SWDisplay glDisplay;
    private DisplaySwitchHandler handler;
    /**
     * This flag changes synchronously, but the visibility swap it requests runs later on the main
     * looper, so getSwDisplay can return a view that is not yet visible.
     */
    private boolean usingSoftDecode;

    //视频宽高
    private int videoWidth = -1;
    private int videoHeight = -1;
    //视频横竖屏信息
    private int videoOrientation = -1;
    //屏幕宽高
    private int screenWidth = -1;
    /**
     * The value -1 means "not known yet". updateLayout waits for positive sizes and an orientation
     * above -1.
     */
    private int screenHeight = -1;

    /**
     * Runs after a layout pass because it is posted, so measured sizes exist by then. It is posted
     * on both views, so it runs twice.
     */
    private Runnable sizeUpdater = new Runnable() {
        @Override
        public void run() {
            screenWidth = glDisplay.getMeasuredWidth();
            screenHeight = glDisplay.getMeasuredHeight();

            // A view that is GONE measures 0, so when the GL view reports below 1 the other view's
            // measurement is used.
            if ((screenWidth < 1) || (screenHeight < 1)) {
                screenWidth = swDisplay.getMeasuredWidth();
                screenHeight = swDisplay.getMeasuredHeight();
            }

            updateLayout();
        }
    };

    public MCISdkView(Context context) {
        super(context);
        initViews(context);
    }

    public MCISdkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MCISdkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Does nothing until video size, orientation and screen size are all known, so callers may set
     * them in any order. Only resizes with forced portrait on: PlayerUtils' force-portrait flag is set by
     * MciPlayer.setForcePortrait. Does nothing once the views were dropped on detach.
     */
    private void updateLayout() {
        if (PlayerUtils.isForcePortrait()
            && glDisplay != null
            && swDisplay != null
            && videoWidth > 0
            && videoHeight > 0
            && videoOrientation > -1
            && screenWidth > 0
            && screenHeight > 0) {

            MCILog.d(10,
                "videoWidth = " + videoWidth +
                ", videoHeight = " + videoHeight +
                ", videoOrientation = " + videoOrientation +
                ", mScreenWidth = " + screenWidth +
                ", mScreenHeight = " + screenHeight);
            // The layout goes to whichever view is currently visible, with the GL view as the
            // default.
            View display = glDisplay;
            if (swDisplay.getVisibility() == View.VISIBLE)
                display = swDisplay;

            // For 1280x720, aspectRatio = 1280 / 720.0 ≈ 1.778. The float multiply keeps the
            // fraction that integer division would drop.
            float aspectRatio = videoWidth / (1.f * videoHeight);
            int dstWidth;
            int dstHeight;
            // Example: screen 1080x1920, video 1280x720, orientation 0 gives dstHeight = 1080 and
            // dstWidth = (int)(1080 × 1.778) = 1920.
            if (screenWidth < screenHeight) //当前屏幕是竖屏
            {
                if (videoOrientation == 0
                    && PlayerUtils.isForcePortrait())
                {
                    dstHeight = screenWidth;
                    dstWidth = (int) (dstHeight * aspectRatio);
                }
                else if (videoOrientation == 1)
                {
                    // Orientation 1 swaps the screen dimensions, so a 1080x1920 screen gives a
                    // 1920-wide, 1080-high view.
                    dstHeight = screenWidth;
                    dstWidth = screenHeight;
                }
                else {
                    // Any other orientation value simply fills the screen.
                    dstWidth = screenWidth;
                    dstHeight = screenHeight;
                }
            }
            else //当前屏幕是横屏
            {
                if (videoOrientation == 0
                    && PlayerUtils.isForcePortrait())
                {
                    // Example: screen 1920x1080, video 720x1280 (ratio 0.5625), orientation 0
                    // gives dstHeight = 1080 and dstWidth = (int) 607.5 = 607.
                    dstHeight = screenHeight;
                    dstWidth = (int) (dstHeight * aspectRatio);
                }
                else {
                    dstWidth = screenWidth;
                    dstHeight = screenHeight;
                }
            }
            MCILog.d(10,
                "dstWidth = " + dstWidth + "; dstHeight = " + dstHeight);
            // Both children were given one shared LayoutParams instance in initViews, so this
            // width and height apply to the other view's params as well. Calling setLayoutParams
            // is what triggers a new layout.
            ViewGroup.LayoutParams lp = display.getLayoutParams();
            lp.width = dstWidth;
            lp.height = dstHeight;
            display.setLayoutParams(lp);
        }
    }

    private void initViews(Context context) {
        // The views hold the application context rather than the caller's context.
        glDisplay = new SWDisplay(context.getApplicationContext());
        swDisplay = new SWViewDisplay(context.getApplicationContext());

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        glDisplay.setLayoutParams(lp);
        swDisplay.setLayoutParams(lp);

        addView(glDisplay);
        addView(swDisplay);
        // The GL view starts visible, which matches usingSoftDecode defaulting to false.
        swDisplay.setVisibility(View.GONE);

        // Posting defers the size read until the views have been measured. The sizes stay -1 until
        // then, so updateLayout waits.
        swDisplay.post(sizeUpdater);
        glDisplay.post(sizeUpdater);

        // The handler is bound to the main looper, so visibility changes run on the UI thread
        // whichever thread calls setUsingSoftDecode.
        handler = new DisplaySwitchHandler(Looper.getMainLooper());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After this, the null checks in updateLayout and in the handler turn later calls into
        // no-ops.
        removeAllViews();
        glDisplay = null;
        swDisplay = null;
    }

    public void setVideoSize(int w, int h) {
        this.videoWidth = w;
        this.videoHeight = h;
        updateLayout();
    }

    public void setVideoOrientation(int orientation) {
        this.videoOrientation = orientation;
        updateLayout();
    }

    /**
     * handler is created in initViews, so it is non-null once construction finishes.
     */
    public void setUsingSoftDecode(boolean usingSoftDecode) {
        this.usingSoftDecode = usingSoftDecode;
        if (handler != null)
            if (usingSoftDecode) {
                handler.sendEmptyMessage(SOFT_DECODE_SET);
            } else {
                handler.sendEmptyMessage(HARD_DECODE_SET);
            }
    }

    /**
     * This returns null after detach because both references are cleared.
     */
    public View getSwDisplay() {
        return usingSoftDecode ? swDisplay : glDisplay;
    }

    private class DisplaySwitchHandler extends Handler {

        public DisplaySwitchHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HARD_DECODE_SET:
                    // Each case re-checks both views because a detach may clear them between
                    // posting the message and handling it.
                    if (swDisplay != null) {
                        swDisplay.setVisibility(View.GONE);
                        if (glDisplay != null) {
                            glDisplay.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                case SOFT_DECODE_SET:
                    if (glDisplay != null) {
                        glDisplay.setVisibility(View.GONE);
                        if (swDisplay != null) {
                            swDisplay.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }
        }
    }
}
