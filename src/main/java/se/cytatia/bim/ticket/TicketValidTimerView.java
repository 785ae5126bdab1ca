/*
 * Shows a ticket's remaining validity as HH:MM:SS text on the left and, on the right, a grey ring
 * whose pie-shaped fill grows clockwise from twelve o'clock. A caller sets the listener and calls
 * uppdateCountDownTime with the total and remaining milliseconds. It then calls updatePhysics once
 * per second and redraws: each call adds one second's share of 360 degrees to the sweep and takes
 * 1000 ms off the remaining time. When the sweep is full, or time has run out with more than 300
 * degrees swept, the view turns red, strokes a line through the circle and notifies the listener.
 */
package se.cytatia.bim.ticket;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.util.GUIUtils;

public class TicketValidTimerView extends View {

    // Animation related
    private OnBimTimer listener = null;
    private Context context = null;
    private Typeface faceArial = null;
    private Paint paint = null;

    private int textSize = 0;

    private float circleRadius = 0;
    private float circlePaddingRight = 0;
    /**
     * Ring colour; replaced by red, together with a 4dp stroke, once time is up.
     */
    private int circleBorderColor = -3223858;       // or 0xFFCECECE aka. light grey
    /**
     * Fill colour of the growing wedge drawn by drawArc.
     */
    private int circleBorderColorMarked = -3223858;     //0xffcecece
    private float circleStrokeWidth = 0;

    private float textPaddingLeft = 0;
    private int textColor = Color.BLACK;
    private float angle = 0;                  // degrees

    private boolean isCanceled = false;
    private boolean isIniated = false;

    /**
     * Remaining time in ms. It drops by 1000 on each updatePhysics call after initialisation and
     * may go negative, which is what triggers onElapsedAnimationTime.
     */
    long millisUntilFinished = 0;
    long defaultVlaidTime = 0;
    float angelPerSecond = 0;


    public TicketValidTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        paint = new Paint();

        // These defaults suit tablets and denser phones; a phone below density 2.0 gets 30sp text
        // and 5dp paddings. The cast below requires the view's context to be an Activity.
        float textSizeDp = 34;
        float circlePaddingRightDp = 10;
        float textPaddingLeftDp = 10;

        // Textsize if phone
        if (!GUIUtils.isTablet((Activity) context) && context.getResources().getDisplayMetrics().density < 2.0) {
            textSizeDp = 30;
            circlePaddingRightDp = 5;
            textPaddingLeftDp = 5;
        }

        textSize = GUIUtils.getPixels(TypedValue.COMPLEX_UNIT_SP, textSizeDp);

        AssetManager assets = context.getResources().getAssets();
        faceArial = Typeface.createFromAsset(assets, "fonts/arial.ttf");

        circleRadius = GUIUtils.convertDpToPixel(18, context);
        circleStrokeWidth = GUIUtils.convertDpToPixel(3, context);
        circlePaddingRight = GUIUtils.convertDpToPixel(circlePaddingRightDp, context);
        textPaddingLeft = GUIUtils.convertDpToPixel(textPaddingLeftDp, context);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // All three steps share one Paint and later shapes cover earlier ones: the ring first,
        // then the wedge on top of it, then the text. Each draw method therefore resets every
        // Paint attribute it relies on.
        drawBackground(canvas);
        drawArc(canvas);

