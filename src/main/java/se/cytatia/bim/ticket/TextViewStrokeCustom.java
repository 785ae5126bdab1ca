/*
 * Draws a ticket id as right-aligned white 15 sp text in the font from fonts/ocrb.ttf, anchored
 * near the view's bottom-right corner. Every onDraw call reconfigures both paints from scratch. On
 * non-tablet screens with density above 1.5, a translucent black outline is drawn under the text
 * first. The context given to a constructor must be an Activity, because onDraw casts it for the
 * tablet check.
 */
package se.cytatia.bim.ticket;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import se.cytatia.bim.util.GUIUtils;

/**
 * Custom view for drawing stroke around the ticketId
 */
public class TextViewStrokeCustom extends View {

  /**
   * Both paints are created in every constructor and fully reset on each draw, so their settings
   * never carry state between frames.
   */
  Paint strokePaint;
  Paint textPaint;
  private String ticketId = "";
  private final int TEXT_SIZE_IN_SP = 15;
  /**
   * Loaded from the app's assets once per instance, when the field is initialised.
   */
  Typeface face =
      Typeface.createFromAsset(getResources().getAssets(), "fonts/ocrb.ttf");

  /**
   * Replaced on each draw by the value GUIUtils gives for 2 dp.
   */
  private float marginRight = 2;
  private Context context;

  public TextViewStrokeCustom(Context context) {
    super(context);

    strokePaint = new Paint();
    textPaint = new Paint();
    this.context = context;
  }

  public TextViewStrokeCustom(Context context, AttributeSet attrs) {
    super(context, attrs);

    strokePaint = new Paint();
    textPaint = new Paint();
    this.context = context;
  }

  public TextViewStrokeCustom(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    strokePaint = new Paint();
    textPaint = new Paint();
    this.context = context;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Despite their names, these hold the full height and width, so the text is anchored to the
    // bottom and right edges.
    int centerY = getHeight();
    int centerX = getWidth();

    marginRight = GUIUtils.convertDpToPixel(2, context);
    // stroke paint
    strokePaint.setARGB(100, 0, 0, 0);
    strokePaint.setTextAlign(Paint.Align.RIGHT);
    strokePaint.setTextSize(getPixels(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_IN_SP));
    strokePaint.setTypeface(face);
    strokePaint.setStyle(Paint.Style.STROKE);
    // Five raw pixels, not scaled by screen density.
    strokePaint.setStrokeWidth(5);

    // text paint
    textPaint.setARGB(255, 255, 255, 255);
    textPaint.setTextAlign(Paint.Align.RIGHT);
    textPaint.setTextSize(getPixels(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_IN_SP));
    textPaint.setTypeface(face);

    float textHeight = textPaint.getTextSize();
    // For example, a phone with density 2.0 gets outline and text, while one with 1.5 gets only
    // the white text; the outline is drawn first so the white lies on top.
    if (!GUIUtils.isTablet((Activity) context)) {
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      if (metrics.density > 1.5) {
        canvas.drawText(ticketId, centerX - textHeight + marginRight, centerY
            - (textHeight / 2), strokePaint);
      }
    }
    // Right edge at width minus text size plus margin, baseline half a text size above the bottom;
    // width 200, height 60, size 30, margin 2 give x 172 and y 45.
    canvas.drawText(ticketId, centerX - textHeight + marginRight, centerY
        - (textHeight / 2), textPaint);

  }

  /**
   * Method for converting dp -> pixel
   * 
   * @param density
   *          density in DP you wish to transform
   * @param context
   *          context of your view
   * @return density in pixels
   */
  public static float convertDpToPixel(float density, Context context) {
    Resources resources = context.getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    // For example, 2 dp at 320 dpi gives 2 * 2 = 4 px.
    float px = density * (metrics.densityDpi / 160f);
    return px;
  }

  int getPixels(int unit, float size) {
    Resources resources = Resources.getSystem();
    // Uses the system's display metrics rather than this view's resources, and the cast drops any
    // fraction.
    return (int) TypedValue.applyDimension(unit, size, resources.getDisplayMetrics());
  }

  public void setTicketId(String ticketID) {
    // The new id only shows on the next draw.
    this.ticketId = ticketID;
  }
}
