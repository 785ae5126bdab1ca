/*
 * Draws a bitmap stretched into the largest square centred in the view and, when disabled, a red
 * diagonal line across the whole view. onMeasure squares the view to its smaller measured side,
 * onSizeChanged recomputes the square destination, and setImageBitmap sets the source rectangle to
 * the whole bitmap and asks for a redraw.
 */
package se.cytatia.bim.ticket;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class AztecImageView extends View {

  private static final String TAG = "AztecImageView";
  private static final boolean DEBUG = false;
  /**
   * The stroke width in dp, turned into pixels once by setDisabled; for example, density 1.5 gives
   * 7.5, which rounds to 8 px.
   */
  private static final int DISABLED_STROKE_DP_SIZE = 5;

  /**
   * This is only true after setDisabled has run, and that call also creates mDisabledPaint, so
   * onDraw never draws the line with a null paint.
   */
  private boolean mDisabled;
  private Paint mDisabledPaint;

  private Bitmap mSrcBitmap;
  private Rect mSrcRect;
  private Rect mDstRect = new Rect();
  private Paint mBitmapPaint = new Paint();

  public AztecImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mBitmapPaint.setAntiAlias(false);
  }

  public void setDisabled(boolean disabled) {
    this.mDisabled = disabled;

    if (mDisabledPaint == null) {
      mDisabledPaint = new Paint();
      mDisabledPaint.setAntiAlias(true);
      float scale = getResources().getDisplayMetrics().density;
      mDisabledPaint.setStrokeWidth(Math.round(scale * DISABLED_STROKE_DP_SIZE));
      mDisabledPaint.setColor(Color.RED);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (mSrcBitmap != null) {
      // The whole bitmap is scaled into mDstRect; mSrcRect is set together with mSrcBitmap, so it
      // is present whenever this runs.
      canvas.drawBitmap(mSrcBitmap, mSrcRect, mDstRect, mBitmapPaint);
    }

    if (mDisabled) {
      // The line runs from the bottom-left corner to the top-right corner of the canvas.
      canvas.drawLine(0F, canvas.getHeight(), canvas.getWidth(), 0F, mDisabledPaint);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // mDstRect is only set here and follows the size alone, so a bitmap set after layout is drawn
    // into it too.
    // Example: w=300, h=200 gives side 200, margins 50 and 0, and destination (50,0,250,200).
    int smallestSide = Math.min(w, h);
    int marginX = (w - smallestSide) / 2;
    int marginY = (h - smallestSide) / 2;
    mDstRect.set(0, 0, smallestSide, smallestSide);
    mDstRect.offset(marginX, marginY);
  }

  public void setImageBitmap(Bitmap bitmap) {
    mSrcBitmap = bitmap;
    // For a null bitmap the old source rectangle stays, but onDraw skips the bitmap, so it is not
    // used.
    if (mSrcBitmap != null) {
      mSrcRect = new Rect(0, 0, mSrcBitmap.getWidth(), mSrcBitmap.getHeight());
    }
    invalidate();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int smallestDimension =
        Math.min(this.getMeasuredWidth(), this.getMeasuredHeight());
    // The view ends up square at the smaller side, so 300x200 becomes 200x200; onSizeChanged then
    // has margins only if the parent lays the view out larger than this.
    setMeasuredDimension(smallestDimension, smallestDimension);
  }

}
