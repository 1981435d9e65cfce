/*
 * Draws a gauge: a 242-degree ring starting at 150 degrees, plus nine ticks, nine fixed scale
 * labels and a thin indicator arc along the ring's outer edge. The gradient part of the ring grows
 * with an animated fraction of maxValue, and the rest shows the track color. onSizeChanged derives
 * the radius, center and the two arc rectangles and rebuilds the gradient, and onDraw reads them,
 * so drawing depends on that first layout. setValue and setOuterValue each turn a value into a
 * fraction of maxValue and give it to a ValueAnimator, whose updates store the fraction and call
 * invalidate. Both animations write the shared value field, which holds whichever updated last.
 */
package com.calbelix.mobileiq.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.calbelix.mobileiq.R;
import com.calbelix.util.DisplayUtil;

public class DialProgress extends View {
	private static final String TAG = DialProgress.class.getSimpleName();
    private Context context;

	/**
	 * Colors are spread evenly around the sweep gradient built in updateShader; SweepGradient
	 * needs at least two.
	 */
	private int[] gradientColors = {0xFF0B298B,0xFF1C97D0,0xFFFFFFFF};

	/**
	 * 抗锯齿
	 */
	private boolean antiAlias;
	/**
	 * 最大值
	 */
	private float maxValue;
	/**
	 * 当前值
	 */
	private float value;
	private String valueText;
	/**
	 * 标题
	 */
	private Paint titlePaint;
	private float titleSize;
	private int titleColor;
	private float titleY;

	/**
	 * 刻度
	 */
	private Paint scalePaint;
	private float scaleSize;
	private int scaleColor;
	private float scaleY;
	private CharSequence unit;

	/**
	 * 进度条
	 */
	private Paint progressPaint;
	private Paint trackPaint;
    private Paint tickPaint;
	private float strokeWidth; /** 圆环宽度 */
	private int segmentCount; /** 画布弧线份数*/
	private float startAngle; /** 圆环起点 */
	private float sweepAngle; /** 圆环扫过的角度 */
	private int trackColor;
	private int trackColor2;
	private int tickColor;

	/**
	 * 指针弧线
	 */
	private Paint indicatorPaint;

	private ValueAnimator animator;
	private ValueAnimator progressAnimator;
    private long animDuration;
	private long outerDuration;
	/**
	 * Shares of maxValue that the draw methods multiply by sweepAngle to get angles; only the
	 * upper bound is clamped, so a negative value gives a negative fraction.
	 */
	private float progressFraction;
	private float outerFraction;
	private int size; /** 控件大小*/
	private RectF outerBounds;
	private RectF innerBounds;
	private float labelRatio;

	private float radius; /** 小圆半径 */
	private Point center;
	private float tickStrokeWidth;

	public DialProgress(Context context, AttributeSet attrs) {
	  super(context, attrs);
	  init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
	  this.context = context;
	  // Default size of 150dp, passed to DisplayUtil.measureSize in onMeasure.
	  size = DisplayUtil.dip2px(context, 150F);
	  outerBounds = new RectF();
	  innerBounds = new RectF();
	  center = new Point();

	  initDefaults(context, attrs);
	  initPaints();
	  // Starts the first animation from progressFraction 0 toward the default 50/250 = 0.2, so the
	  // ring fills 48.4 of its 242 degrees over 500 ms.
	  setValue(value);
	}

	private void initDefaults(Context context, AttributeSet attrs) {
	  antiAlias = true;
	  maxValue = 250;
	  value = 50;
	  titleSize = 50;
	  titleColor = Color.BLACK;
	  segmentCount = 50;
	  valueText = DisplayUtil.formatNumber(0);
	  unit = "unit";
	  scaleColor = Color.WHITE;
	  scaleSize = 30;
	  strokeWidth = 50;
	  // Angles are degrees clockwise from 3 o'clock, as Canvas uses them: 150 starts lower left,
	  // and 150 + 242 = 392, i.e. 32, ends lower right.
	  startAngle = 150;
	  sweepAngle = 242;
	  animDuration = 500;
	  outerDuration = 2000;
	  trackColor = getResources().getColor(R.color.speed_bg_dial);
	  trackColor2 = getResources().getColor(R.color.speed_bg_dial2);
	  tickStrokeWidth = 5;
	  tickColor = Color.WHITE;
	  labelRatio = 0.33f;
	}

