/*
 * A frame layout that stacks two full-size display views: one shown for hardware decoding and one
 * for software decoding, with only one visible at a time. setUsingSoftDecode records the mode at
 * once and posts a message, and a main-looper handler then swaps their visibility. A runnable
 * posted to both views reads the measured screen size after layout. setVideoSize and
 * setVideoOrientation each store their values and retry the resize. The visible view is resized
 * only when force-portrait is on and the video width, height, orientation and screen size are all
 * known, so these calls can come in any order.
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

public class MCISdkView extends FrameLayout
{
    /**
     * -1 means not yet known; setViewPortrait does nothing until every one of these is positive,
     * or 0 or more for orientation.
     */
    private int mVideoWidth = -1, mVideoHeight = -1;
    private int mVideoOrientation = -1;
    private int mScreenWidth = -1,mScreenHeight = -1;
    /**
     * These message codes tell SdkHandler which display to show.
     */
    private static final int HARD_DECODE_SET = 0;
    private static final int SOFT_DECODE_SET = 1;

    private boolean mUsingSoftDecode;
    private SWDisplay mSwDisplay;
    private SWViewDisplay mSwViewDisplay;

    public MCISdkView(Context context)
    {
        super(context);
        initView(context);
    }

    public MCISdkView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    public MCISdkView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public MCISdkView(Context context, AttributeSet attrs, int defStyleAttr,  int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }


    /**
     * Reads the size once the posted view has been laid out. If the hardware display measures
     * below 1, for example because it is hidden, it falls back to the software display's size. It
     * then retries the resize.
     */
    private Runnable mScreenSizeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                mScreenWidth = mSwDisplay.getMeasuredWidth();
                mScreenHeight = mSwDisplay.getMeasuredHeight();
                if ((mScreenWidth<1)||(mScreenHeight<1)) {
                    mScreenWidth = mSwViewDisplay.getMeasuredWidth();
                    mScreenHeight = mSwViewDisplay.getMeasuredHeight();
                }
            } catch (Exception e)
            {
                // After teardown the displays are null, and the exception is caught here;
                // setViewPortrait then returns early.
                e.printStackTrace();
            }
            setViewPortrait();
        }
    };

    //根据屏幕或视频宽高调整画布大小
    private void setViewPortrait()
    {
        // After detach or removeAll there is no display left to resize.
        if (!Util.getForcePortrait() || mSwDisplay == null || mSwViewDisplay == null) return;
        if ((mVideoWidth <=0) || (mVideoHeight <=0) || (mVideoOrientation <= -1) ||
            (mScreenWidth <=0) || (mScreenHeight <=0)) {
            return;
        }
        MCILog.d(10, "videoWidth = "+mVideoWidth+", " +
                "videoHeight = "+mVideoHeight+", " +
                "videoOrientation = "+mVideoOrientation+", " +
                "mScreenWidth = "+mScreenWidth+", " +
                "mScreenHeight = "+mScreenHeight);
        // The resize goes to whichever display is currently visible.
        View view = mSwDisplay;
        if (mSwViewDisplay.getVisibility() == View.VISIBLE) {
            view = mSwViewDisplay;
        }
        int dstWidth = mScreenWidth, dstHeight = mScreenHeight;
        // On a portrait screen with orientation 0, the height becomes the screen width and the
        // width follows the video's aspect ratio. For example, a 1080x1920 screen and a 1280x720
        // video give 1080 high and 1080*1.777, or 1920, wide. With orientation 1 the screen sides
        // swap. Any other orientation keeps the screen size.
        if (mScreenWidth <  mScreenHeight){
            if (mVideoOrientation == 0 && Util.getForcePortrait()) {
                dstHeight = mScreenWidth;
                dstWidth = (int)(dstHeight * (mVideoWidth/(mVideoHeight * 1.0f)));
            } else if (mVideoOrientation == 1){
                dstHeight = mScreenWidth;
                dstWidth = mScreenHeight;
            }
        } else {
            // On a landscape screen only the width is scaled. For example, a 1920x1080 screen with
            // a 720x1280 video gives 1080*0.5625, or 607, wide.
            if (mVideoOrientation == 0 && Util.getForcePortrait()){
                dstWidth = (int)(dstHeight * (mVideoWidth/(mVideoHeight * 1.0f)));
            }
        }
        MCILog.d(10, "dstWidth = "+dstWidth + "; dstHeight = "+dstHeight);
        // initView gave both displays one LayoutParams instance, and this changes that object
        // before applying it.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = dstWidth;
        params.height = dstHeight;
        view.setLayoutParams(params);
    }

    /**
     * Both displays use the application context and fill the view, centred. The software display
     * starts hidden, so hardware decoding is the default. The handler is on the main looper, so
     * visibility changes run on the UI thread whatever thread requests them.
     */
    private void initView(Context context)
    {
        mSwDisplay = new SWDisplay(context.getApplicationContext());
        mSwViewDisplay = new SWViewDisplay(context.getApplicationContext());

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;

        mSwDisplay.setLayoutParams(layoutParams);
        mSwViewDisplay.setLayoutParams(layoutParams);
        this.addView(mSwDisplay);
        this.addView(mSwViewDisplay);

        mSwViewDisplay.setVisibility(View.GONE);

        mSwViewDisplay.post(mScreenSizeRunnable);
        mSwDisplay.post(mScreenSizeRunnable);

        mSdkHandler = new SdkHandler(Looper.getMainLooper());
    }

    /**
     * Drops both displays; later handler messages and resize attempts see null and do nothing, and
     * getSwDisplay then returns null.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        this.removeAllViews();
        mSwDisplay = null;
        mSwViewDisplay = null;
    }

    /**
     * Does the same teardown as detaching, on request.
     */
    public void removeAll(){
        super.onDetachedFromWindow();
        this.removeAllViews();
        mSwDisplay = null;
        mSwViewDisplay = null;
    }

    public void setVideoSize(int videoWidth, int videoHeight)
    {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        setViewPortrait();
    }

    public void setVideoOrientation(int orientation ){
        mVideoOrientation = orientation;
        setViewPortrait();
    }

    /**
     * The flag takes effect in getSwDisplay at once, but the visibility swap happens later, when
     * the main thread handles the message.
     */
    public void setUsingSoftDecode(boolean usingSoftDecode)
    {
        mUsingSoftDecode = usingSoftDecode;
        if (mSdkHandler != null)
        {
            if (usingSoftDecode)
                mSdkHandler.sendEmptyMessage(SOFT_DECODE_SET);
            else
                mSdkHandler.sendEmptyMessage(HARD_DECODE_SET);
        }
    }

    /**
     * Picks the view from the flag, not from visibility, so it can differ from what is shown until
     * the handler runs.
     */
    public View getSwDisplay() {
        View view = mSwDisplay;
        if (mUsingSoftDecode) {
            view = mSwViewDisplay;
        }
        return view;
    }

    private SdkHandler mSdkHandler;

    private class SdkHandler extends Handler
    {
        public SdkHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each case hides one display before showing the other; if the one to hide is null,
            // neither changes.
            switch (msg.what)
            {
                case HARD_DECODE_SET:
                    if (mSwViewDisplay != null)
                    {
                        mSwViewDisplay.setVisibility(View.GONE);
                        if (mSwDisplay != null)
                        {
                            mSwDisplay.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                case SOFT_DECODE_SET:
                    if (mSwDisplay != null)
                    {
                        mSwDisplay.setVisibility(View.GONE);
                        if (mSwViewDisplay != null)
                        {
                            mSwViewDisplay.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }
        }
    }
}
