/*
 * Draws a header shape in one colour: a rectangle across the top with a curved bulge under it.
 * Each setter stores a height or the colour and invalidates. onDraw rebuilds the shape from the
 * current values every frame, so animators can drive rectHeight, arcHeight and the colour
 * independently.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A screen's header: a rectangle rectHeight high filled with the background colour, and below it an
 * arc of the same colour that bulges arcHeight further down in the middle. Both heights are
 * animated by property name ("rectHeight", "arcHeight").
 */
public class SpringTransitionView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arc = new Path();
    private float rectHeight;
    private float arcHeight;

    public SpringTransitionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setRectHeight(float rectHeight) {
        this.rectHeight = rectHeight;
        invalidate();
    }

    public void setArcHeight(float arcHeight) {
        this.arcHeight = arcHeight;
        invalidate();
    }

    /**
     * This sets the paint's colour rather than the view's background, so the colour fills only the
     * drawn shape.
     */
    @Override
    public void setBackgroundColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public int getBackgroundColor() {
        return paint.getColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        canvas.drawRect(0, 0, width, rectHeight, paint);
        // A quadratic curve reaches half way to its control point, so the control point lies at
        // twice the arc's height.
        arc.reset();
        arc.moveTo(0, rectHeight);
        // Example: rectHeight 100 and arcHeight 20 put the control point at y 140 and the curve's
        // lowest point at y 120. close joins the two ends along y = rectHeight.
        arc.quadTo(width / 2f, rectHeight + 2 * arcHeight, width, rectHeight);
        arc.close();
        canvas.drawPath(arc, paint);
    }
}