	private void initPaints(){
	  titlePaint = new Paint();
	  titlePaint.setAntiAlias(antiAlias);
	  titlePaint.setTextSize(titleSize);
	  titlePaint.setColor(titleColor);
	  titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
	  titlePaint.setTextAlign(Paint.Align.CENTER);

	  scalePaint = new Paint();
	  scalePaint.setAntiAlias(antiAlias);
	  scalePaint.setTextSize(scaleSize);
	  scalePaint.setColor(scaleColor);
	  scalePaint.setTextAlign(Paint.Align.CENTER);

	  progressPaint = new Paint();
	  progressPaint.setAntiAlias(antiAlias);
	  progressPaint.setStyle(Paint.Style.STROKE);
	  progressPaint.setStrokeWidth(strokeWidth);
	  progressPaint.setStrokeCap(Paint.Cap.BUTT);

	  indicatorPaint = new Paint();
	  indicatorPaint.setAntiAlias(antiAlias);
	  indicatorPaint.setStyle(Paint.Style.STROKE);
	  indicatorPaint.setStrokeWidth(5);
	  indicatorPaint.setStrokeCap(Paint.Cap.ROUND);
	  indicatorPaint.setColor(getResources().getColor(R.color.listview_pressed));

	  trackPaint = new Paint();
	  trackPaint.setAntiAlias(antiAlias);
	  trackPaint.setStyle(Paint.Style.STROKE);
	  trackPaint.setStrokeWidth(strokeWidth);
	  trackPaint.setStrokeCap(Paint.Cap.BUTT);
	  trackPaint.setColor(trackColor);

	  tickPaint = new Paint();
	  tickPaint.setAntiAlias(antiAlias);
	  tickPaint.setColor(tickColor);
	  tickPaint.setStrokeWidth(tickStrokeWidth);
	}

	private void updateShader() {
	  // Built from the current center; before the first layout that is (0,0), which is why
	  // onSizeChanged calls this again.
	  Shader shader = new SweepGradient(center.x, center.y, gradientColors, null);
	  progressPaint.setShader(shader);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	  setMeasuredDimension(
	  DisplayUtil.measureSize(widthMeasureSpec, size),
	  DisplayUtil.measureSize(heightMeasureSpec, size)
	  );
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	  super.onSizeChanged(w, h, oldw, oldh);
	  Log.d(TAG, "onSizeChanged: w = " + w + "; h = " + h + "; oldw = " + oldw + "; oldh = " + oldh);

	  // Keeps a full stroke width clear on each side so the ring fits. Example: 400x400 with no
	  // padding and strokeWidth 50 gives 300 each, radius 150, center (200,200).
	  int contentWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - (int) strokeWidth * 2;
	  int contentHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - (int) strokeWidth * 2;

	  // Integer division, so an odd minimum loses its half pixel: 301 gives 150.
	  radius = Math.min(contentWidth, contentHeight) / 2;
	  center.x = getMeasuredWidth() / 2;
	  center.y = getMeasuredHeight() / 2;

	  // The arc stroke is centered on this rectangle at radius + strokeWidth/2, so the stroke
	  // covers radius to radius + strokeWidth; in the example the bounds run 25..375.
	  outerBounds.left = center.x - radius - strokeWidth/2;
	  outerBounds.top = center.y - radius - strokeWidth/2;
	  outerBounds.right = center.x + radius + strokeWidth/2;
	  outerBounds.bottom = center.y + radius + strokeWidth/2;

	  // Rectangle at radius + strokeWidth, the ring's outer edge, where drawOuterArc draws the
	  // indicator; in the example 0..400.
	  innerBounds.left = center.x - radius - strokeWidth;
	  innerBounds.top = center.y - radius - strokeWidth;
	  innerBounds.right = center.x + radius + strokeWidth;
	  innerBounds.bottom = center.y + radius + strokeWidth;

	  // The title baseline is 100 px plus half the text height below center; the scale baseline is
	  // labelRatio, a third, of the radius below center.
	  titleY = center.y + getHalfTextHeight(titlePaint) + 100;
	  scaleY = center.y + radius * labelRatio + getHalfTextHeight(scalePaint);

	  updateShader();

	  Log.d(TAG, "onMeasure: " +
	  "控件大小 = (" +
	  getMeasuredWidth() +
	  ", " + getMeasuredHeight() + ")" +
	  ";" +
	  "圆心坐标 = " +
	  center.toString() + 		";圆半径 = " +
	  radius + 		";圆的外接矩形 = " +
	  outerBounds.toString());
	}

	private float getHalfTextHeight(Paint paint) {
	  return DisplayUtil.getTextHeight(paint) / 2F;
	}

	@Override
	protected void onDraw(Canvas canvas) {
	  super.onDraw(canvas);
	  // The order sets stacking: the ring is painted first so ticks and labels land on top of it,
	  // and the indicator arc comes last.
	  drawProgressArc(canvas);;
	  drawTicks(canvas);
	  drawLabels(canvas);
	  drawOuterArc(canvas);
	}

	private void drawProgressArc(Canvas canvas) {
	  // Example: fraction 0.2 gives 48.4 degrees of gradient, and the track covers the remaining
	  // 193.6 degrees starting where the gradient ends.
	  float progressAngle = (sweepAngle * progressFraction);
	  canvas.save();
	  // Rotating by startAngle lets both arcs begin at angle 0 in the rotated frame; restore
	  // undoes the rotation for the next step.
	  canvas.rotate(startAngle, center.x, center.y);
	  canvas.drawArc(outerBounds, progressAngle, sweepAngle - progressAngle, false, trackPaint);
	  canvas.drawArc(outerBounds, 0, progressAngle, false, progressPaint);
	  canvas.restore();
	}

