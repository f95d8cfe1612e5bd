/*
 * Draws the bitmap that native code fills onto the view's canvas, scaled to the view and rotated
 * -90° when a portrait bitmap meets a landscape view. setViewSize and prepareBitmap rebuild the
 * transform under the lock, and onRender clears the canvas, then draws only while the native
 * renderer lock taken through SWViewDisplay is held.
 */
package com.nortetec.play;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public final class SWViewRenderer {

	private SWViewDisplay mView = null;
	private static String TAG = "SWViewRenderer-J";
	private Bitmap mCanvasBitmap = null;
	private int mViewWidth = 0;
	private int mViewHeight = 0;
	private int mBitmapW = 0;
	private int mBitmapH = 0;
	private boolean isClearScreen = false;
	private byte[] lock = new byte[0];
	private Matrix matrix = new Matrix();
	private Paint mPaint = new Paint();
	private	PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
	private	PorterDuffXfermode dstoverMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
	private	PaintFlagsDrawFilter paintFilter = new PaintFlagsDrawFilter(0,
			Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	
	public SWViewRenderer(SWViewDisplay display) {
		mView = display;
		mPaint.setAntiAlias(true);
		matrix.reset();
	}
	/**
	 * Does nothing until both view and bitmap sizes are positive. It builds a new Matrix and swaps
	 * it in whole. Example: view 1080x1920 with bitmap 720x1280 scales 1.5 on both axes; view
	 * 1920x1080 with the same bitmap takes the rotated branch, dividing by the swapped sides:
	 * 1920/1280 = 1.5 and 1080/720 = 1.5.
	 */
	private void setMatrix(){
		synchronized (lock) {
			if (mViewWidth <= 0 || mViewHeight <= 0
					|| mBitmapW <= 0 || mBitmapH <= 0) {
				return;
			}
			float scaleX = (float) mViewWidth / (float) mBitmapW;
			float scaleY = (float) mViewHeight / (float) mBitmapH;
			Matrix matrix  = new Matrix();

			if (mViewWidth > mViewHeight && mBitmapH > mBitmapW) {
				scaleX = (float) mViewWidth / (float) mBitmapH;
				scaleY = (float) mViewHeight / (float) mBitmapW;

				int midX = mBitmapW / 2;
				int midY = mViewHeight / 2;
				matrix.postTranslate(-midX, -midY);
				matrix.postRotate(-90);
				matrix.postTranslate(midY, midX);
			}
			matrix.postScale(scaleX, scaleY);
			this.matrix = matrix;
		}
	}

	void setViewSize(int w, int h){
		mViewWidth = w;
		mViewHeight = h;
		setMatrix();
	}
	int getViewWidth(){
		return mViewWidth;
	}
	int getViewHeight(){
		return mViewHeight;
	}
	
	protected void onRender(Canvas canvas) {
		// CLEAR wipes the canvas to transparent before the frame is drawn.
		mPaint.setXfermode(clearMode);
		canvas.drawPaint(mPaint);
		mPaint.setXfermode(dstoverMode);
		
		canvas.setDrawFilter(paintFilter); 
		if (isClearScreen) {
			canvas.drawColor(Color.BLACK);
			isClearScreen = false;
			return;
		}
		if(mView.lockRenderer() < 0){
			return;
		}
		// Exceptions from drawBitmap are caught, so unlockRenderer below still runs.
		try {
			if (mCanvasBitmap != null) {
				canvas.drawBitmap(mCanvasBitmap, matrix, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mView.unlockRenderer();
	}
	
	void release() {
		if(mCanvasBitmap != null){
			mCanvasBitmap.recycle();
			mCanvasBitmap = null;
		}
	}

	/**
	 * RGB_565 uses 2 bytes per pixel, so a 720x1280 frame takes 1,843,200 bytes. The old bitmap is
	 * recycled and replaced under the lock, and the new one is returned for native code to write
	 * into.
	 */
	Bitmap prepareBitmap(int w, int h) {
		mBitmapW = w;
		mBitmapH = h;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		synchronized (lock) {
			setMatrix();
			releaseBitmap(mCanvasBitmap);
			mCanvasBitmap = bitmap;
		}
		return bitmap;
	}

	void releaseBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			bitmap.recycle();
		}
	}
}
