/*
 * Draws a horizontal speed bar with a moving indicator icon above it, resolution labels, and a row
 * of speed ticks and labels below it. setSpeedProgressSection maps a speed onto seven equal-width
 * sections of the progress range. It then posts animationTask, which raises the progress every 30
 * ms and swaps the indicator icon as progress crosses thresholds. Each setProgress call
 * invalidates the view. onDraw then reshapes the progress layers, sizes the progress layer to the
 * current fraction, and places the indicator over its right edge. onMeasure adds room for the
 * indicator above and bottomMargin below.
 */
package com.calbelix.mobileiq.app.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.calbelix.mobileiq.R;
import com.calbelix.util.Logger;

/**
 * 速度动画
 *
 */
public class SpeedProgressBar extends ProgressBar {
	private static final String TAG = SpeedProgressBar.class.getSimpleName();
	private int offset = 0;// offset>0,指示箭头向右移，int offset<0,指示箭头向左移
	private boolean debug = false;
	
	
	/**
	 * 速度进度条动画播放结束
	 */
	public interface OnAnimationFinishListener{
		void onAnimationFinish(SpeedProgressBar speedProgressBar);
	}
	
	private Drawable indicator;
	//进度条刻度下方默认留出的空间，用于绘制文字和分辨率标识条，可根据需要调整
	private int bottomMargin = 30;

	/** 网速档标签 */
	private String[] sectionLabels = new String[] { "64K", "512K", "1M", "2M","4M", "8M", "10M", "20M" };
	/** 各速度段的跨度 */
	private int [] sectionSpeeds = new int[]{512,512,1024,2048,4096,2048,10240};
	/**速度档分界值*/
	private int [] sectionBounds = new int[]{0,512,512*2,512*4,512*8,512*16,512*20,512*40};

	/**
	 * 速度进度条分段单位，max/7格式
	 */
	private static final int SECTION_UNIT = 2925;
	/**
	 * Seven sections of SECTION_UNIT make 20475, so the top speed stops 5 units short of this max.
	 */
	private static final int MAX_PROGRESS = 512*40;

	private OnAnimationFinishListener finishListener;
	/**保存速度档指示标识*/
	private int[] indicatorDrawableIds = new int[]{R.drawable.speed_car,R.drawable.speed_plane,R.drawable.speed_light};
	private Drawable[] indicatorDrawables = new Drawable[3];
	/**速度档动画目标进度*/
	private int targetProgress = 0;
	/**分辨率、速度刻度的字体画笔*/
	private TextPaint resolutionPaint  = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private TextPaint scalePaint;
	private TextPaint valuePaint;
	/**进度动画按段位递进，完成总共需要50步或30步*/
	private int progressStep;

	/**速度进度条动画*/
	Runnable animationTask = new Runnable(){

		// Each run adds progressStep to the current progress, so the animation continues from
		// wherever the bar already is. If the bar is already at or past targetProgress, the
		// listener fires on the first run and the bar does not move back. The icon is chosen from
		// the progress before the step: car up to 8775, plane up to 13162.5, and the third icon
		// above that. Icons load lazily and are cached in indicatorDrawables. At progress 0 the
		// icon is left unchanged.
		@Override
		public void run() {
			int start = getProgress();
			if(start >= targetProgress){
				if(finishListener != null){
					finishListener.onAnimationFinish(SpeedProgressBar.this);
				}
				return ;
			}
			Drawable indicatorDrawable = null;
			//switch indicator by speed rating
			if(start >0 && start <=SECTION_UNIT*3){
				indicatorDrawable = indicatorDrawables[0];
				if(null == indicatorDrawable){
					indicatorDrawable = getResources().getDrawable(indicatorDrawableIds[0]);
					indicatorDrawables[0] = indicatorDrawable;
				}
			}else
				if(start > SECTION_UNIT*3 && start <= SECTION_UNIT * 4.5){
				indicatorDrawable = indicatorDrawables[1];
				if(null == indicatorDrawable){
					indicatorDrawable = getResources().getDrawable(indicatorDrawableIds[1]);
					indicatorDrawables[1] = indicatorDrawable;
				}
			}else
				if(start > SECTION_UNIT * 4.5){
				indicatorDrawable = indicatorDrawables[2];
				if(null == indicatorDrawable){
					indicatorDrawable = getResources().getDrawable(indicatorDrawableIds[2]);
					indicatorDrawables[2] = indicatorDrawable;
				}
			}
			
			// The last step can pass the target. With target 7209 and step 144, progress goes 7200
			// and then 7344 before the loop stops.
			start += progressStep;
			setProgress(start);
			if(indicatorDrawable != null){
				setIndicatorDrawable(indicatorDrawable);
			}
			postDelayed(animationTask, 30);
		}
	};


