/*
 * Draws two rolling series of samples as rounded polylines over a grid of three bands whose y
 * scale steps in powers of two. addSample appends to three capped lists and rescales through
 * updateLabels. onDraw rebuilds both paths from the lists through updatePaths and valueToY, then
 * draws grid lines, labels and the base axis. setLayout must run before the curves appear, because
 * it sets the sizes and the ready flag; labels are written back into the array it receives. onDraw
 * ends with invalidate(), so another draw is scheduled after every frame.
 */
package com.calbelix.mobileiq.app.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.view.View;

import com.calbelix.common.SystemManager;
import com.calbelix.util.CommonUtils2;

import java.util.ArrayList;
import java.util.List;

public class CurveView extends View {
  public static String TAG = "MobileIq::ChartView";

  // 画图所需属性
  public int marginLeft = 80; // 垂直坐标轴位置
  /**
   * setLayout sets this to three grid steps plus 10, which puts labels and the base line at
   * plotHeight or up to 2 px above it.
   */
  public int axisY = 160; // 水平坐标轴位置
  public String[] labels; // 垂直坐标标签
  public int labelWidth = 55;
  public int gridStep = 40; // 两垂直点间距(y轴方向)
  public int plotWidth = 400; // 图形宽度(x轴方向)
  public int plotHeight = 160; // 图形高度(y轴方向)
  /**
   * Used as a sample count. The lists hold at most pointSpacing + 4 entries, while the x gap
   * between points is a fixed 20 px. setLayout sets it to (plotWidth - marginLeft - 20) / 20, so a
   * plot 500 px wide gives 20.
   */
  public int pointSpacing = 20; // x轴方向的点数

  // 数据缓存
  private static final long INTERVAL_MS = 1000; // 采样间隔, 一秒一次
  private long lastSampleTime = 0;
  private long lastCheckTime = 0;
  /**
   * The three lists are trimmed and appended together in addSample, so they stay the same length;
   * index 0 is the oldest sample.
   */
  private List<Long> rxSamples = new ArrayList<Long>();
  private List<Long> txSamples = new ArrayList<Long>();
  private List<Long> timestamps = new ArrayList<Long>();

  // 曲线特征
  private int[] lineColors; // 线条色彩
  /**
   * CornerPathEffect(10) rounds each joint of a polyline with a 10 px radius; there is one effect
   * per curve.
   */
  private PathEffect[] cornerEffects; // 不同位置线条的拐点特征
  private Path upPath, downPath;
  /**
   * Upper bounds of the three vertical bands. updateLabels rewrites indices 1 to 3, and valueToY
   * reads only those.
   */
  public long[] scaleValues; // y轴刻度值表

  // 其它元素
  private Context context = null;
  /**
   * Stays false until setLayout runs; while it is false, onDraw skips only the two curves and
   * still draws the grid.
   */
  private boolean ready; // 所需参数初始化完毕

  /**
   * Seeds both series with one zero sample so that getMaxTraffic always finds index 0. labels is
   * still null here, so updateLabels returns at once.
   */
  public CurveView(Context context) {
    super(context);
    this.context = context;

    cornerEffects = new PathEffect[2];
    lineColors = new int[] { Color.parseColor("#49BCCB"), // rx
        Color.parseColor("#E7605E") // tx
    };
    scaleValues = new long[] { 0, 0x01, 0x02, 0x04 };
    upPath = new Path();
    downPath = new Path();

    cornerEffects[0] = new CornerPathEffect(10);
    cornerEffects[1] = new CornerPathEffect(10);

    ready = false;

    // initial with an empty sample
    addSample(0, 0);
  }

