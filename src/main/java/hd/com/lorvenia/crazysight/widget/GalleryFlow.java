/*
 * Extends Gallery so that each child is shifted, pushed back in depth and, depending on isRotate
 * and isAlpha, turned about the Y axis and faded, according to how far its centre lies from the
 * gallery's centre. calculateOffsetOfCenter gives an offset clamped to -1..1, and that offset
 * drives a Camera transform. Up to ICE_CREAM_SANDWICH_MR1 the transform goes through
 * getChildStaticTransformation, which the constructors enable. On later levels, drawChild
 * concatenates the transform matrix onto the canvas. Optional auto-play posts movingRunnable on a
 * Handler every five seconds and advances through Gallery's non-public step method.
 */
package hd.com.lorvenia.crazysight.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

import java.lang.reflect.Method;

public class GalleryFlow extends Gallery{

	private Camera mCamera = new Camera();
	private int mMaxRotationAngle = 15;//半圆的时候时候的旋转角度
	/**
	 * Horizontal shift in pixels at offset ±1; drawChild sets it to 400 in landscape or 180 in
	 * portrait before each child is drawn.
	 */
	private int ZOOM_X = 200;
	private int ZOOM_Z = 180;//Z轴方向的缩放距离
	private boolean isRotate = true;
	private boolean isAlpha = true;
	private boolean isAutoPlay = false;
    private Handler mHandler;
    /**
     * Gap between auto-play moves; the first move waits delayMillis + 3000, which is 8 s.
     */
    private static final int delayMillis = 5000;

