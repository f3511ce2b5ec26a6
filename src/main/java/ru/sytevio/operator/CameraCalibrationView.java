/*
 * Lets the user draw two segments over a camera frame, an entry arrow and a barrier line, each
 * stored as two points in 0..1 fractions of the view size. Setters parse JSON arrays of two [x, y]
 * pairs into float[2][2], and the getters rebuild them. A touch drag shows a preview for the
 * selected tool, and on release a long enough drag replaces that tool's segment. onMeasure matches
 * the bitmap's aspect ratio and onDraw stretches the bitmap over the whole view, so stored
 * fractions land on the same image spot at any size.
 */
package ru.sytevio.operator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;

public final class CameraCalibrationView extends View {
  public static final int TOOL_ARROW = 1;
  public static final int TOOL_BARRIER = 2;

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Bitmap bitmap;
  private int tool = TOOL_ARROW;
  private float[][] arrow, barrier, preview;
  private boolean drawing;
  private float sx, sy;

  public CameraCalibrationView(Context context) {
    super(context);
    setBackgroundColor(Color.BLACK);
    setLayerType(LAYER_TYPE_SOFTWARE, null);
  }

  public void setBitmap(Bitmap value) { bitmap = value; requestLayout(); invalidate(); }
  /**
   * Switching tools drops any drag in progress, so its preview can never be committed as the other
   * segment.
   */
  public void setTool(int value) { tool = value; preview = null; drawing = false; invalidate(); }
  public int getTool() { return tool; }
  public void setArrow(JSONArray value) { arrow = parse(value); invalidate(); }
  public void setBarrier(JSONArray value) { barrier = parse(value); invalidate(); }
  public JSONArray getArrow() { return json(arrow); }
  public JSONArray getBarrier() { return json(barrier); }
  /**
   * Swapping the endpoints flips the direction, since the arrow head is drawn at the second point.
   */
  public void reverseArrow() { if (arrow != null) { float[] item = arrow[0]; arrow[0] = arrow[1]; arrow[1] = item; invalidate(); } }
  public void clearArrow() { arrow = null; invalidate(); }
  public void clearBarrier() { barrier = null; invalidate(); }

  private static float[][] parse(JSONArray value) {
    // Anything other than exactly two points, or a point that cannot be read as two numbers,
    // clears the segment to null rather than keeping part of it.
    if (value == null || value.length() != 2) return null;
    try {
      float[][] points = new float[2][2];
      for (int i = 0; i < 2; i++) {
        JSONArray point = value.getJSONArray(i);
        points[i][0] = (float) point.getDouble(0);
        points[i][1] = (float) point.getDouble(1);
      }
      return points;
    } catch (Exception ignored) { return null; }
  }

  // On a failing point the points converted so far are returned.
  private static JSONArray json(float[][] value) {
    if (value == null) return null;
    JSONArray result = new JSONArray();
    try {
      for (int i = 0; i < 2; i++) {
        JSONArray point = new JSONArray();
        point.put(value[i][0]); point.put(value[i][1]); result.put(point);
      }
    } catch (Exception ignored) {}
    return result;
  }

  @Override protected void onMeasure(int widthSpec, int heightSpec) {
    int width = MeasureSpec.getSize(widthSpec);
    // A zero width from the spec falls back to 720 px.
    if (width <= 0) width = 720;
    // Height follows the bitmap's aspect ratio with a floor of 180: a 1280x720 frame at width 720
    // gives round(720 * 0.5625) = 405. Without a bitmap the height is 62% of the width.
    int height = bitmap != null && bitmap.getWidth() > 0
        ? Math.max(180, Math.round(width * ((float) bitmap.getHeight() / bitmap.getWidth())))
        : Math.round(width * 0.62f);
    setMeasuredDimension(width, height);
  }

