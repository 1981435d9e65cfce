/*
 * Draws a round button: a filled dark disc, and over it a smaller disc at 0.7 of the radius
 * painted with a sweep gradient. Around them sit 81 dots placed every 4.5 degrees on a circle
 * inside the disc, two arcs of them in a lighter color. onSizeChanged derives the radius and
 * center that the draw methods read and rebuilds the gradient around that center. setValue turns a
 * value into a fraction of maxValue and animates animatedFraction toward it, calling invalidate on
 * each frame; resetAnimation animates it back to 0.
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

import com.calbelix.util.DisplayUtil;

public class SpeedButtonView extends View {
	private static final String TAG = SpeedButtonView.class.getSimpleName();
    private Context context;

	/**
	 * The first and last colors are equal, so where SweepGradient wraps from 360 back to 0 degrees
	 * there is no visible seam.
	 */
	private int[] gradientColors = {0xFF208CCD,0xFF1D79C4,0xFF1F84CA,0xFF208CCD};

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
	private Paint bgPaint;
	private Paint tickPaint;
	private float strokeWidth; /** 圆环宽度 */
	private int segmentCount; /** 画布弧线份数*/
	private float startAngle; /** 圆环起点 */
	private float sweepAngle; /** 圆环扫过的角度 */

	private ValueAnimator animator;
    private long animDuration;
	private float animatedFraction;
	private int size; /** 控件大小*/
	private RectF bounds;
	private float labelRatio;

	private float radius; /** 小圆半径 */
	private Point center;
	private float tickStrokeWidth;

	private int tickColor;

	private int bgColor;

	public SpeedButtonView(Context context, AttributeSet attrs) {
	  super(context, attrs);
	  init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
	  this.context = context;
	  size = DisplayUtil.dip2px(context, 150F);
	  bounds = new RectF();
	  center = new Point();

	  initDefaults(context, attrs);
	  initPaints();
	  // Starts from 0 toward the default 50/100 = 0.5 over 1000 ms.
	  setValue(value);
	}

	private void initDefaults(Context context, AttributeSet attrs) {
	  antiAlias = true;
	  maxValue = 100;
	  value = 50;
	  titleSize = 50;
	  titleColor = Color.BLACK;
	  segmentCount = 50;
	  valueText = DisplayUtil.formatNumber(0);
	  unit = "unit";
	  scaleColor = Color.WHITE;
	  scaleSize = 30;
	  strokeWidth = 50;
	  startAngle = 0;
	  sweepAngle = 360;
	  animDuration = 1000;
	  bgColor = 0xFF152558;
	  tickStrokeWidth = 5;
	  tickColor = 0xFF127CB8;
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
	  // FILL makes drawCircle paint a solid disc.
	  progressPaint.setStyle(Paint.Style.FILL);
	  progressPaint.setStrokeWidth(strokeWidth);
	  progressPaint.setStrokeCap(Paint.Cap.BUTT);

	  bgPaint = new Paint();
	  bgPaint.setAntiAlias(antiAlias);
	  bgPaint.setStyle(Paint.Style.FILL);
	  bgPaint.setStrokeWidth(strokeWidth);
	  bgPaint.setStrokeCap(Paint.Cap.BUTT);
	  bgPaint.setColor(bgColor);

	  tickPaint = new Paint();
	  tickPaint.setAntiAlias(antiAlias);
	  tickPaint.setColor(tickColor);
	  tickPaint.setStrokeWidth(tickStrokeWidth);
	}

	private void updateShader() {
	  // Centered on center; a call before layout uses (0,0) until onSizeChanged rebuilds it.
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

	  // Same layout math as the dial: a stroke width is kept clear on each side, so 400x400 gives
	  // radius 150 at (200,200) and bounds 25..375.
	  int contentWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - (int) strokeWidth * 2;
	  int contentHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - (int) strokeWidth * 2;

	  radius = Math.min(contentWidth, contentHeight) / 2;
	  center.x = getMeasuredWidth() / 2;
	  center.y = getMeasuredHeight() / 2;

	  bounds.left = center.x - radius - strokeWidth/2;
	  bounds.top = center.y - radius - strokeWidth/2;
	  bounds.right = center.x + radius + strokeWidth/2;
	  bounds.bottom = center.y + radius + strokeWidth/2;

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
	  bounds.toString());
	}

	private float getHalfTextHeight(Paint paint) {
	  return DisplayUtil.getTextHeight(paint) / 2F;
	}

	@Override
	protected void onDraw(Canvas canvas) {
	  super.onDraw(canvas);
	  drawProgressRing(canvas);
	  drawTicks(canvas);
	}

	private void drawProgressRing(Canvas canvas) {
	  float angle = sweepAngle;
	  float fraction = animatedFraction;
	  canvas.save();
	  canvas.rotate(startAngle, center.x, center.y);
	  canvas.drawCircle(center.x, center.y, radius, bgPaint);
	  // The gradient disc is 70% of the radius, e.g. 105 px for radius 150, and sits over the
	  // background disc drawn first.
	  canvas.drawCircle(center.x, center.y, (float) (radius * 0.7), progressPaint);
	  canvas.restore();
	}

	private void drawTicks(Canvas canvas) {
	  canvas.save();
	  // i runs 0..80, which is 81 dots; 81 × 4.5 = 364.5 degrees, so the last dot at 360 lands on
	  // the first.
	  for(int i = 0; i <= 80; i++) {
		// Indices 21..39 and 61..79 get the light color: clockwise from 3 o'clock that is
		// 94.5..175.5 degrees (bottom to left) and 274.5..355.5 degrees (top to right).
		if(i > 20 && i < 40) {
			tickPaint.setColor(0xFF69E5FD);
		} else if(i > 60 && i < 80) {
			tickPaint.setColor(0xFF69E5FD);
		}
		else {
			// Every other index is reset here, because the paint is shared and would otherwise
			// keep the last color.
			tickPaint.setColor(tickColor);
		}
		// Draws a dot of radius 2, 40 px inside radius on the rotated x axis; the rotation
		// accumulates per dot, and restore undoes the 364.5-degree total.
		canvas.drawCircle(center.x + radius - 40, center.y, 2, tickPaint);
		canvas.rotate(4.5f, center.x, center.y);
	  }
	  canvas.restore();
	}

	private void drawLabels(Canvas canvas) {
	  // Places nine labels 40 px inside radius at 150 + 0..240 degrees, 30 apart, converting
	  // degrees to radians for cos and sin.
	  double distance = radius - 40;
	  CharSequence[] texts = new CharSequence[]
	  {
			"0", "20", "50", "100", "200", "300", "500", "1000", "2000"
	  };

	  Integer[] angles = new Integer[] {
			  0, 30, 60, 90, 120, 150, 180, 210 ,240
	  };

	  for(int i=0; i<=8; i++) {
	  	float newAngle = angles[i] + 150;
		float centerX = (float)(center.x + distance * Math.cos((newAngle * Math.PI) / 180));
		float centerY = (float)(center.y + distance * Math.sin((newAngle * Math.PI) / 180));
		canvas.drawText(texts[i].toString(), centerX, centerY, scalePaint);
	  }
	}

	public float getMaxValue() {
	  return maxValue;
	}

	public void setMaxValue(float maxValue) {
	  this.maxValue = maxValue;
	}

	public void setValue(float value) {
	  // Only the upper bound is clamped; maxValue is the divisor, so it must be nonzero.
	  if(value > maxValue) {
	    value = maxValue;
	  }
	  animateValue(animatedFraction, value / maxValue, animDuration);
	}

	private void animateValue(float start, float end, long duration) {
	  // Cancelling keeps two animators from writing animatedFraction at once; the new one starts
	  // at the last fraction shown.
	  if (animator != null && animator.isRunning()) {
	    animator.cancel();
	  }
	  animator = ValueAnimator.ofFloat(start, end);
	  animator.setDuration(duration);
	  animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
		  animatedFraction = (float)animation.getAnimatedValue();
		  value = animatedFraction * maxValue;
		  invalidate();
		}
	  });
	  animator.start();
	}

	public int[] getGradientColors() {
	  return gradientColors;
	}

	public void setGradientColors(int[] colors) {
	  this.gradientColors = colors;
	  updateShader();
	}

	public void resetAnimation() {
	  final int duration = 1000;
	  // Runs back to zero over 1000 ms from the current fraction.
	  animateValue(animatedFraction, 0, duration);
	}
}
