/*
 * Animates copies of one bitmap. Each copy drifts from a start point to a random nearby spot while
 * growing, then moves to an end point while shrinking back. start builds the particles and queues
 * messages on a Handler that calls back into this view. handleMessage moves every particle one
 * step per message and queues the next step, and onDraw paints each particle's current bounds.
 */
package net.caltano.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class ParticleView extends View implements Handler.Callback {
    private BitmapDrawable drawable;
    private Rect srcRect;
    /**
     * Height divided by width of the image, so a particle's height follows its width and keeps the
     * aspect ratio.
     */
    private float scale;

    private Particle[] particles;
    private Handler animHandler;
    private int frame;
    private AnimListener listener;

    /**
     * Span in pixels of the random scatter around the start point; each axis offset falls between
     * about minus half and plus half of it.
     */
    private int offsetRange;

    public ParticleView(Context context) {
        this(context, null);
    }

    public ParticleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ParticleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Needs a BitmapDrawable. Message 0 drives the frames, and message 1 is a timed finish 8 s
     * after start that fires whatever frame has been reached, dropped when the frames end first.
     * The first frame comes after 200 ms.
     */
    public void start(Drawable image, Point start, Point end, int count, float speed) {
        animHandler = new Handler(this);
        drawable = (BitmapDrawable) image;
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        scale = (float) height / width;
        srcRect = new Rect(0, 0, width, height);
        particles = new Particle[count];
        offsetRange = getResources().getDimensionPixelSize(2131361947);
        for (int i = 0; i < count; i++) {
            particles[i] = new Particle(start, end, width, speed);
        }
        animHandler.removeMessages(0);
        animHandler.sendEmptyMessageDelayed(0, 200);
        animHandler.sendEmptyMessageDelayed(1, 8000);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every message repaints, so the bounds moved by the previous step get drawn.
        invalidate();
        if (msg.what == 1) {
            if (listener != null) {
                listener.onFinish();
            }
            return false;
        }
        // Frames 0 to 19 grow and 20 to 34 shrink, matching Particle's 20 and 15 step counts. With
        // 25 ms gaps and a 200 ms pause after frame 19, frame 0 runs at 200 ms, frame 34 at 1225
        // ms and onFinish at 1250 ms.
        if (frame < 35) {
            for (int i = 0; i < particles.length; i++) {
                Particle particle = particles[i];
                if (frame < 20) {
                    particle.grow();
                } else {
                    particle.shrink();
                }
            }
            // Checked before the increment, so onMidway fires on the first shrink frame.
            if (frame == 20 && listener != null) {
                listener.onMidway();
            }
            frame++;
            if (frame == 20) {
                animHandler.sendEmptyMessageDelayed(0, 200);
            } else {
                animHandler.sendEmptyMessageDelayed(0, 25);
            }
        } else {
            // Cancels the 8 s message so it cannot call onFinish a second time.
            animHandler.removeMessages(1);
            if (listener != null) {
                listener.onFinish();
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (particles == null) return;
        for (int i = 0; i < particles.length; i++) {
            Particle particle = particles[i];
            Rect dest = particle.bounds;
            canvas.drawBitmap(drawable.getBitmap(), srcRect, dest, null);
        }
    }

    public void setOnAnimFinishListener(AnimListener l) {
        this.listener = l;
    }

    private class Particle {
        PointF position;
        PointF stepIn;
        PointF stepOut;
        float growStep;
        float shrinkStep;
        float size;
        Rect bounds = new Rect();
        Point target;

        public Particle(Point start, Point end, int imageWidth, float speed) {
            position = new PointF(start);
            int xOffset = (int) ((Math.random() - 0.5) * offsetRange);
            int yOffset = (int) ((Math.random() - 0.5) * offsetRange);
            target = new Point(start);
            target.offset(xOffset, yOffset);

            // The particle covers start to target over the 20 grow frames and target to end over
            // the 15 shrink frames.
            stepIn = computeStep(start, target, 20);
            stepOut = computeStep(target, end, 15);
            // Integer division halves the width. Example: width 40, speed 1 and random 0.5 give
            // size 20 and base 30, so growStep 1.5 reaches size 50 after 20 frames and shrinkStep
            // 2 returns it to 20 after 15.
            size = imageWidth / 2;
            float base = size * speed * (1 + (float) Math.random());
            growStep = base / 20;
            shrinkStep = base / 15;
            updateBounds();
        }

        private PointF computeStep(Point a, Point b, int time) {
            float x = (float) (b.x - a.x) / time;
            float y = (float) (b.y - a.y) / time;
            return new PointF(x, y);
        }

        private void updateBounds() {
            // The position is the top-left corner, so bounds grow to the right and downward.
            bounds.offsetTo((int) position.x, (int) position.y);
            bounds.right = (int) (bounds.left + size);
            bounds.bottom = (int) (bounds.top + size * scale);
        }

        public void grow() {
            position.offset(stepIn.x, stepIn.y);
            size += growStep;
            updateBounds();
        }

        public void shrink() {
            position.offset(stepOut.x, stepOut.y);
            size -= shrinkStep;
            updateBounds();
        }
    }

    public interface AnimListener {
        void onMidway();

        void onFinish();
    }
}
