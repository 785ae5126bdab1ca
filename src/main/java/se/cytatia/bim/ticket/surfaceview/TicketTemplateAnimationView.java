/*
 * Animates a ticket background on its own thread. Each frame fills the surface with a horizontal
 * two-colour gradient, then draws a rotated grid of faint arrow bitmaps. The grid slides a little
 * each frame along one of eight directions and snaps back after one tile step, so the arrows seem
 * to scroll without end. Surface callbacks drive the thread: creation starts or resumes it,
 * destruction stops and joins it. A size change, like setTemplate, sets initCoord so the next
 * physics step rebuilds grid size, start point and speed. Colours, direction and initCoord are
 * written from the UI thread and read by the drawing thread.
 */
package se.cytatia.bim.ticket.surfaceview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.ticket.AnimationDirection;

public class TicketTemplateAnimationView extends SurfaceView implements SurfaceHolder.Callback {
    private AnimThread _thread;
    private Context context;
    /**
     * When true, the next physics step lays out the grid again for the current view size and
     * direction, then clears the flag.
     */
    boolean initCoord = true;
    private TicketPattern template = null;
    private AnimationDirection animationDirection = AnimationDirection.MOVE_45_DEG;

    /**
     * When both colours are equal the gradient draws one flat colour; setTemplate and
     * removeBackgroundColor replace them.
     */
    private int startColor = -8355712;
    private int endColor = -8355712;

    ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
        @Override
        public Shader resize(int width, int height) {
            Shader shader = new LinearGradient(0, 0, width, 0, new int[]{startColor, endColor}, new float[]{0.3f, 0.7f}, Shader.TileMode.CLAMP);
            return shader;
        }
    };

    public TicketTemplateAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Thread manages drawing
        getHolder().addCallback(this);
        this.context = context;
        // Make TicketTemplateAnimationView focusable so that it can handle events
        setFocusable(true);
    }

    /**
     * This constructor registers no surface callbacks, so a view built this way gets a thread only
     * from an explicit startThread call.
     */
    public TicketTemplateAnimationView(Context context) {
        super(context);
        this.context = context;
    }

    public AnimThread getThread() {
        return _thread;
    }

    // Surface view canvas dependant methods
    // ----------------------------------------------------------

    /**
     * Callback invoked when the surface dimensions change.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A new size changes the number of tiles needed, so the grid is rebuilt on the next
        // physics step.
        initCoord = true;
    }

    /**
     * Callback invoked when the Surface has been created and is ready to be
     * used.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Start the animThread thread when the Surface has been created
        this.startThread();
    }

    /**
     * Callback invoked when the Surface has been destroyed and must no longer
     * be touched.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // we have to tell thread to shut down & wait for it to finish
        boolean retry = true;
        // setRunning(false) lets the loop finish its current frame and exit. join is retried after
        // each interruption, so the thread has ended before this method returns. Clearing _thread
        // makes the next surfaceCreated build a fresh thread.
        if (_thread != null) {
            _thread.setRunning(false);
            while (retry) {
                try {
                    _thread.join();
                    retry = false;
                } catch (InterruptedException e) {
                }
            }
        }
        _thread = null;
    }

    /**
     * Start or resume the animThread
     */
    public void startThread() {
        // An existing thread is only flagged to run again. Either way initCoord is set so the grid
        // is laid out for the current size.
        if (_thread != null) {
            _thread.setRunning(true);
            initCoord = true;
        } else {
            // Create the animThread
            _thread = new AnimThread(getHolder(), context);
            // Start the animThread thread
            _thread.setRunning(true);
            _thread.start();
            initCoord = true;
        }
    }

    public void onResume() {
    }

    public void pauseAnimation(boolean isPaused) {
        // Does nothing before the surface exists or after it has been destroyed.
        if(_thread != null)
            _thread.pauseAnimation(isPaused);
    }

    // Surface view related methods
    // ----------------------------------------------------------
    public void setTemplate(TicketPattern template) {
        // A one-colour template is drawn flat in that colour. A null template falls back to the
        // default colour and the 45 degree direction.
        if (template != null) {
            this.template = template;
            // colors must hold at least one entry, since the first one is always read.
            int[] colors = this.template.getColors();
            this.startColor = colors[0];
            this.endColor = colors.length > 1 ? colors[1] : colors[0];
            initCoord = true;
            animationDirection = template.getAnimationDirection();
        } else {
            removeBackgroundColor();
        }
    }

    public void removeBackgroundColor() {
        // These are the same defaults as the field initialisers.
        animationDirection = AnimationDirection.MOVE_45_DEG;
        this.startColor = -8355712;
        this.endColor = -8355712;
        initCoord = true;
    }

    // Thread
    // =======================================
    class AnimThread extends Thread {
        long beginTime;
        Bitmap bitmapDroid2;
        int framesSkipped;
        int sleepTime;
        Drawable sprite;
        long timeDiff;

        // Written by the UI thread and read by this thread's loop.
        private volatile boolean _run = false;
        private volatile boolean _pause = false;

        public static final int STATE_PLAY = 0;
        public static final int STATE_RUNNING = 1;

        public int mState = STATE_PLAY;

        // Physics
        private final int FRAMES_PER_SECOND = 60;   // frames per second
        /**
         * speed is one tile step divided by this factor, so one pass of the pattern takes 45
         * moving frames.
         */
        private final int ANIMATION_SPEED_FACTOR = 45;
        /**
         * Integer division makes this 1000 / 60 = 16 ms, so the loop actually aims for about 62
         * frames per second.
         */
        private final int SKIP_TICKS = 1000 / FRAMES_PER_SECOND;  // ms per frame
        private Paint paint = new Paint();
        float speed = 6.7f;
        /**
         * Distance moved since the last snap back; it is compared against diagonalX to tell when
         * one tile step is complete.
         */
        private float moveSpeed = 0;    // Dynamic

        float x = 0f;
        float y = 0f;
        float diagonalX = 0;
        float diagonalY = 0;
        int col = 0;
        int row = 0;
        float initx = 0;
        float inity = 0;
        float xdP = 0;
        float ydP = 0;
        private SurfaceHolder _surfaceHolder;

        // Arrow image
        Bitmap arrowBitmap;

        // Resources instance
        Resources mRes;

        public AnimThread(SurfaceHolder surfaceHolder, Context context) {
            _surfaceHolder = surfaceHolder;

            mRes = context.getResources();

            // The arrow bitmap is loaded once per thread and sets both the tile spacing and the
            // speed.
            arrowBitmap = BitmapFactory.decodeResource(mRes, R.drawable.skanetrafiken_ticket_verification_arrow);

        }

        public void setRunning(boolean run) {
            _run = run;
        }

        public void pauseAnimation(boolean isPaused) {
            _pause = isPaused;
        }

        @SuppressLint("WrongCall")
        @Override
        public void run() {
            // Game loop
            long next_game_tick = SystemClock.elapsedRealtime();
            Canvas canvas;
            while (_run) {
                if (!_pause) {
                    canvas = null;

                    try {
                        // lockCanvas can return null while the surface is not ready; onDraw then
                        // skips drawing, but physics still advances.
                        canvas = _surfaceHolder.lockCanvas(null);
                        synchronized (_surfaceHolder) {
                            // Update physics
                            onPhysics();

                            // Draw to screen, not in physics loop
                            onDraw(canvas);

                            next_game_tick += SKIP_TICKS;

                            // The sleep happens inside the try, so each frame is posted only after
                            // the wait.
                            long sleep_time = next_game_tick - SystemClock.elapsedRealtime();
                            // When a frame finishes late, sleep_time is negative and one extra
                            // physics step runs without an extra draw, keeping motion on schedule.
                            // next_game_tick is never reset, so after a long stall these steps
                            // repeat, one per frame, until the schedule is ahead of the clock
                            // again.
                            if (sleep_time >= 0) {
                                try {
                                    Thread.sleep(sleep_time);
                                } catch (InterruptedException e) {
                                }
                            } else {
                                // Running behind, catch up on physics
                                onPhysics();
                            }
                        }
                    } finally {
                        // do this in a finally so that if an exception is thrown
                        // during the above, we don't leave the Surface in an
                        // inconsistent state
                        if (canvas != null) {
                            _surfaceHolder.unlockCanvasAndPost(canvas);
                        }
                    }
                } else {
                    // pause
                    try {
                        // While paused nothing is drawn and next_game_tick stands still, so the
                        // first frames after resuming take the catch-up branch.
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        // Physics
        // ----------------------------------------------------------------
        public void onPhysics() {
            // Each direction is passed through unchanged; any other value leaves the grid where it
            // is.
            switch (animationDirection) {
                case MOVE_0_DEG:
                    onPhysicsAnimationCalc(AnimationDirection.MOVE_0_DEG);
                    break;
                case MOVE_45_DEG:
                    onPhysicsAnimationCalc(AnimationDirection.MOVE_45_DEG);
                    break;
                case MOVE_90_DEG:
                    onPhysicsAnimationCalc(AnimationDirection.MOVE_90_DEG);
                    break;
                case MOVE_135_DEG:
                    onPhysicsAnimationCalc(AnimationDirection.MOVE_135_DEG);
                    break;
                case MOVE_180_DEG:
                    onPhysicsAnimationCalc(AnimationDirection.MOVE_180_DEG);
                    break;
                case MOVE_225_DEG:
                    onPhysicsAnimationCalc(AnimationDirection.MOVE_225_DEG);
                    break;
                case MOVE_270_DEG:
                    onPhysicsAnimationCalc(AnimationDirection.MOVE_270_DEG);
                    break;
                case MOVE_315_DEG:
                    onPhysicsAnimationCalc(AnimationDirection.MOVE_315_DEG);
                    break;
                default:
            }
        }

        // Draw
        // -----------------------------------------------------------------
        public void onDraw(Canvas canvas) {
            if (canvas != null) {
                // Draw image
                drawBackground(canvas);
                switch (animationDirection) {
                    case MOVE_0_DEG:
                        // The grid is rotated by the negated direction angle. Canvas.rotate turns
                        // clockwise for positive degrees, so the rows turn counterclockwise, for
                        // example by 45 degrees for MOVE_45_DEG.
                        onDrawAnimation(canvas, 0);
                        break;
                    case MOVE_45_DEG:
                        onDrawAnimation(canvas, -45);
                        break;
                    case MOVE_90_DEG:
                        onDrawAnimation(canvas, -90);
                        break;
                    case MOVE_135_DEG:
                        onDrawAnimation(canvas, -135);
                        break;
                    case MOVE_180_DEG:
                        onDrawAnimation(canvas, -180);
                        break;
                    case MOVE_225_DEG:
                        onDrawAnimation(canvas, -225);
                        break;
                    case MOVE_270_DEG:
                        onDrawAnimation(canvas, -270);
                        break;
                    case MOVE_315_DEG:
                        onDrawAnimation(canvas, -315);
                        break;
                    default:
                }

            }
        }

        public void onPhysicsAnimationCalc(AnimationDirection direction) {
            if (initCoord) {
                // Size of canvas
                col = (getWidth() * 2 / arrowBitmap.getWidth()) + 4;
                row = (getHeight() * 2 / arrowBitmap.getHeight()) + 4;

                // Diagonal step for a 45 degree move
                diagonalX = (float) (arrowBitmap.getWidth() * Math.sin(0.785398163));
                diagonalY = (float) (arrowBitmap.getHeight() * Math.cos(0.785398163));

                speed = diagonalX / ANIMATION_SPEED_FACTOR;

                paint.setAntiAlias(true);
                // Alpha 50 of 255 draws the arrows faintly over the gradient.
                paint.setAlpha(50);

                switch (direction) {
                    // The axis directions reset the step to the full bitmap size, so one period is
                    // a whole tile, and speed is recomputed from it.
                    case MOVE_0_DEG:
                        initx = arrowBitmap.getWidth() * 1.5f;
                        inity = arrowBitmap.getHeight() / 2;
                        x = (-initx);
                        y = (-inity);
                        diagonalX = arrowBitmap.getWidth();
                        diagonalY = arrowBitmap.getHeight();
                        speed = diagonalX / ANIMATION_SPEED_FACTOR;
                        break;
                    case MOVE_45_DEG:
                        // The diagonal cases start the grid outside the view. At 45 degrees it
                        // begins three tiles left and half the grid height down, so the grid,
                        // whose rows rise to the right, spans the view as it moves.
                        initx = arrowBitmap.getWidth() * 3f;
                        inity = ((float) row * arrowBitmap.getHeight()) / 2f;
                        x = (-initx);
                        y = inity;
                        break;
                    case MOVE_90_DEG:
                        initx = arrowBitmap.getHeight() / 3;
                        inity = arrowBitmap.getWidth() * 4;
                        x = (-initx);
                        y = inity;
                        diagonalX = arrowBitmap.getWidth();
                        diagonalY = arrowBitmap.getHeight();
                        speed = diagonalX / ANIMATION_SPEED_FACTOR;
                        break;
                    case MOVE_135_DEG:
                        initx = (float) (row / 2) * arrowBitmap.getHeight();
                        inity = (col / 2) * arrowBitmap.getWidth();
                        x = (initx);
                        y = (inity);
                        break;
                    case MOVE_180_DEG:
                        initx = arrowBitmap.getWidth() * 1.5f;
                        inity = arrowBitmap.getHeight() / 2;
                        x = (initx);
                        y = (-inity);
                        diagonalX = arrowBitmap.getWidth();
                        diagonalY = arrowBitmap.getHeight();
                        speed = diagonalX / ANIMATION_SPEED_FACTOR;
                        break;
                    case MOVE_225_DEG:
                        initx = getWidth() * 2;
                        inity = getHeight();
                        x = (initx);
                        y = (-inity);
                        break;
                    case MOVE_270_DEG:
                        initx = getWidth() + arrowBitmap.getHeight() / 3;
                        inity = arrowBitmap.getWidth() * 4;
                        x = initx;
                        y = (-inity);
                        diagonalX = arrowBitmap.getWidth();
                        diagonalY = arrowBitmap.getHeight();
                        speed = diagonalX / ANIMATION_SPEED_FACTOR;
                        break;
                    case MOVE_315_DEG:
                        initx = getWidth() / 2;
                        inity = getHeight() * 2;
                        x = (initx);
                        y = (-inity);
                        break;
                    default:
                        break;
                }

                initCoord = false;
            }

            // Animation movement along a straight line
            switch (direction) {
                case MOVE_0_DEG:
                    // Each call adds speed to moveSpeed and moves the origin by speed along the
                    // direction. Once moveSpeed is within 0.01 of diagonalX, the origin returns to
                    // its start plus any overshoot plus two steps, and the count is cleared. With
                    // speed = diagonalX / 45 the gap is about zero after 45 moving calls, so the
                    // 46th call takes this branch.
                    if (diagonalX - moveSpeed < 0.01) {
                        moveSpeed -= diagonalX;
                        x = -initx + moveSpeed + speed * 2;
                        y = -inity;
                        moveSpeed = 0f;
                    } else {
                        moveSpeed += speed;
                        x += speed;
                        y = -inity;
                    }
                    break;
                case MOVE_45_DEG:
                    if (diagonalX - moveSpeed < 0.01) {
                        moveSpeed -= diagonalX;
                        x = -initx + moveSpeed + speed * 2;
                        y = inity - moveSpeed - speed * 2;
                        moveSpeed = 0f;
                    } else {
                        moveSpeed += speed;
                        x += speed;
                        y -= speed;
                    }
                    break;
                case MOVE_90_DEG:
                    // The vertical cases also count against diagonalX, which was set to the bitmap
                    // width, and keep x fixed.
                    if (diagonalX - moveSpeed < 0.01) {
                        moveSpeed -= diagonalX;
                        x = -initx;
                        y = inity - moveSpeed - speed * 2;
                        moveSpeed = 0f;
                    } else {
                        moveSpeed += speed;
                        y -= speed;
                    }
                    break;
                case MOVE_135_DEG:
                    if (diagonalX - moveSpeed < 0.01) {
                        moveSpeed -= diagonalX;
                        x = initx - moveSpeed - speed * 2;
                        y = inity - moveSpeed - speed * 2;
                        moveSpeed = 0f;
                    } else {
                        moveSpeed += speed;
                        x -= speed;
                        y -= speed;
                    }
                    break;
                case MOVE_180_DEG:
                    if (diagonalX - moveSpeed < 0.01) {
                        moveSpeed -= diagonalX;
                        x = initx - moveSpeed - speed * 2;
                        y = -inity;
                        moveSpeed = 0f;
                    } else {
                        moveSpeed += speed;
                        x -= speed;
                        y = -inity;
                    }
                    break;
                case MOVE_225_DEG:
                    if (diagonalX - moveSpeed < 0.01) {
                        moveSpeed -= diagonalX;
                        x = initx - moveSpeed - speed * 2;
                        y = -inity + moveSpeed + speed * 2;
                        moveSpeed = 0f;
                    } else {
                        moveSpeed += speed;
                        x -= speed;
                        y += speed;
                    }
                    break;
                case MOVE_270_DEG:
                    if (diagonalX - moveSpeed < 0.01) {
                        moveSpeed -= diagonalX;
                        x = initx;
                        y = -inity + moveSpeed + speed * 2;
                        moveSpeed = 0f;
                    } else {
                        moveSpeed += speed;
                        y += speed;
                    }
                    break;
                case MOVE_315_DEG:
                    if (diagonalX - moveSpeed < 0.01) {
                        moveSpeed -= diagonalX;
                        x = initx + moveSpeed + speed * 2;
                        y = -inity + moveSpeed + speed * 2;
                        moveSpeed = 0f;
                    } else {
                        moveSpeed += speed;
                        x += speed;
                        y += speed;
                    }
                    break;
                default:
                    break;
            }
        }

        public void onDrawAnimation(Canvas canvas, int angle) {

            // Translating before rotating moves the origin to (x, y) and then turns the axes about
            // it. The tiles are laid out in the rotated frame at multiples of the bitmap size, col
            // × row bitmaps per frame.
            canvas.translate(x, y);
            canvas.rotate(angle);

            for (int c = 0; c < col; c++) {
                for (int r = 0; r < row; r++) {

                    float px = (float) c * (float) arrowBitmap.getWidth();
                    float py = (float) r * (float) arrowBitmap.getHeight();

                    canvas.drawBitmap(arrowBitmap, px, py, paint);
                }
            }
        }


        private void drawBackground(Canvas canvas) {
            // A new gradient and Paint each frame pick up colour changes from setTemplate at once.
            // The start colour holds to 30 percent of the width and blends into the end colour by
            // 70 percent; CLAMP extends both ends, and drawPaint fills the whole canvas clip.
            LinearGradient gradient = new LinearGradient(0, 0, getWidth(), 0, new int[]{startColor, endColor}, new float[]{0.3f, 0.7f}, Shader.TileMode.CLAMP);

            Paint gradientPaint = new Paint();
            gradientPaint.setDither(true);
            gradientPaint.setShader(gradient);

            canvas.drawPaint(gradientPaint);
        }
    }
}