  /**
   * width and height pass through SystemManager.dpToPx. With plotHeight at 160 px, gridStep is 50
   * and axisY is 160. The labels array is kept by reference and updateLabels fills entries 1 to 3,
   * so it needs at least four slots.
   */
  public void setLayout(String[] labels, int width, int height) {
    this.labels = labels;
    plotWidth = SystemManager.getInstance().dpToPx(context, width - 20) - 10;
    plotHeight = SystemManager.getInstance().dpToPx(context, height) - 10;
    pointSpacing = (plotWidth - marginLeft - 20) / 20;
    gridStep = (plotHeight - 10) / 3;
    axisY = gridStep * 3 + 10;
    ready = true;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The paths are rebuilt on every draw, so the time-based offset in updatePaths follows the
    // clock.
    updatePaths();
    Paint paint = new Paint();
    // 绘画折线临时变量
    paint.setStyle(Paint.Style.STROKE);
    paint.setAntiAlias(true);

    if (ready) {
      // 画曲线
      paint.setStrokeWidth(2f);
      paint.setPathEffect(cornerEffects[0]);
      paint.setColor(lineColors[0]);
      canvas.drawPath(upPath, paint);
      paint.setPathEffect(cornerEffects[1]);
      paint.setColor(lineColors[1]);
      canvas.drawPath(downPath, paint);
    }

    // draw the grid
    Paint gridLine = new Paint();
    gridLine.setStyle(Paint.Style.STROKE);
    gridLine.setAntiAlias(true);
    gridLine.setColor(-2763307);

    Paint dataPointCircle = new Paint();
    dataPointCircle.setStyle(Paint.Style.FILL);
    dataPointCircle.setAntiAlias(true);
    dataPointCircle.setStrokeWidth(3f);
    dataPointCircle.setColor(-11883299);

    Paint level = new Paint();
    level.setStyle(Paint.Style.STROKE);
    level.setAntiAlias(true);
    level.setStrokeWidth(2f);
    level.setColor(-11883299);

    // draw level markers
    paint.setTextSize(14);
    paint.setStrokeWidth(1);
    paint.setStyle(Paint.Style.FILL);
    paint.setTextAlign(Paint.Align.RIGHT);
    paint.setColor(Color.parseColor("#828282"));

    //画y轴刻度横线以及粗线
    for (int i = 0; i < 4; i++) {
      if (i > 0) {
        // For i = 1 to 3, lines sit gridStep apart above plotHeight, while labels are placed from
        // axisY. The base line for i = 0 is drawn after the loop.
        canvas.drawLine(marginLeft, (plotHeight - i * gridStep), plotWidth, (plotHeight - i * gridStep) + 1, gridLine);
      }
      // A null or short labels array throws here; the catch lets the grid lines and the base line
      // still be drawn.
      try {
        canvas.drawText(labels[i], marginLeft - 5, (axisY - i * gridStep) + 5, paint);
      } catch (Exception e) {
      }
    }
    canvas.drawLine(marginLeft, axisY, plotWidth, axisY, paint);
    // Schedules the next draw, so updatePaths runs again with the current time on each frame.
    invalidate();
  }

