/*
 * Draws a preview of brush size: a thin white ring filling the view's shorter side, with a filled
 * circle inside whose radius grows with the stored stroke width and is drawn in the stored color.
 * Both setters store a value and request a redraw, and onDraw reads them each time.
 */
package com.xinlan.imageeditlibrary.editimage.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

/**
 * 显示画笔的粗细
 */
public class PaintWidthView extends View{
	
	private static final float RING_STROKE_WIDTH = 2.0f;//ring的线宽
	
	private Paint mCirclePaint;//绘制圆的画笔
	private Paint mRingPaint;//绘制ring的画笔
	
	/**
	 * 画笔的粗细
	 */
	private float mStokeWidth = 10.0f;
	/**
	 * 画笔的颜色
	 */
	private int mStrokeColor = Color.WHITE;
	
	private float mRadius;//绘制的半径
	
	public PaintWidthView(Context context) {
		super(context);
		initView(context);
	}

	public PaintWidthView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public PaintWidthView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	@TargetApi(21)
	public PaintWidthView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initView(context);
	}

	protected void initView(Context context){
		mCirclePaint = new Paint();
		mCirclePaint.setAntiAlias(true);
		mCirclePaint.setColor(mStrokeColor);
		
		mRingPaint = new Paint();
		mRingPaint.setAntiAlias(true);
		mRingPaint.setColor(Color.WHITE);
		mRingPaint.setStyle(Style.STROKE);
		mRingPaint.setStrokeWidth(RING_STROKE_WIDTH);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The integer shift rounds odd sizes down, so a width of 101 gives a centre x of 50.
		float cx = getWidth()>>1;
		float cy = getHeight()>>1;
		
		// The ring is inset by its own stroke width so that the stroke stays inside the view
		// bounds.
		float ringR = Math.min(getWidth(), getHeight())/2.f-RING_STROKE_WIDTH;
		
		float maxR = ringR-RING_STROKE_WIDTH;
		// 15% of the space inside the ring is kept as the smallest radius; for a 100x100 view,
		// ringR=48, maxR=46 and delta=6.9.
		final float delta = maxR*0.15f;
		
		maxR = maxR-delta;
		
		//缩放比例
		float scale = mStokeWidth/100.f;
		// Widths are mapped onto 0.1–1, so 10 gives a radius of 6.9+0.1*39.1=10.81 and 100 or more
		// fills 46.
		scale = Math.max(0.1f, Math.min(1, scale));
		
		maxR = delta+scale*maxR;
		
		this.mRadius = maxR;
		
		canvas.drawCircle(cx, cy, ringR, mRingPaint);
		
		// The color is applied here because the setter only stores the value.
		mCirclePaint.setColor(mStrokeColor);
		canvas.drawCircle(cx, cy, maxR, mCirclePaint);
	}
	
    /**
     * 设置画笔的宽度
	 * @param stokeWidth the mStokeWidth to set
	 */
	public void setPaintStrokeWidth(float stokeWidth) {
		this.mStokeWidth = stokeWidth;
		this.invalidate();
	}
	
	/**
     *设置画笔的颜色
	 * @param strokeColor the mStrokeColor to set
	 */
	public void setPaintStrokeColor(int strokeColor) {
		this.mStrokeColor = strokeColor;
		this.invalidate();
	}
	
	/**
	 * 获得画笔的宽度
	 * @return the mStokeWidth
	 */
	public float getStokenWidth() {
		return this.mStokeWidth;
	}
	
	/**
	 * 获得当前画笔的颜色
	 * @return the mStrokeColor
	 */
	public int getStokenColor() {
		return this.mStrokeColor;
	}
}
