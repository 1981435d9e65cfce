/*
 * Draws a row of dots whose radii rise and fall as a travelling wave, and redraws itself
 * continuously. When a measure spec is AT_MOST, measurement sizes the view to fit the dots;
 * computeLayout then centres the row and allocates one radius slot per dot. Each onDraw recomputes
 * the radii from the wall clock, draws them and invalidates again. The synchronized methods share
 * one monitor for dotRadii and the layout fields. onDraw iterates over dotRadii.length, not
 * dotsCount, so a new count shows only after onMeasure has rerun computeLayout.
 */
package com.calbelix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DotsProgress extends View {
    private static final String TAG="DotsProgress";

    //colors
    private int colorDots = Color.GRAY;
    private int colorBg = Color.TRANSPARENT;
    //dots' count
    private int dotsCount = 6;
    //dots' radius
    private int dotsMaxRadius = 15;
    /**
     * Radii move between dotsMinRadius and dotsMaxRadius, so their difference is the wave's
     * amplitude.
     */
    private int dotsMinRadius = 5;
    /**
     * Used as the gap between neighbouring dots and also as the margin before the first dot, after
     * the last dot, and above and below the row.
     */
    private int dotsSpacing = 15;
    //the frequency of the wave.
    private double dotsFrequency = 0.8;
    //ratio of time gap between two adjacent dots radius fluctuation and dots frequency.
    private double dotsTimeGap = 0.2;
    //计算后的实际各个圆点的半径
    private int[] dotRadii;
    //布局中实际圆点开始位置
    private int startX;

    public DotsProgress(Context context) {
        // This constructor does not call computeLayout, so dotRadii stays unset until onMeasure
        // runs.
        super(context,null);
    }

    public DotsProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        computeLayout();
    }

    private synchronized void computeLayout() {
        // This is the width left after padding, the dot diameters and count+1 spacings; halving it
        // gives the offset that centres the row. With the defaults, no padding and a measured
        // width of 300: 300 - (6*30 + 7*15) = 15, so startX = 7.
        int availableWidth = getMeasuredWidth() - (getPaddingLeft() + getPaddingRight() + (dotsMaxRadius * 2) * dotsCount + (dotsCount + 1) * dotsSpacing);
        startX = availableWidth / 2;
        // A new zeroed array sized to the current dotsCount; it is filled in on the next draw.
        dotRadii = new int[dotsCount];
        //重绘点
        invalidate();
    }

    private synchronized void updateRadii() {
        long currentTime = System.currentTimeMillis();
        //wave's lambda := v / freq => (T * v / 2) * 2 = (1/freq) * v.
        long waveLambda = (long) (1000.0 / dotsFrequency);
        long waveHalfLambda = waveLambda / 2;
        int waveAmplitude = dotsMaxRadius - dotsMinRadius;

        for (int i = 0; i < dotRadii.length; i++) {
            // Each dot lags the one before it by dotsTimeGap * waveLambda / 2 ms; with the
            // defaults that is 0.2 * 1250 / 2 = 125 ms.
            long shift = (long) (currentTime - i * dotsTimeGap * waveLambda / 2);
            long apIndex = waveHalfLambda - (shift % waveLambda); //巧妙的将原点平移到波的中心，计算结果正好是波心范围
            // wavePct runs from -amplitude to +amplitude, and subtracting its absolute value from
            // dotsMaxRadius gives a triangle wave. With the defaults, shift % 1250 = 937 gives
            // apIndex = -312, wavePct = -4.99 and a radius of (int) 10.01 = 10; shift % 1250 = 625
            // gives 15, and 0 gives 5.
            double wavePct = (waveAmplitude * apIndex * 1.0 / waveHalfLambda);
            dotRadii[i] = (int) (dotsMaxRadius + (wavePct < 0.0 ? wavePct : -wavePct));
        }
    }


    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.drawColor(colorBg);

        Paint paint = new Paint();
        paint.setColor(colorDots);
        // The first dot's centre lies one padding, one spacing and one radius in, plus the
        // centring offset; each following centre moves right by a diameter plus a spacing.
        int startX = getPaddingLeft() + dotsSpacing + dotsMaxRadius + this.startX;
        int startY = getPaddingTop() + dotsSpacing + dotsMaxRadius;

        //每次重绘都更新圆点的半径
        updateRadii();
        //画出圆点
        for (int i = 0; i < dotRadii.length; i++) {
            canvas.drawCircle(startX + (dotsMaxRadius * 2 + dotsSpacing) * i, startY, dotRadii[i], paint);
        }
        //使该重绘函数重新调用
        invalidate();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces the sizes set by super.onMeasure with dot-based ones where the spec is AT_MOST,
        // then recomputes the centring offset and the radius array for the new width.
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
        computeLayout();
    }

    private int measureHeight(int heightMeasureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(heightMeasureSpec);
        // For EXACTLY or UNSPECIFIED, the height already set by super.onMeasure is kept. For
        // AT_MOST it is the padding plus one diameter plus two spacings: 30 + 30 = 60 with the
        // defaults and no padding.
        if (specMode != MeasureSpec.AT_MOST) {
            result = getMeasuredHeight();
        } else {
            result = getPaddingTop() + getPaddingBottom() + (dotsMaxRadius * 2) + (2 * dotsSpacing);
        }
        return result;
    }

    private int measureWidth(int widthMeasureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        if (specMode != MeasureSpec.AT_MOST) {
            result = getMeasuredWidth();
        } else {
            // With the defaults and no padding: 6*30 + 7*15 = 285.
            result = getPaddingLeft() + getPaddingRight() + (dotsMaxRadius * 2) * dotsCount + ((dotsCount + 1) * dotsSpacing);
        }
        return result;
    }



    public int getColorDots() {
        return colorDots;
    }

    public void setColorDots(int colorDots) {
        this.colorDots = colorDots;
    }

    public int getColorBg() {
        return colorBg;
    }

    public void setColorBg(int colorBg) {
        this.colorBg = colorBg;
    }

    public int getDotsCount() {
        return dotsCount;
    }

    public synchronized void setDotsCount(int dotsCount) {
        this.dotsCount = dotsCount;
        // requestLayout leads to onMeasure and then computeLayout, which resizes dotRadii to the
        // new count.
        requestLayout();
    }

    public int getDotsMaxRadius() {
        return dotsMaxRadius;
    }

    public void setDotsMaxRadius(int dotsMaxRadius) {
        this.dotsMaxRadius = dotsMaxRadius;
        //重新计算并自动绘制布局
        requestLayout();
    }

    public int getDotsMinRadius() {
        return dotsMinRadius;
    }

    public void setDotsMinRadius(int dotsMinRadius) {
        // No relayout is requested because updateRadii reads this on every frame.
        this.dotsMinRadius = dotsMinRadius;
    }

    public int getDotsSpacing() {
        return dotsSpacing;
    }

    public void setDotsSpacing(int dotsSpacing) {
        this.dotsSpacing = dotsSpacing;
        requestLayout();
    }

    public double getDotsTimeGap() {
        return dotsTimeGap;
    }

    public void setDotsTimeGap(double dotsTimeGap) {
        // Read by updateRadii on every frame, so it takes effect on the next draw without a
        // relayout.
        this.dotsTimeGap = dotsTimeGap;
    }

    public double getDotsFrequency() {
        return dotsFrequency;
    }

    public void setDotsFrequency(double dotsFrequency) {
        this.dotsFrequency = dotsFrequency;
    }
}