	private void drawOuterArc(Canvas canvas) {
	  float outerAngle = sweepAngle * outerFraction;
	  canvas.save();
	  canvas.rotate(startAngle, center.x, center.y);
	  // Starts 2 degrees into the sweep and grows to sweepAngle times outerFraction.
	  canvas.drawArc(innerBounds, 2, outerAngle, false, indicatorPaint);
	  canvas.restore();
	}

	private void drawTicks(Canvas canvas) {
	  float angle = sweepAngle;
	  int count = segmentCount;
	  float distance = 15;
	  float tickLength = 15;
	  canvas.save();
	  // One degree past startAngle; with nine ticks 30 degrees apart they span 240 of the
	  // 242-degree sweep.
	  canvas.rotate(startAngle + 1, center.x, center.y);
	  for(int i=0; i<=8; i++) {
		// Each tick is the same horizontal segment from radius + 15 to radius + 30 right of
		// center. The rotation after each draw accumulates and moves the next tick 30 degrees on,
		// and restore clears the total.
		double startX = (center.x + radius + distance);
		double startY = (center.y);
		double stopX = (center.x + radius + distance + tickLength);
		double stopY = center.y;
		canvas.drawLine((float)startX, (float)startY, (float)stopX, (float)stopY, tickPaint);
		canvas.rotate(30, center.x, center.y);
	  }
	  canvas.restore();
	}

	private void drawLabels(Canvas canvas) {
	  // Labels sit 40 px inside the ring's inner edge.
	  double distance = radius - 40;
	  CharSequence[] texts = new CharSequence[]
	  {
		"0", "20", "50", "100", "200", "300", "500", "1000", "2000"
	  };

	  Integer[] angles = new Integer[] {
		  0, 30, 60, 90, 120, 150, 180, 210 ,240
	  };

	  for(int i=0; i<=8; i++) {
	  	// Same positions as the ticks: 150 plus 0..240 in 30-degree steps, converted to radians
	  	// for cos and sin; for example, "100" lands at 240 degrees, up and left of center.
	  	float newAngle = angles[i] + 150;
		float centerX = (float)(center.x + distance * Math.cos((newAngle * Math.PI) / 180));
		float centerY = (float)(center.y + distance * Math.sin((newAngle * Math.PI) / 180));
		// Align.CENTER centers the text on x; y is the baseline.
		canvas.drawText(texts[i].toString(), centerX, centerY, scalePaint);
	  }
	}

	public float getMaxValue() {
	  return maxValue;
	}

	/**
	 * This is the divisor for the fractions in setValue and setOuterValue, so it must be nonzero;
	 * changing it leaves the stored fractions and any running animation as they are.
	 */
	public void setMaxValue(float maxValue) {
	  this.maxValue = maxValue;
	}

	public void setValue(float value) {
	  // Only values above maxValue are clamped; 300 with a max of 250 becomes 250, fraction 1, the
	  // full 242 degrees.
	  if(value > maxValue) {
	    value = maxValue;
	  }
	  // Starting from the fraction now shown keeps the ring moving from where it is rather than
	  // from 0.
	  animateValue(progressFraction, value / maxValue, animDuration);
	}

	public void setOuterValue(float value) {
		if(value > maxValue) {
			value = maxValue;
		}
		animateOuterValue(outerFraction, value / maxValue, outerDuration);
	}

	private void animateValue(float start, float end, long duration) {
	  // Cancelling stops an older animation from writing progressFraction alongside the new one;
	  // cancel leaves the fraction at its last update.
	  if (progressAnimator != null && progressAnimator.isRunning()) {
	    progressAnimator.cancel();
	  }
	  progressAnimator = ValueAnimator.ofFloat(start, end);
	  progressAnimator.setDuration(duration);
	  progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
		  progressFraction = (float)animation.getAnimatedValue();
		  value = progressFraction * maxValue;
		  invalidate();
		}
	  });
	  progressAnimator.start();
	}

	private void animateOuterValue(float start, float end, long duration) {
		// Each call makes a fresh 2000 ms animator starting from the current outerFraction.
		animator = ValueAnimator.ofFloat(start, end);
		animator.setDuration(duration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				outerFraction = (float)animation.getAnimatedValue();
				value = outerFraction * maxValue;
				invalidate();
			}
		});
		animator.start();
	}

	public int[] getGradientColors() {
	  return gradientColors;
	}

	public void setGradientColors(int[] colors) {
	  // Rebuilds the shader around the stored center.
	  this.gradientColors = colors;
	  updateShader();
	}

	public void resetAnimation() {
	  // Runs the ring back to 0 over 1000 ms from its current position; the indicator arc keeps
	  // its fraction.
	  final int duration = 1000;
	  animateValue(progressFraction, 0, duration);
	}
}
