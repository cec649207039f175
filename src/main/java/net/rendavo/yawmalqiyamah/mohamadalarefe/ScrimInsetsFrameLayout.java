/*
 * Paints a drawable over the areas covered by system window insets in a FrameLayout. When the
 * system reports insets, the view keeps a copy and, after its children are drawn, paints the
 * insetForeground drawable as four strips along the top, bottom, left and right edges. Drawing
 * stays switched off until insets arrive and a drawable exists.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    public interface FrameInsetsCallback {

    }

    private Drawable scrimDrawable;
    private Rect insets;
    /**
     * This Rect is reused for each strip, so draw allocates no Rect per frame.
     */
    private Rect scrimBounds = new Rect();
    private FrameInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // insetForeground may be absent from the attributes, which leaves scrimDrawable null and
        // the view drawing nothing.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if(a == null) return;

        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        a.recycle();

        // Nothing to draw until the insets are known
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw comes first, so the strips are painted above the children.
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if(insets == null || scrimDrawable == null) return;

        int restore = canvas.save();
        // Translating by the scroll offset keeps the strips on the view's visible edges when its
        // content is scrolled.
        canvas.translate(getScrollX(), getScrollY());
        // Top
        scrimBounds.set(0, 0, width, insets.top);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);
        // Bottom
        scrimBounds.set(0, height - insets.bottom, width, height);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);
        // Left
        scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
        // The side strips run only between the top and bottom strips, so the corners are painted
        // once; for example, with height 1000, top 24 and bottom 48 they span y 24 to 952.
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);
        // Right
        scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        canvas.restoreToCount(restore);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Returning true consumes the insets, so children do not receive them; the copy is what
        // draw later reads.
        this.insets = new Rect(insets);
        // Drawing is switched on only when a drawable exists to paint.
        setWillNotDraw(scrimDrawable == null);
        // The redraw is posted for the next animation frame instead of happening inside the layout
        // pass.
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(scrimDrawable != null) {
            // As the drawable's callback, the view can be redrawn when the drawable asks for it;
            // the callback is cleared on detach so the drawable no longer refers to the view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(FrameInsetsCallback callback) {
        insetsCallback = callback;
    }
}