  /**
   * These scale stored fractions to pixels, so every draw uses the current view size.
   */
  private float px(float value) { return value * getWidth(); }
  private float py(float value) { return value * getHeight(); }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (bitmap != null) canvas.drawBitmap(bitmap, null, new RectF(0, 0, getWidth(), getHeight()), paint);
    // Saved segments are drawn first and the preview on top, in the shape of the current tool.
    drawBarrier(canvas, barrier, false);
    drawArrow(canvas, arrow, false);
    if (preview != null) {
      if (tool == TOOL_ARROW) drawArrow(canvas, preview, true);
      else drawBarrier(canvas, preview, true);
    }
  }

  private void baseStroke(int color, boolean draft) {
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
    // Stroke width grows with the view and is at least 5 px; a 1080 px wide view gives 7.2.
    paint.setStrokeWidth(Math.max(5, getWidth() / 150f));
    // Preview strokes keep the tool's color at alpha 180, so they look unfinished next to saved
    // ones.
    paint.setColor(draft ? Color.argb(180, Color.red(color), Color.green(color), Color.blue(color)) : color);
  }

  private void drawBarrier(Canvas canvas, float[][] line, boolean draft) {
    if (line == null) return;
    baseStroke(Color.rgb(88, 166, 255), draft);
    canvas.drawLine(px(line[0][0]), py(line[0][1]), px(line[1][0]), py(line[1][1]), paint);
    paint.setStyle(Paint.Style.FILL); paint.setTextSize(Math.max(25, getWidth() / 25f));
    // The label sits just above and right of the first point, and is kept at y >= 28 so it stays
    // visible near the top edge.
    canvas.drawText("ШЛАГБАУМ", px(line[0][0]) + 8, Math.max(28, py(line[0][1]) - 8), paint);
  }

  private void drawArrow(Canvas canvas, float[][] line, boolean draft) {
    if (line == null) return;
    baseStroke(Color.rgb(57, 211, 83), draft);
    float x1 = px(line[0][0]), y1 = py(line[0][1]), x2 = px(line[1][0]), y2 = py(line[1][1]);
    canvas.drawLine(x1, y1, x2, y2, paint);
    // The head is two lines of length size from the tip, each 30 degrees (PI/6) off the reversed
    // shaft direction, closed into a filled triangle.
    double angle = Math.atan2(y2 - y1, x2 - x1); float size = Math.max(22, getWidth() / 18f);
    Path head = new Path(); head.moveTo(x2, y2);
    head.lineTo(x2 - (float) Math.cos(angle - Math.PI / 6) * size, y2 - (float) Math.sin(angle - Math.PI / 6) * size);
    head.lineTo(x2 - (float) Math.cos(angle + Math.PI / 6) * size, y2 - (float) Math.sin(angle + Math.PI / 6) * size);
    head.close(); paint.setStyle(Paint.Style.FILL); canvas.drawPath(head, paint);
    paint.setTextSize(Math.max(25, getWidth() / 25f)); canvas.drawText("ВЪЕЗД →", x1 + 8, Math.max(28, y1 - 8), paint);
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    // Before layout there is no size to turn positions into fractions, so touches are not handled.
    if (getWidth() <= 0 || getHeight() <= 0) return false;
    // Positions are clamped to 0..1, so a drag that leaves the view stays pinned to its edge.
    float x = Math.max(0, Math.min(1, event.getX() / getWidth()));
    float y = Math.max(0, Math.min(1, event.getY() / getHeight()));
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      // Stops ancestor views from intercepting the gesture while a segment is drawn.
      getParent().requestDisallowInterceptTouchEvent(true); sx = x; sy = y; drawing = true;
      preview = new float[][]{{x, y}, {x, y}}; invalidate(); return true;
    }
    if (event.getAction() == MotionEvent.ACTION_MOVE && drawing) {
      preview[1][0] = x; preview[1][1] = y; invalidate(); return true;
    }
    if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && drawing) {
      // Drags of 0.08 or less, in fraction units, are discarded, so a tap leaves the saved segment
      // unchanged. For example, (0.1, 0.1) to (0.15, 0.15) measures about 0.071.
      if (Math.hypot(x - sx, y - sy) > .08) {
        float[][] result = new float[][]{{sx, sy}, {x, y}};
        if (tool == TOOL_ARROW) arrow = result; else barrier = result;
      }
      drawing = false; preview = null; getParent().requestDisallowInterceptTouchEvent(false); invalidate(); return true;
    }
    // Other events are still consumed, so the gesture stays with this view.
    return true;
  }
}
