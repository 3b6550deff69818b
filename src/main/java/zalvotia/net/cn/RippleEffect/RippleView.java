/*
 * Draws a translucent white circle that grows from the touch point after a click. onTouchEvent
 * records the down point, and performClick starts a ValueAnimator. Each animator update stores the
 * fraction and invalidates, and draw paints the circle while the fraction is above zero. When the
 * animation ends, the fraction is reset and the listener is called.
 */
package zalvotia.net.cn.RippleEffect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A container that plays a short ripple when tapped while enabled and reports the tap through
 * OnRippleCompleteListener once the ripple has ended. A disabled view fires nothing.
 */
public class RippleView extends RelativeLayout {
    /**
     * Ripple length in milliseconds. The listener is called this long after the click.
     */
    private static final int DURATION = 200;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRippleCompleteListener onCompletionListener;
    private ValueAnimator animator;
    /**
     * x and y are set on ACTION_DOWN and read in draw. fraction runs from 0 to 1, and 0 means no
     * circle is drawn.
     */
    private float x, y, fraction;

    public RippleView(Context context) {
        this(context, null);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup that will not draw has its draw() skipped, so the circle would never be
        // painted without this call.
        setWillNotDraw(false);
        // Clickable, so super.onTouchEvent turns a tap into performClick.
        setClickable(true);
        // Alpha 90 of 255 keeps the children visible under the circle.
        paint.setColor(Color.argb(90, 255, 255, 255));
    }

    public void setOnRippleCompleteListener(OnRippleCompleteListener listener) {
        this.onCompletionListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the down point is kept, so the ripple starts where the finger first touched.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            x = event.getX();
            y = event.getY();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // A click while a ripple is still running is refused. The listener then gets one call per
        // finished ripple, not one per tap.
        if (!isEnabled() || (animator != null && animator.isRunning())) {
            return false;
        }
        // Any OnClickListener fires here, at once; onComplete follows only after the ripple ends.
        super.performClick();
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(DURATION);
        animator.addUpdateListener(animation -> {
            fraction = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The fraction is reset before invalidating, so the next frame clears the last
                // circle.
                fraction = 0f;
                invalidate();
                if (onCompletionListener != null) {
                    onCompletionListener.onComplete(RippleView.this);
                }
            }
        });
        animator.start();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (fraction > 0f) {
            // The radius is the fraction times the longer side. For a 300×100 view at fraction
            // 0.5, the radius is 150.
            canvas.drawCircle(x, y, fraction * Math.max(getWidth(), getHeight()), paint);
        }
    }

    public interface OnRippleCompleteListener {
        void onComplete(RippleView rippleView);
    }
}
