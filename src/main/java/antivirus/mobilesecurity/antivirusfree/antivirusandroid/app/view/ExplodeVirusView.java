/*
 * Until startExplode runs, this is a plain ImageView. startExplode snapshots the drawable into a
 * bitmap and animates progress from 0 to 1, redrawing on each update. From then on, onDraw draws
 * only the snapshot's pieces, shifted outward and faded by progress.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

/**
 * A virus graphic (the image, drawn centred) that bursts: cut into a grid of pieces, each flies
 * away from the centre towards the view's edge and fades out.
 */
public class ExplodeVirusView extends ImageView {
    /** Pieces along each side of the graphic. */
    private static final int PIECES = 4;

    /**
     * Bitmap filtering smooths the pieces as they are drawn at fractional offsets.
     */
    private final Paint piecePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /** The graphic as it was when the burst started; null until then. */
    private Bitmap graphic;
    /** 0 when the burst starts, 1 when the pieces are gone. */
    private float progress;

    public ExplodeVirusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The drawable must have a positive intrinsic width and height, since Bitmap.createBitmap
     * throws for a zero size. Its bounds are saved and restored around the snapshot so the
     * ImageView's own placement of the drawable is kept.
     */
    public void startExplode() {
        Drawable drawable = getDrawable();
        graphic = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, graphic.getWidth(), graphic.getHeight());
        drawable.draw(new Canvas(graphic));
        drawable.setBounds(bounds);

        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        // Over 600 ms with deceleration, the pieces move fastest at the start and slow as they
        // fade.
        animator.setDuration(600);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (graphic == null) {
            super.onDraw(canvas);
            return;
        }
        int width = graphic.getWidth();
        int height = graphic.getHeight();
        float left = (getWidth() - width) / 2f;
        float top = (getHeight() - height) / 2f;
        // The outer pieces travel most of the way to the view's edge.
        float reachX = getWidth() / 2f - width / 2f;
        float reachY = getHeight() / 2f - height / 2f;
        // Example: progress 0.5 gives alpha 127; at progress 1 the pieces are fully transparent,
        // so the view stays blank after the burst.
        piecePaint.setAlpha((int) (255 * (1 - progress)));
        Rect src = new Rect();
        RectF dst = new RectF();
        for (int row = 0; row < PIECES; row++) {
            for (int col = 0; col < PIECES; col++) {
                // Integer division splits uneven sizes: a width of 10 gives column edges 0, 2, 5,
                // 7 and 10.
                src.set(col * width / PIECES, row * height / PIECES,
                        (col + 1) * width / PIECES, (row + 1) * height / PIECES);
                // From -1 (left or top edge) to 1 (right or bottom edge), by the piece's centre.
                float dirX = (2f * col + 1) / PIECES - 1;
                float dirY = (2f * row + 1) / PIECES - 1;
                dst.set(src);
                // Example: with 4 pieces, column 0 has dirX -0.75 and column 2 has 0.25. In a
                // 300-wide view with a 100-wide graphic, reachX is 100, so at progress 1 column 0
                // has moved 75 pixels left.
                dst.offset(left + dirX * reachX * progress, top + dirY * reachY * progress);
                canvas.drawBitmap(graphic, src, dst, piecePaint);
            }
        }
    }
}