  public void addSample(long rx, long tx) {
    try {
      // 数据缓存
      if (rxSamples.size() > pointSpacing + 3) {
        rxSamples.remove(0);
      }
      rxSamples.add(rx);
      if (txSamples.size() > pointSpacing + 3) {
        txSamples.remove(0);
      }
      txSamples.add(tx);
      if (timestamps.size() > pointSpacing + 3) {
        timestamps.remove(0);
      }
      // Each sample is stamped one interval ahead of now, and updatePaths measures the clock
      // against that stamp.
      timestamps.add(System.currentTimeMillis() + INTERVAL_MS);

      updateLabels();
    } catch (NullPointerException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Get max value from rx and tx list, return the higher one.
   */
  public long getMaxTraffic() {
    // Both lists must be non-empty; the constructor's seed sample and the trim-then-add order in
    // addSample keep that true.
    long max = rxSamples.get(0);
    for (int i = 1; i < rxSamples.size(); i++) {
      if (rxSamples.get(i) > max) {
        max = rxSamples.get(i);
      }
    }

    long max2 = txSamples.get(0);
    for (int i = 1; i < txSamples.size(); i++) {
      if (txSamples.get(i) > max2) {
        max2 = txSamples.get(i);
      }
    }
    return ((max > max2) ? max : max2);
  }

  /**
   * Counts binary digits by repeated halving. For 5, the value goes 2, 1, 0 and the result is 3;
   * for 0, 1 or a negative value the result is 1.
   */
  public int bitLength(Long value) {
    value = value / 2;
    int length = 1;
    while (value > 0) {
      value = value / 2;
      length++;
    }
    return length;
  }

  public void updateLabels() {
    if (labels == null) {
      return;
    }

    try {
      long max = getMaxTraffic();
      int length = bitLength(max);
      // The top of the scale is 2^length, which is always above max, so every stored sample falls
      // in a band. For example, max 5 gives length 3 and bands 2, 4, 8, while max 0 or 1 gives 1,
      // 2, 4.
      if (length < 2) {
        scaleValues[1] = 1;
        scaleValues[2] = 2;
        scaleValues[3] = 4;
      } else {
        scaleValues[1] = power(2, length - 2);
        scaleValues[2] = power(2, length - 1);
        scaleValues[3] = power(2, length);
      }

      // Only labels 1 to 3 are rewritten; label 0 keeps whatever the caller put there.
      labels[1] = CommonUtils2.formatRate(scaleValues[1], false, false);
      labels[2] = CommonUtils2.formatRate(scaleValues[2], false, false);
      labels[3] = CommonUtils2.formatRate(scaleValues[3], false, false);
    } catch (NullPointerException e) {
      e.printStackTrace();
    }
  };

  /**
   * Each data point in list represent one second duration and one point in
   * x-axis, the interval between sample and last one x-axis may not one
   * second, calculate the interval and fill out the x-axis margin using
   * marginCalc.
   */
  public void updatePaths() {
    // marginCalc stays 0 until the lists are nearly full. After that, within one interval of the
    // last sample it lies between -20 and 0. For example, 250 ms after a sample, last is 750 ms
    // ahead, which gives -15 and shifts every point 15 px to the right.
    float marginCalc = 0f;
    if (timestamps.size() >= pointSpacing + 3) {
      long sys = System.currentTimeMillis();
      long last = timestamps.get(timestamps.size() - 1);
      if (sys <= last) {
        marginCalc = (float) (20 * (sys - last) / (INTERVAL_MS * 1.0));
      }
    }

    // reset paths
    upPath.reset();
    if (rxSamples.size() > 0) {
      upPath.moveTo(marginLeft, valueToY(rxSamples.get(0)));
    }
    // Each sample sits 20 px right of the one before it. Once a list is longer than pointSpacing +
    // 3, the oldest sample only sets the path's starting point at marginLeft.
    for (int i = (rxSamples.size() > pointSpacing + 3) ? 1 : 0; i < rxSamples.size(); i++) {
      upPath.lineTo(marginLeft + (i * 20) - marginCalc - 20, valueToY(rxSamples.get(i)));
    }

    downPath.reset();
    if (txSamples.size() > 0) {
      downPath.moveTo(marginLeft, valueToY(txSamples.get(0)));
    }
    for (int i = (txSamples.size() > pointSpacing + 3) ? 1 : 0; i < txSamples.size(); i++) {
      downPath.lineTo(marginLeft + (i * 20) - marginCalc - 20, valueToY(txSamples.get(i)));
    }
  }

  /**
   * Splits the plot into three bands, each gridStep px tall and bounded by scaleValues[1..3], and
   * interpolates inside a band using whole-percent integer math. With bands 2, 4, 8, gridStep 50
   * and plotHeight 160, the value 3 maps to 160 - 50 - 25 = 85.
   */
  public float valueToY(long value) {
    float ret = 0;
    if (value <= scaleValues[1]) {
      ret = (float) ((((value * 100) / (scaleValues[1])) * gridStep) / 100);
      // Holds values in the lowest band at least 5 px up, so a zero sample is drawn at plotHeight
      // - 5.
      ret = (ret < 5) ? 5 : ret;
      ret = plotHeight - ret;
    } else if (value <= scaleValues[2]) {
      ret = plotHeight - gridStep;
      ret = ret - (((((value - scaleValues[1]) * 100) / (scaleValues[2] - scaleValues[1])) * gridStep) / 100);
    } else if (value <= scaleValues[3]) {
      ret = plotHeight - gridStep * 2;
      ret = ret - (((((value - scaleValues[2]) * 100) / (scaleValues[3] - scaleValues[2])) * gridStep) / 100);
    }

    // A value above scaleValues[3] matches no branch and returns 0, the top edge.
    return ret;
  }

  /**
   * Uses repeated multiplication; n of 0 or less returns 1.
   */
  public long power(int base, int n) {
    long ret = 1;
    for (int i = 0; i < n; i++) {
      ret = ret * base;
    }
    return ret;
  }

}
