/*
 * Paints a two-colour horizontal gradient background and scrolls a translucent grid of arrow
 * bitmaps across it in one of eight directions. setTemplate posts the pattern to a Handler, which
 * sets the colours, direction and background on the looper of the thread that built the view and
 * then sets templateLoaded. Until then onDraw draws nothing. Each frame, onDraw advances the grid
 * with physicsAnimationCalc, then translates, rotates and tiles the canvas and invalidates again
 * until stopAnimation. The first physics step after a new template sets grid size and start point;
 * later steps shift the grid and snap it back after one tile step, so the motion repeats
 * seamlessly.
 */
package se.cytatia.bim.ticket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;

import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.TicketPattern;

public class TicketTemplateAnimationView extends View {


  protected static final int SET_NEW_TEMPLATE = 257;

  private static final boolean DEBUG = false;
  private final String TAG = TicketTemplateAnimationView.class.getSimpleName();

  /**
   * While true, the next physics step recomputes the grid and start point; constructors, new
   * templates and removeBackgroundColor set it.
   */
  boolean initCoord = true;

  /**
   * The shader factory reads these each time the background is resized, so they must be set before
   * setBackgroundGradientColor.
   */
  private int startColor;
  private int endColor;

  private Resources mRes;

  /**
   * The handler holds the view only weakly, so a queued message for a discarded view is ignored.
   */
  private final MyHandler mHandler = new MyHandler(this);

  private AnimationDirection animationDirection = AnimationDirection.MOVE_45_DEG;
  private boolean isInited = false;

  /**
   * speed is xD divided by this, so the grid moves one loop distance in about 33 frames.
   */
  private final int ANIMATION_SPEED_FACTOR = 33;
  private float x = 0;
  private float y = 0;
  /**
   * Distance the grid travels before snapping back; moveSpeed accumulates progress towards it.
   */
  private float xD = 0;
  private float xWidth = 0;
  private float yHeight = 0;
  private int col = 0;
  private int row = 0;
  private float initx = 0;
  private float inity = 0;

  private Paint paint = new Paint();

  private float speed = 0;
  private float moveSpeed = 0;

  private Bitmap arrowBitmap;

  /**
   * stopped ends the redraw loop; firstFrameSetUp makes sure one physics step runs even while
   * paused or stopped.
   */
  private boolean stopped;
  private boolean templateLoaded;

  private boolean firstFrameSetUp;