	public SpeedProgressBar(Context context) {
		this(context,null);
	}

	public SpeedProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The paints set text sizes in raw pixels. The indicator read from attributes is replaced at
	 * the end by the first speed icon, which is what shows at start.
	 */
	public SpeedProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		resolutionPaint.density = getResources().getDisplayMetrics().density;
		resolutionPaint.setColor(0xffcf381d);
		resolutionPaint.setTextAlign(Paint.Align.CENTER);
		resolutionPaint.setTextSize(18);
		resolutionPaint.setFakeBoldText(false);

		scalePaint = new TextPaint();
		scalePaint.density = getResources().getDisplayMetrics().density;
		scalePaint.setColor(0xffc7c7c7);
		scalePaint.setTextAlign(Paint.Align.CENTER);
		scalePaint.setTextSize(12);
		scalePaint.setStyle(Paint.Style.FILL);
		scalePaint.setStrokeWidth(2);
		scalePaint.setFakeBoldText(true);
		
		valuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		valuePaint.density = getResources().getDisplayMetrics().density;
		valuePaint.setColor(0xff262626);
		valuePaint.setTextAlign(Paint.Align.CENTER);
		valuePaint.setTextSize(15);

		TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.SpeedProgressBar, defStyle, 0);
		if (a != null) {
			indicator = a.getDrawable(R.styleable.SpeedProgressBar_progressIndicator);
			offset = (int)a.getDimension(R.styleable.SpeedProgressBar_offset, 0);
			if(debug)Logger.debug(TAG, "init from attr.xml:" + indicator + " offset:" + offset);
			a.recycle();
		}
		setIndicatorDrawable(getResources().getDrawable(indicatorDrawableIds[0]));
		setProgress(0);
		// The max is set after setProgress(0), so the bar starts empty with a range of 0 to 20480.
		setMax(MAX_PROGRESS);
	}

	/**
	 * The bounds are placed at the origin with the drawable's intrinsic size. getIndicatorWidth,
	 * getIndicatorHeight and the translate in onDraw all rely on these bounds.
	 */
	public void setIndicatorDrawable(Drawable indicator) {
		this.indicator = indicator;

		Rect indicatorRect = new Rect(0, 0,this.indicator.getIntrinsicWidth(),this.indicator.getIntrinsicHeight());
		this.indicator.setBounds(indicatorRect);
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Redraws on every change so the progress layer and indicator position follow the
		// animation.
		invalidate();
	}

	private int getIndicatorHeight() {
		if (indicator == null)
			return 0;
		return indicator.copyBounds().height();
	}

	private int getIndicatorWidth() {
		if (indicator == null)
			return 0;
		return indicator.copyBounds().width();
	}

	/**
	 * Returns 0 when max is not positive, which avoids a division by zero.
	 */
	private float fractionOf(int value) {
		if (getMax() <= 0)
			return 0f;

		return (float) value / (float) getMax();
	}


	/**
	 * Stretches only the layer with id progress. With a layer 600 px wide and progress 10240 of
	 * 20480, its right edge becomes left + 300. Its bottom is raised by bottomMargin to keep the
	 * scale area clear.
	 */
	private void updateLayerProgress() {
		Drawable progressLayerDrawable = getProgressDrawable();
		if (progressLayerDrawable == null)
			return;

		if(progressLayerDrawable instanceof LayerDrawable){
			LayerDrawable layerDrawable = (LayerDrawable)progressLayerDrawable;

			float scale = fractionOf(getProgress());

			Drawable pgrsDrawable = layerDrawable.findDrawableByLayerId(R.id.progress);

			if(debug)Logger.debug(TAG,"scale:" + scale + "  layerRect:" + layerDrawable.getBounds());
			if (pgrsDrawable != null) {

				int layerWidth = layerDrawable.getBounds().right- layerDrawable.getBounds().left;
				Rect pBounds = pgrsDrawable.getBounds();
				if(debug){Logger.debug(TAG,"pBounds:" + pBounds + "  layerWidth:" + layerWidth + "  update:" + layerWidth * scale);}
				pBounds.left = layerDrawable.getBounds().left;
				 // 因为bottomMargin位置是留给绘制时间和分辨率标识条的，所以要在此扣除
				pBounds.bottom = layerDrawable.getBounds().bottom - bottomMargin;
				pBounds.right = pBounds.left + (int) (scale * layerWidth);
				pgrsDrawable.setBounds(pBounds);
			}
		}
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (indicator != null) {
			int width = getMeasuredWidth();
			// The extra indicator height holds the icon above the bar, and bottomMargin holds the
			// ticks and labels below it.
			int height = getMeasuredHeight()+ getIndicatorHeight()+ bottomMargin;//需要把进度条刻度下方预留空间加上
			if(debug)Logger.debug(TAG,"measure,width:" + width + " height:" + getMeasuredHeight()+ " indicator`w:" + getIndicatorWidth()+ " indicator`h:" + getIndicatorHeight());
			setMeasuredDimension(width, height);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		Drawable ldwable = getProgressDrawable();
		
		if (indicator != null) {

			if(ldwable == null){
				//no progress drawable set
			}else
			if(ldwable instanceof LayerDrawable) {
				LayerDrawable layerDrawable = (LayerDrawable) ldwable;
				for (int i = 0; i < layerDrawable.getNumberOfLayers(); i++) {
					if(debug)Logger.debug(TAG,"beforeItemRect:" + layerDrawable.getDrawable(i).getBounds());
					// getBounds returns the drawable's live rectangle, so these assignments change
					// each layer in place. This pushes the bar down below the indicator and up
					// above the scale area.
					layerDrawable.getDrawable(i).getBounds().top = getIndicatorHeight();
					layerDrawable.getDrawable(i).getBounds().bottom= getMeasuredHeight() - bottomMargin;//需要把进度条刻度下方预留空间绘制文字刻度和分辨率标识
					if(debug)Logger.debug(TAG,"adjustItemRect:" + layerDrawable.getDrawable(i).getBounds() + " layer height:"
								+ layerDrawable.getDrawable(i).getBounds().height());
				}
			}else{
				ldwable.getBounds().top = indicator.getIntrinsicHeight();
				ldwable.getBounds().bottom = getMeasuredHeight() - bottomMargin;//需要把进度条刻度下方预留空间绘制文字刻度和分辨率标识
			}
		}

		// The layer bounds must be adjusted before super.onDraw so the bar paints at its resized
		// position.
		updateLayerProgress();
		super.onDraw(canvas);
		//绘制底部的分段标识
		drawResolutionLabels(canvas);
		drawSpeedScale(canvas);
		if (indicator != null) {
			canvas.save();
			
			int dx = 0;//indicator anchor point
			if(ldwable == null){
				//no progress drawable set 
			}else
			if(ldwable instanceof LayerDrawable) {
				LayerDrawable layerDrawable = (LayerDrawable) ldwable;
				Drawable pd = layerDrawable.findDrawableByLayerId(R.id.progress);
				if(pd != null){
					dx = pd.getBounds().right;
				}else{
					dx = ldwable.getBounds().right;
				}
				if(debug)Logger.debug(TAG, "pRect:" + pd.getBounds() + "  dx:" + dx);
			}else{
				dx = ldwable.getBounds().right;
			}
			if(debug)Logger.debug(TAG, "indicator/2:"+getIndicatorWidth()/2+" offset:"+ offset + "  pleft:" + getPaddingLeft());
			// The translate centers the indicator on the progress edge, shifted left by offset and
			// right by the left padding. For example, with dx 300, width 40, offset 0 and padding
			// 10, the icon's left edge is at 290.
			canvas.translate(dx - getIndicatorWidth()/2 - offset + getPaddingLeft(), 0);
			indicator.draw(canvas);
			canvas.restore();
		}
	}
	
	/**绘制分辨率标识*/
	private void drawResolutionLabels(Canvas canvas) {
		int measuredWidth = getMeasuredWidth();
		// On a 700 px view the three labels are centered at 175, 350 and 525. Their baseline sits
		// 10 px above the bottom of the indicator area.
		int s1 = measuredWidth/4;
		int s2 = measuredWidth/4*2;
		int s3 = measuredWidth/4*3;
		
		canvas.drawText("480P",
				s1,
				getIndicatorHeight() - 10, resolutionPaint);
		canvas.drawText("720P",
				s2,
				getIndicatorHeight() - 10, resolutionPaint);
		canvas.drawText("1080P",
				s3,
				getIndicatorHeight() - 10, resolutionPaint);

	}
	/**绘制速度刻度*/
	private void drawSpeedScale(Canvas canvas){
		int measuredWidth = getMeasuredWidth();
		// On a 700 px view, L is 100. Ticks fall at 20, 100 through 600, and 680, giving eight
		// ticks for the eight labels. Each tick starts 2 px below the bar and is 8 px long, and
		// each label's baseline is 2 px above the view bottom.
		final int L = measuredWidth / 7;
		int length = 8;
		int jumpSpan = 2;
		int top = getMeasuredHeight() - bottomMargin + jumpSpan;
		
		canvas.drawLine(20,top, 20,top+length, scalePaint);
		canvas.drawText(sectionLabels[0], 20, getMeasuredHeight() - 2, valuePaint);
		for(int i=1;i<7;i++){
			canvas.drawLine(L*i,top, L*i,top+length, scalePaint);
			canvas.drawText(sectionLabels[i], L*i,getMeasuredHeight() - 2, valuePaint);
		}
		
		canvas.drawLine(measuredWidth-20,top, measuredWidth-20,top+length, scalePaint);
		canvas.drawText(sectionLabels[sectionLabels.length - 1], measuredWidth-20,getMeasuredHeight() - 2, valuePaint);
	}
	
	/**根据带宽速度在速度档中的位置，设置进度动画，每一段均拉伸到系统进度值对应的L值*/
	public void setSpeedProgressSection(int speed){
		int targetSection = -1;
		targetProgress = 0;
		for(int i=0;i<7;i++){
			// The lower bound is exclusive, so a speed of 0 or less matches no section.
			if(sectionBounds[i] < speed && speed <= sectionBounds[i+1]){
				targetSection = i;//限制进度0不应该有动画
				break;
			}
		}
		
		if(targetSection != -1){
			if(sectionBounds[targetSection+1] == speed){
				targetProgress = SECTION_UNIT * (targetSection+1);
			}else{
					double unit = SECTION_UNIT*1.0/sectionSpeeds[targetSection];
					targetProgress = (int) (targetSection * SECTION_UNIT + (speed - sectionBounds[targetSection]) * unit);
			}
			
		}else{
			if(speed <= sectionBounds[0]){
				targetProgress = 0;
			}else  if(speed  >= sectionBounds[sectionBounds.length-1]){
				// Any speed above 20480 pins the target at 7 × 2925 = 20475.
				targetProgress = (sectionBounds.length - 1) * SECTION_UNIT;
			}
		}
		
		// Targets above 5840 reach the goal in about 50 steps. Smaller targets use about 30 steps
		// with a minimum step of 1, so a target of 0 still gets step 1 and finishes on the first
		// run.
		if(targetProgress > 5840){
			progressStep =  (int) (targetProgress * 1.0/50);
		}else{
			progressStep =  Math.max(1, (int) (targetProgress * 1.0/30));
		}
		
		// Removing the pending task first means repeated calls restart a single animation loop
		// instead of stacking several loops.
		getHandler().removeCallbacks(animationTask);
		getHandler().post(animationTask);
	}
	
	/**绑定监听器*/
	public void setmOnAnimationFinishListener(OnAnimationFinishListener onAnimationFinishListener){
		this.finishListener = onAnimationFinishListener;
	}

}
