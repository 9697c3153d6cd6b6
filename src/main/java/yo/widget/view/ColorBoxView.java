/*
 * Paints a rectangle covering the whole view, filled with a settable color and outlined by a 1dp
 * black frame, keeping its bounds in step with the view size.
 */
package yo.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.device.DimensionUtils;

public class ColorBoxView extends View {

   private Paint fillPaint;
   private Paint framePaint;
   private Rect bounds;

   public ColorBoxView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.initPaints();
   }

   private void initPaints() {
      Paint paint = new Paint();
      paint.setStyle(Style.STROKE);
      paint.setColor(Color.BLACK);
      paint.setStrokeWidth(DimensionUtils.dpToPx(this.getContext(), 1));
      this.framePaint = paint;
      paint = new Paint();
      paint.setStyle(Style.FILL);
      // -1 is opaque white, the fill until setColor is called.
      paint.setColor(-1);
      this.fillPaint = paint;
      // An empty rect until onSizeChanged runs, so drawing before the first layout paints nothing.
      this.bounds = new Rect(0, 0, 0, 0);
   }

   @Override
   protected void onDraw(Canvas canvas) {
      canvas.drawRect(this.bounds, this.fillPaint);
      // The frame is drawn after the fill so it sits on top; the stroke is centered on the rect
      // edges, so half of it falls outside the view.
      canvas.drawRect(this.bounds, this.framePaint);
   }

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      this.bounds = new Rect(0, 0, w, h);
   }

   public void setColor(int color) {
      this.fillPaint.setColor(color);
      this.invalidate();
   }

   public void setFrameColor(int color) {
      // Unlike setColor this does not call invalidate, so the new frame color appears on the next
      // redraw.
      this.framePaint.setColor(color);
   }
}