  public TicketTemplateAnimationView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initCoord = true;
    mRes = context.getResources();
    init();
  }

  public TicketTemplateAnimationView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initCoord = true;
    mRes = context.getResources();
    init();
  }

  public TicketTemplateAnimationView(Context context) {
    super(context);
    initCoord = true;
    mRes = context.getResources();
    init();
  }

  /**
   * Falls back to a flat grey background moving at 45 degrees, and restarts the grid layout.
   */
  public void removeBackgroundColor() {
    animationDirection = AnimationDirection.MOVE_45_DEG;
    startColor = 0xff808080;
    endColor = 0xff808080;
    initCoord = true;
    setBackgroundGradientColor();
  }

  /**
   * The pattern is applied later on the handler's thread; a null pattern is dropped by the
   * handler, so clearing goes through setNoTemplate.
   */
  public void setTemplate(TicketPattern ticketPattern) {
    Message message = new Message();
    message.what = SET_NEW_TEMPLATE;
    message.obj = ticketPattern;
    mHandler.sendMessage(message);
  }

  private void setNewTemplate(TicketPattern ticketPattern) {
    if (ticketPattern != null) {
      // The colour array needs at least one entry; colors[0] is read unconditionally.
      int[] colors = ticketPattern.getColors();
      // A one-colour pattern is drawn flat in that colour.
      startColor = colors[0];
      endColor = colors.length > 1 ? colors[1] : colors[0];
      initCoord = true;
      this.animationDirection = ticketPattern.getAnimationDirection();
      setBackgroundGradientColor();
    } else {
      removeBackgroundColor();
    }
    // Set for a null pattern as well, so drawing also starts with the grey fallback.
    templateLoaded = true;
  }

  @SuppressLint("NewApi")
  private void setBackgroundGradientColor() {
    PaintDrawable background;
    background = new PaintDrawable();
    background.setShape(new RectShape());
    background.setShaderFactory(shaderFactory);
    // setBackground exists from API 16 on; older releases only have setBackgroundDrawable.
    if (Build.VERSION.SDK_INT >= 16) {
      setBackground(background);
    } else {
      setBackgroundDrawable(background);
    }
  }

  ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
    @Override
    public Shader resize(int width, int height) {
      // startColor is solid up to 30% of the width, blends into endColor by 70%, and is clamped
      // beyond; at width 100 the blend spans x 30 to 70.
      Shader shader =
          new LinearGradient(0f, 0f, width, 0f,
              new int[] {startColor, endColor }, new float[] {0.3f, 0.7f },
              Shader.TileMode.CLAMP);
      return shader;
    }
  };

  @Override
  protected void onDraw(Canvas canvas) {
    if (templateLoaded) {
      if (!isInited) {
        init();
        isInited = true;
      }
      // The first frame always gets a physics step; after that the grid moves only when neither
      // stopped nor paused, and since _pause starts true it stays still until
      // pauseAnimation(false).
      if (!firstFrameSetUp || !(stopped || _pause)) {
        onPhysics();
        firstFrameSetUp = true;
      }
      onDrawAnimation(canvas);

      // Redrawing continues while paused, so resuming needs no extra invalidate; only
      // stopAnimation ends the loop.
      if(!stopped) {
        invalidate();
      }
    }
  }

  private void init() {
    isInited = true;
    // physicsAnimationCalc and drawAnimation both need this bitmap for tile sizes and drawing.
    arrowBitmap =
        BitmapFactory.decodeResource(mRes,
            R.drawable.skanetrafiken_ticket_verification_arrow);
  }

  public void onPhysics() {
    // The direction's getValue() is used as the angle in degrees for both the layout maths and the
    // canvas rotation.
    physicsAnimationCalc(animationDirection, animationDirection.getValue());
  }

  public void onDrawAnimation(Canvas canvas) {
    if (canvas != null) {
      drawAnimation(canvas, animationDirection.getValue());
    }
  }

  public void physicsAnimationCalc(AnimationDirection direction, int degree) {
    if (initCoord) {

      // The arrow width times sin(0.785398163), about 0.707; a 60 px arrow gives xD of about 42.4
      // and speed of about 1.29.
      xD = (float) (arrowBitmap.getWidth() * Math.sin(0.785398163));
      speed = xD / ANIMATION_SPEED_FACTOR;
      paint.setAntiAlias(true);
      paint.setAlpha(38);

      // The view's height and width projected by the rotation angle; these size the grid and the
      // 45 degree start point.
      yHeight = (float) (Math.cos(Math.toRadians(degree)) * getHeight());
      xWidth = (float) (Math.sin(Math.toRadians(degree)) * getWidth());

      // Twice the projected width in tiles plus four spare; with xWidth 300 and a 60 px arrow that
      // is 14 columns.
      col = (int) ((Math.abs(xWidth)) * 2) / arrowBitmap.getWidth() + 4;
      row = (int) ((Math.abs(xWidth)) * 2) / arrowBitmap.getHeight() + 4;

      // Directions 0 and 180 size the grid from the view itself, and 0, 90, 180 and 270 loop over
      // a full arrow width instead of the diagonal distance.
      switch (direction) {
      case MOVE_0_DEG:
        col = (getWidth() * 2) / arrowBitmap.getWidth() + 4;
        row = (getHeight() * 2) / arrowBitmap.getHeight() + 4;
        initx = arrowBitmap.getWidth();
        inity = arrowBitmap.getHeight() / 2;
        x = -initx;
        y = -inity;
        xD = arrowBitmap.getWidth();
        speed = xD / ANIMATION_SPEED_FACTOR;
        break;
      case MOVE_45_DEG:
        initx = 3 * arrowBitmap.getWidth();
        inity = yHeight / 2;
        x = -initx;
        y = inity;
        break;
      case MOVE_90_DEG:
        initx = arrowBitmap.getHeight() / 3;
        inity = arrowBitmap.getWidth() * 4;
        x = -initx;
        y = inity;
        xD = arrowBitmap.getWidth();
        speed = xD / ANIMATION_SPEED_FACTOR;
        break;
      case MOVE_135_DEG:
        initx = getWidth() / 1.5f;
        inity = getWidth() + arrowBitmap.getHeight();
        x = initx;
        y = inity;
        break;
      case MOVE_180_DEG:
        col = (getWidth() * 2) / arrowBitmap.getWidth() + 4;
        row = (getHeight() * 2) / arrowBitmap.getHeight() + 4;
        initx = getWidth() + arrowBitmap.getWidth();
        inity = getHeight() + arrowBitmap.getHeight() / 2;
        x = initx;
        y = inity;
        xD = arrowBitmap.getWidth();
        speed = xD / ANIMATION_SPEED_FACTOR;
        break;
      case MOVE_225_DEG:
        initx = getWidth() * 2;
        inity = 0;
        x = initx;
        y = -inity;
        break;
      case MOVE_270_DEG:
        initx = arrowBitmap.getHeight() / 3;
        inity = getHeight() + arrowBitmap.getWidth();
        x = -initx;
        y = inity;
        xD = arrowBitmap.getWidth();
        speed = xD / ANIMATION_SPEED_FACTOR;
        break;
      case MOVE_315_DEG:
        initx = 0;
        inity = getWidth();
        x = initx;
        y = -inity;
        break;
      default:
        break;
      }
      initCoord = false;
    }
    switch (direction) {
    case MOVE_0_DEG:
      // Once moveSpeed reaches xD (within 0.01), the leftover is kept and the grid jumps back to
      // its start plus two steps; with xD 60 and speed 60/33 this happens after about 33 frames.
      if ((xD - moveSpeed) < 0.01) {
        moveSpeed -= xD;
        x = -initx + moveSpeed + (2 * speed);
        y = -inity;
        moveSpeed = 0;
      } else {
        moveSpeed = moveSpeed + speed;
        x = x + speed;
        y = -inity;
      }
      break;
    // Moves right and up by equal amounts each frame.
    case MOVE_45_DEG:
      if ((xD - moveSpeed) < 0.01) {
        moveSpeed -= xD;
        x = -initx + moveSpeed + (2 * speed);
        y = inity - moveSpeed - (2 * speed);
        moveSpeed = 0;
      } else {
        moveSpeed = moveSpeed + speed;
        x = x + speed;
        y = y - speed;
      }
      break;
    case MOVE_90_DEG:
    // 270 moves as 90 does, from its own start below the view.
    case MOVE_270_DEG:
      if ((xD - moveSpeed) < 0.01) {
        moveSpeed -= xD;
        x = -initx;
        y = inity - moveSpeed - (2 * speed);
        moveSpeed = 0;
      } else {
        moveSpeed = moveSpeed + speed;
        y = y - speed;
      }
      break;
    // Moves left and up by equal amounts each frame.
    case MOVE_135_DEG:
      if ((xD - moveSpeed) < 0.01) {
        moveSpeed -= xD;
        x = initx - moveSpeed - (2 * speed);
        y = inity - moveSpeed - (2 * speed);
        moveSpeed = 0;
      } else {
        moveSpeed = moveSpeed + speed;
        x = x - speed;
        y = y - speed;
      }
      break;
    // Moves left only; y stays at its start.
    case MOVE_180_DEG:
      if ((xD - moveSpeed) < 0.01) {
        moveSpeed -= xD;
        x = initx - moveSpeed - (2 * speed);
        y = inity;
        moveSpeed = 0;
      } else {
        moveSpeed = moveSpeed + speed;
        x = x - speed;
        y = inity;
      }
      break;
    // Moves left and down by equal amounts each frame.
    case MOVE_225_DEG:
      if ((xD - moveSpeed) < 0.01) {
        moveSpeed -= xD;
        x = initx - moveSpeed - (2 * speed);
        y = -inity + moveSpeed + (2 * speed);
        moveSpeed = 0;
      } else {
        moveSpeed = moveSpeed + speed;
        x = x - speed;
        y = y + speed;
      }
      break;
    // Moves right and down by equal amounts each frame.
    case MOVE_315_DEG:
      if ((xD - moveSpeed) < 0.01) {
        moveSpeed -= xD;
        x = initx + moveSpeed + (2 * speed);
        y = -inity + moveSpeed + (2 * speed);
        moveSpeed = 0;
      } else {
        moveSpeed = moveSpeed + speed;
        x = x + speed;
        y = y + speed;
      }
      break;
    default:
      break;
    }
  }

  public void drawAnimation(Canvas canvas, int degree) {
    // The translation comes before the rotation, so x and y place the grid origin in unrotated
    // view coordinates, and the grid is then turned about that point.
    canvas.translate(x, y);
    canvas.rotate(degree);

    // row by col tiles laid edge to edge from the translated origin.
    for (int j = 0; j < row; j++) {
      for (int i = 0; i < col; i++) {
        canvas.drawBitmap(arrowBitmap, i * arrowBitmap.getWidth(), j
            * arrowBitmap.getHeight(), paint);
      }
    }
  }

  private boolean _pause = true;

  public void pauseAnimation(boolean pause) {
    _pause = pause;
  }

  public void stopAnimation() {
    stopped = true;
  }

  /**
   * Runs on the caller's thread, unlike setTemplate, and still sets templateLoaded.
   */
  public void setNoTemplate() {
    setNewTemplate(null);
  }

  private static class MyHandler extends Handler {
    private final WeakReference<TicketTemplateAnimationView> weakRef;
    
    public MyHandler(TicketTemplateAnimationView view) {
      weakRef = new WeakReference<TicketTemplateAnimationView>(view);
    }
    
    @Override
    public void handleMessage(Message message) {
      TicketTemplateAnimationView ticketPatternAnimationView = weakRef.get();
      // A view that has already been collected leaves the message unhandled.
      if(ticketPatternAnimationView != null) {
        switch (message.what) {
        case SET_NEW_TEMPLATE:
          // Null patterns are skipped here, so setTemplate(null) changes nothing.
          if (message.obj != null) {
            ticketPatternAnimationView.setNewTemplate((TicketPattern) message.obj);
          }
          break;
        default:
          break;
        }        
      }
      super.handleMessage(message);
    }
  }

}