	public GalleryFlow(Context context) {
		super(context);
		// Up to ICE_CREAM_SANDWICH_MR1 the transform goes through getChildStaticTransformation,
		// which needs this flag; on later levels drawChild does the transform.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			setStaticTransformationsEnabled(true);
		}
	}
	
	public GalleryFlow(Context context,AttributeSet attrs){
		super(context, attrs);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			setStaticTransformationsEnabled(true);
		}
	}
	public GalleryFlow(Context context,AttributeSet attrs,int defStyle){
		super(context, attrs, defStyle);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			setStaticTransformationsEnabled(true);
		}
	}
	
	public void setAlpha(boolean isAlpha){
		this.isAlpha = isAlpha;
	}
	
	
	public void setAutoPlay(boolean isAutoPlay){
		this.isAutoPlay =  isAutoPlay;
		if(isAutoPlay){
			// Created lazily; onDetachedFromWindow sets it to null, which onAttachedToWindow takes
			// as the sign to restart.
			if(mHandler == null){
				mHandler = new Handler();
			}
			mHandler.postDelayed(movingRunnable, delayMillis + 3000);
		}else{
			if(mHandler != null){
				mHandler.removeCallbacks(movingRunnable);
			}
		}
	}
	
	private Runnable movingRunnable = new Runnable() {

        public void run() {
        	// Reposts itself before doing anything, so the loop keeps running even when there are
        	// too few items to move. It stops through setAutoPlay(false) or when the view leaves its
        	// window, and starts again when the view is back.
        	mHandler.postDelayed(this, delayMillis);
        	// Moves only when there are more than three items. On the last item it jumps to 0
        	// through setSelection; otherwise it steps with moveNext.
        	if(getCount() > 3){
	    		if(getSelectedItemPosition()+1 == getCount()){
	    			setSelection(0);
	    		}else{
	    			moveNext();
	    		}
        	}
        }
    };

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Auto-play that a detach stopped starts again when the view is back in a window.
		if(isAutoPlay && mHandler == null){
			setAutoPlay(true);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The runnable posts itself again and holds this view, so it stops with the window.
		if(mHandler != null){
			mHandler.removeCallbacks(movingRunnable);
			mHandler = null;
		}
		super.onDetachedFromWindow();
	}

    
    @Override
    public void setSelection(int position) {
    	if(getCount() > 0){
    		// Wraps the index, so 7 with 5 items selects 2; with no items nothing is selected.
    		position = position%getCount();
    		super.setSelection(position);
    	}
    }
    
	public void setRotate(boolean isRotate){
		this.isRotate = isRotate;
	}
	
	public boolean isLandscape() {
		Configuration mConfiguration = this.getResources().getConfiguration(); // 获取设置的配置信息
		int ori = mConfiguration.orientation; // 获取屏幕方向
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			return true;
		}
		return false;
	}
	


	/**
	 * @return Gallery 内容区的水平中心
	 */
	private int getCenterOfCoverflow() {
		// For example, width 1000 with padding 20 left and 40 right gives (940 >> 1) + 20 = 490.
		return ((getWidth() - getPaddingLeft() - getPaddingRight()) >> 1)
				+ getPaddingLeft();
	}

	/**
	 * @param view
	 * @return 子view的水平中心
	 */
	private int getCenterOfView(View view) {
		return view.getLeft() + (view.getWidth() >> 1);
	}

	/**
	 * @param view 子view
	 * @return 相对中心的偏移比例，范围 -1 到 1
	 */
	private float calculateOffsetOfCenter(View view) {
		int pCenter = getCenterOfCoverflow();
		int cCenter = getCenterOfView(view);
		// For example, a child centred at 735 with a gallery centre of 490 gives 245 / 490 = 0.5;
		// anything beyond ±1 is clamped.
		float offset = (cCenter - pCenter) / (pCenter * 1.0f);
		
		return Math.max(Math.min(offset, 1.0f), -1.0f);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.Gallery#getChildStaticTransformation(android.view.View,
	 * android.view.animation.Transformation)
	 */
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		// On later levels drawChild applies the transform, so no static one is reported.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			return false;
		} else {
			t.clear();
			t.setTransformationType(Transformation.TYPE_MATRIX);
			
			float offset = calculateOffsetOfCenter(child);

			transformViewRoom(child, t, offset);
		}
		return true;
	}

	private void transformViewRoom(View child, Transformation t, float offset) {
		
		Camera camera = new Camera();
		camera.save();
		final Matrix matrix = t.getMatrix();
		
		int hh = child.getMeasuredHeight()>>1;
		int hw = child.getMeasuredWidth()>>1;
		
		
		// Shifts the child against its offset, pushes it back by |offset| * ZOOM_Z (180, or 144 in
		// portrait) and turns it by up to 15 degrees; with rotation off, the shift is 40 and the
		// depth is 120.
		if(isRotate){
			
			if (isLandscape()){
				camera.translate(-offset * ZOOM_X, 0.0f, (Math.abs(offset)*ZOOM_Z));
			}else
				camera.translate(-offset * ZOOM_X, 0.0f, (Math.abs(offset)*ZOOM_Z*4/5));
			
			camera.rotateY(-offset * mMaxRotationAngle);
			
		}else {
			camera.translate(-offset * 40, 0.0f, (Math.abs(offset)*120));
		}
		camera.getMatrix(matrix);

		// The pre and post translations make the camera work about the child's centre; here the
		// coordinates are the child's own, so half its size is the pivot.
		matrix.preTranslate(-hw, -hh);
		matrix.postTranslate(hw, hh);
		camera.restore();
		
		// Alpha is 1 - offset², for example 0.75 at offset 0.5 and 0 at ±1.
		if(isAlpha)t.setAlpha(1-offset*offset);
		
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean retValue = false;
		ZOOM_X = (isLandscape() ?400:180);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			float offset = calculateOffsetOfCenter(child);
			getTransformationMatrix(child, offset);
			if(isAlpha) child.setAlpha(1-offset*offset);
			// Saving and restoring keeps one child's matrix from applying to the children drawn
			// after it.
			final int saveCount = canvas.save();
			canvas.concat(mMatrix);
			retValue = super.drawChild(canvas, child, drawingTime);
			canvas.restoreToCount(saveCount);
		}else{
			retValue = super.drawChild(canvas, child, drawingTime);
		}
		
		return retValue;
	}

	/**
	 * Reused for every child; getTransformationMatrix refills it just before drawChild
	 * concatenates it.
	 */
	private Matrix mMatrix = new Matrix();

	private void getTransformationMatrix(View child, float offset) {
		final Matrix matrix = mMatrix;
		
		// The pivot includes getLeft() and getTop() because this matrix is applied to the parent
		// canvas, not to the child's own coordinates.
		int dx = child.getLeft() + (child.getMeasuredWidth() >> 1);
		int dy = child.getTop() + (child.getMeasuredHeight()>>1);
		
		final Camera camera = mCamera;
		// mCamera is shared by all children, so save and restore return it to neutral for the next
		// one.
		camera.save();
		if(isRotate){
			if (isLandscape()){
				camera.translate(-offset * ZOOM_X, 0.0f, (Math.abs(offset)*ZOOM_Z));
			}else
				camera.translate(-offset * ZOOM_X, 0.0f, (Math.abs(offset)*ZOOM_Z*4/5));
			
			camera.rotateY(-offset * mMaxRotationAngle);
		}else
			camera.translate(-offset * 40, 0.0f, (Math.abs(offset)*120));
		camera.getMatrix(matrix);
		camera.restore();

		matrix.preTranslate(-dx, -dy);
		matrix.postTranslate(dx, dy);
	}
	

	 public void moveNext() {
		             try {
		                 // Calls Gallery's non-public moveNext by reflection so the move is
		                 // animated like a fling. Android 4.2 and later hold moveDirection(int) in
		                 // its place, called with 1. Any failure is printed and the item is not
		                 // advanced.
		                 Class<Gallery> c=(Class<Gallery>) Class.forName("android.widget.Gallery");
		                 Method[] methods = c.getDeclaredMethods();
		                 for(Method f:methods){
		                     if("moveNext".equals(f.getName())){
		                         f.setAccessible(true);
		                         f.invoke(this);
		                         return;
		                     }
		                 }
		                 Method f = c.getDeclaredMethod("moveDirection", int.class);
		                 f.setAccessible(true);
		                 f.invoke(this, 1);
		             } catch (Exception e) {
		                 e.printStackTrace();
		             }
		 }
}
