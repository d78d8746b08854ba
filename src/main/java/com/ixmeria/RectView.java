/*
 * Transparent overlay view that outlines its whole area with a border, whose color and width come
 * from the "red_color" and "rect_border_width" resources. It also strokes a thin white outline
 * around each rectangle handed to setRectData. The paints are created only by the (Context,
 * AttributeSet) constructor, the one used when the view is inflated from a layout.
 */
package com.ixmeria;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import java.util.List;

public class RectView extends View {
  private Paint rectPaint;
  private Paint mainRectPaint;
  private Paint textPaint;
  /**
   * Only the Rect of each pair is drawn; the String is not used here.
   */
  private List<Pair<Rect, String>> data;

  public RectView(Context context) {
    super(context);
  }

  public RectView(Context context, AttributeSet attrs) {
    super(context, attrs);

    rectPaint = new Paint();
    rectPaint.setStyle(Paint.Style.STROKE);
    rectPaint.setColor(Color.WHITE);
    rectPaint.setStrokeWidth(1);
    rectPaint.setColor((Color.WHITE));

    textPaint = new Paint();
    textPaint.setTextSize(60);

    mainRectPaint = new Paint();
    mainRectPaint.setStyle(Paint.Style.STROKE);
    // Resolved by name at runtime; a missing resource gives id 0, and getColor then throws.
    int colorId = context.getResources().getIdentifier("red_color", "color", context.getPackageName());
    mainRectPaint.setColor(context.getResources().getColor(colorId));
    int dimenId = context.getResources().getIdentifier("rect_border_width", "dimen", context.getPackageName());

    mainRectPaint.setStrokeWidth(context.getResources().getDimensionPixelSize(dimenId));
  }

  public RectView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Doesn't invalidate the view, so the new rectangles appear on the next draw.
   */
  public void setRectData(List<Pair<Rect, String>> data) {
    this.data = data;
  }

  @Override
  public void onDraw(Canvas canvas) {
    // MULTIPLY with a fully transparent color turns every pixel transparent, clearing the previous
    // frame.
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
    float canvasWidth = canvas.getWidth();
    float canvasHeight = canvas.getHeight();
    canvas.drawRect(0, 0, canvasWidth, canvasHeight, mainRectPaint);

    if (data != null) {
      for (Pair<Rect, String> rect: data) {
        canvas.drawRect(rect.first, rectPaint);
      }
    }
  }
}