        drawTime(canvas);
    }

    public void updatePhysics() {
        // At 0.1 degrees per call the sweep reaches 360 after about 3600 calls. The 300-degree
        // guard lets a timer whose time ran out early end without a full sweep. isCanceled makes
        // this branch, and so onElapsedTime, run only once, and listener must be set before the
        // first call.
        if (!isCanceled && (angle >= 360 || ((millisUntilFinished<=0) && angle > 300))) {    // Times up
            circleBorderColor = getResources().getColor(R.color.red_ffc8272f);
            circleStrokeWidth = GUIUtils.convertDpToPixel(4, context);
            isCanceled = true;
            listener.onElapsedTime();
        } else if (millisUntilFinished >= 0) {
            angle += angelPerSecond;
        }
        // Once the remaining time is below the negated configured animation period, this fires on
        // every call, not just once.
        if (millisUntilFinished <= -BimConstants.getInstance().getTimeToAnimateTemplateAfterExpirationMillis()) {
            listener.onElapsedAnimationTime();
        }
        // Until uppdateCountDownTime sets isIniated, the countdown stays where it is.
        if (isIniated){
            millisUntilFinished -= 1000;
        }
    }

    private void drawArc(Canvas canvas) {
        if (!isCanceled) {
            RectF rectf = new RectF();

            // The box is a square of side 2 × radius. Its right edge sits circlePaddingRight in
            // from the view's right and its centre is on the vertical middle, matching the ring
            // drawn in drawBackground.
            float x = getWidth() - circleRadius * 2 - circlePaddingRight;
            float y = getHeight() / 2 - circleRadius;
            float width = getWidth() - circlePaddingRight;
            float height = getHeight() / 2 + circleRadius;

            rectf.set(x, y, width, height);

            paint.setColor(circleBorderColorMarked);

            paint.setStrokeWidth(circleStrokeWidth);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(255);

            // Android measures angles clockwise from three o'clock, so 270 starts at the top;
            // useCenter true with FILL draws a pie wedge of angle degrees.
            canvas.drawArc(rectf, 270, angle, true, paint);
        }
    }

    private void drawBackground(Canvas canvas) {
        // Background: ---------
        paint.setColor(circleBorderColor);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.STROKE);			// Border circle
        paint.setStrokeWidth(circleStrokeWidth);
        paint.setAntiAlias(true);

        canvas.drawCircle(getWidth() - circleRadius - circlePaddingRight, getHeight() / 2, circleRadius, paint);   // Draw circle right position

        // If canceld draw X instead of circle border
        if (isCanceled) {
            // Offsetting by radius/√2 on both axes puts both endpoints on the ring at 45 degrees,
            // so a single diagonal crosses the circle from upper left to lower right.
            canvas.drawLine(
                    (float) (getWidth() - circleRadius - circlePaddingRight - ((circleRadius) / Math.sqrt(2))),
                    (float) ((getHeight() / 2 - (circleRadius) / Math.sqrt(2))),
                    (float) (getWidth() - circleRadius - circlePaddingRight + ((circleRadius) / Math.sqrt(2))),
                    (float) ((getHeight() / 2 + (circleRadius) / Math.sqrt(2))), paint);        // Cancel, draw line
        }
    }

    private void drawTime(Canvas canvas) {

        if (isCanceled) {
            paint.setColor(getResources().getColor(R.color.red_ffc8272f));
        } else {
            paint.setColor(textColor);
        }
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setTypeface(faceArial);
        paint.setAntiAlias(true);

        //Draw text
        int baseLine = 0;
        // This uses integer arithmetic: a 100 px high view with 90 px text gives 50 + 30 = 80.
        baseLine = getHeight() / 2 + textSize / 3;	// y, vertically centred text baseline

        String time_stat = timeStat();

        canvas.drawText(time_stat, textPaddingLeft, baseLine, paint);
    }

    private String timeStat() {
        // Shown before the timer has been set and again after expiry.
        String time_stat = "00:00:00";

        if (!isCanceled & isIniated) {
            // For example, 3 539 000 ms gives 0 h, 58 min and 59 s, shown as 00:58:59.
            long hours = millisUntilFinished / (60 * 60 * 1000);
            long minutes = ((millisUntilFinished % (60 * 60 * 1000)) / (60 * 1000));
            long seconds = (((millisUntilFinished % (60 * 60 * 1000)) % (60 * 1000) / 1000));
            String hours_str = String.valueOf(hours);
            String minutes_str = String.valueOf(minutes);
            String seconds_str = String.valueOf(seconds);
            if (hours < 10) {
                hours_str = "0" + hours_str;
            }
            if (minutes < 10) {
                minutes_str = "0" + minutes_str;
            }
            if (seconds < 10) {
                seconds_str = "0" + seconds_str;
            }
            time_stat = hours_str + ":" + minutes_str + ":" + seconds_str;

        }

        return time_stat;
    }

    public long getCurentTimerValue() {
        return millisUntilFinished;
    }

    public void setCalbackListener(OnBimTimer listener) {
        this.listener = listener;
    }

    public void uppdateCountDownTime(long timeTotalInMillis, long countDownInMillis) {
        millisUntilFinished = countDownInMillis;

        // For a total of 3 600 000 and remaining 3 540 000: 3600 s in all, 60 s elapsed, 0.1
        // degrees per second and an angle of 60 × 0.1 + 0.1 = 6.1. The updatePhysics call below
        // then raises the angle to 6.2 and drops the remaining time to 3 539 000.
        float calcSec = timeTotalInMillis / 1000.0f;
        // Whole seconds elapsed
        float currSec = (timeTotalInMillis - countDownInMillis) / 1000;

        float degres = 360;
        angelPerSecond = (degres / (calcSec));
        angle = (currSec * angelPerSecond) + angelPerSecond;
        // Clears an earlier expiry so the countdown runs and renders normally again.
        isCanceled = false;
        isIniated = true;
        updatePhysics();
    }
}
