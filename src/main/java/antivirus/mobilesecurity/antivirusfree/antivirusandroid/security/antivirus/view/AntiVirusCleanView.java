/*
 * Draws the antivirus clean animation: a glowing disc with rings, then a phone outline and four
 * radial lines that shrink in, then two spinning arcs, then a completion icon that fades in while
 * a listener is told when it starts and ends. Every phase is timed from the clock value taken in
 * onSizeChanged, which also builds the ring geometry. onDraw therefore cannot run before the first
 * size change. While currentStatus is false, onDraw requests another frame after each one, so the
 * phases advance on their own. When currentStatus is true, it draws only the finished frame.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.R;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.util.DeviceUtils;

import com.dianxinos.library.util.DensityUtils;

/**
 * 病毒清理动画
 */
public class AntiVirusCleanView extends View {
    /**
     * Static, so each new view resets it for all instances. ScanRingMetrics reads ringWidth the
     * same way.
     */
    public static int strokeWidth;
    public static  int ringWidth;
    private DrawFilter drawFilter;
    private Paint gradientPaint;
    /**
     * This stays null until onSizeChanged; onDraw dereferences it.
     */
    private ScanRingMetrics metrics;
    /**
     * Its width and height are used to center lineBitmap.
     */
    private Bitmap phoneBitmap;
    private Bitmap lineBitmap;
    private int phoneWidth;
    private int phoneHeight;
    private Point center;
    private int viewHeight;
    private int viewWidth;
    private int gradientStartColor = Color.parseColor("#0d20bbff");
    private int gradientEndColor = Color.parseColor("#8C20bbff");
    private Bitmap completeBitmap;
    private Paint completePaint;
    private Paint phoneLinePaint;
    /**
     * All four phase bounds hold absolute System.currentTimeMillis values, set in onSizeChanged.
     */
    private long arcStartTime;
    private long arcEndTime;
    private long completeStartTime;
    private long completeEndTime;
    private Paint ringPaint;
    private Path arcPath;
    private Paint scanPaint;
    private long scanStartTime;
    /**
     * How long, in milliseconds, the phone outline and lines take to shrink in.
     */
    private long scanDuration = 1000;
    private Paint linePaint;
    /**
     * Milliseconds per full turn of the two arcs.
     */
    private float arcPeriod = 300;
    /**
     * When true, onDraw shows the finished frame with no animation.
     */
    private boolean currentStatus;
    private CleanListener listener;
    /**
     * Together with startNotified, this makes each callback fire once per view. onSizeChanged does
     * not reset them, so a restarted animation does not notify again.
     */
    private boolean finishNotified;
    private Bitmap machineBitmap;
    private Bitmap cleaningBitmap;
    private Paint virusPaint;
    private Bitmap fileBitmap;
    private Bitmap wordBitmap;

    /**
     * Reused by the finished branch of onDraw; the helper methods build their own.
     */
    private final Matrix matrix;

    public void setCurrentStatus(boolean result){
        currentStatus = result;
    }

    public boolean getCurrentStatus(){
        return  currentStatus;
    }

    public void setCleanListener(CleanListener listener) {
        this.listener = listener;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public AntiVirusCleanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // These statics must be set before ScanRingMetrics is built, because its constructor reads
        // ringWidth.
        strokeWidth = DensityUtils.dipToPx(2);
        ringWidth = DensityUtils.dipToPx(2);
        phoneBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.phone_light);
        machineBitmap=BitmapFactory.decodeResource(context.getResources(), R.drawable.virus_machine);
        cleaningBitmap=BitmapFactory.decodeResource(context.getResources(), R.drawable.virus_cleaning_animate);
        phoneWidth = phoneBitmap.getWidth();
        phoneHeight = phoneBitmap.getHeight();
        lineBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.phone_line);
        completeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_complete);
        // Turns on anti-aliasing and bitmap filtering for every draw on this canvas, including
        // bitmaps drawn with paints that lack those flags.
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);

        gradientPaint = new Paint();
        gradientPaint.setAntiAlias(true);
        gradientPaint.setStyle(Paint.Style.FILL);
        gradientPaint.setStrokeWidth(DensityUtils.dipToPx(3));

        ringPaint = new Paint();
        ringPaint.setColor(Color.parseColor("#5fafff"));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(DensityUtils.dipToPx(4));

        arcPath = new Path();
        scanPaint = new Paint();
        scanPaint.setColor(Color.parseColor("#0E86FF"));
        // An alpha of 178 out of 255 leaves the scan ring about 70% opaque.
        scanPaint.setAlpha(178);
        scanPaint.setStyle(Paint.Style.STROKE);
        scanPaint.setStrokeWidth(strokeWidth);
        scanPaint.setAntiAlias(true);

        linePaint = new Paint();
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setAntiAlias(true);
        // An alpha of 51 out of 255 makes the lines and arcs about 20% opaque.
        linePaint.setAlpha(51);

        phoneLinePaint = new Paint();
        phoneLinePaint.setColor(Color.rgb(106, 129, 187));
        phoneLinePaint.setStyle(Paint.Style.STROKE);
        phoneLinePaint.setStrokeWidth(strokeWidth);
        phoneLinePaint.setAntiAlias(true);

        completePaint = new Paint();
        completePaint.setColor(Color.rgb(106, 129, 187));
        completePaint.setStyle(Paint.Style.STROKE);
        completePaint.setStrokeWidth(strokeWidth);
        completePaint.setAntiAlias(true);

        fileBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.virus_dunpai);
        wordBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.virus_word);
        matrix = new Matrix();
        if (DeviceUtils.needsSoftwareLayer()) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.setDrawFilter(drawFilter);
        // The finished frame requests no redraw, so the view stays still until something else
        // invalidates it.
        if(currentStatus){
            completePaint.setAlpha(255);
            metrics.drawRings(canvas, ringPaint, scanPaint, gradientPaint);
            matrix.reset();
            matrix.postTranslate(-completeBitmap.getWidth()/2, -completeBitmap.getHeight()/2);
            matrix.postTranslate(center.x, center.y - viewHeight * 0.05f);
            canvas.drawBitmap(completeBitmap, matrix, completePaint);
        }else{
            // The path is reused on every frame, so without the reset, arcs from earlier frames
            // would pile up.
            arcPath.reset();
            metrics.drawRings(canvas, ringPaint, scanPaint, gradientPaint);
            addScanArcs(arcPath);
            canvas.drawPath(arcPath, linePaint);
            drawScanning(canvas);
            drawCompleteIcon(canvas);
            // This request repeats for as long as currentStatus is false, even after the last
            // phase has ended.
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int height, int oldW, int oldH) {
        super.onSizeChanged(w, height, oldW, oldH);
        this.viewHeight = height;
        this.viewWidth = w;
        // A new center and new metrics are built on each size change. Building the metrics also
        // replaces the static arcRect and ringInset.
        center = new Point();
        center.y = viewHeight / 2;
        center.x = viewWidth / 2;
        metrics = new ScanRingMetrics(w, height);
        Point gradientStartPoint = new Point(DensityUtils.dipToPx(23) + center.x, DensityUtils.dipToPx(20) + center.y);
        Point gradientEndPoint = new Point(DensityUtils.dipToPx(40) + center.x, DensityUtils.dipToPx(44) + center.y);
        int blurRadius = DensityUtils.dipToPx(20);
        int blurRadius2 = DensityUtils.dipToPx(33);
        // The radius is half the width, so the ring, at 70% of the half width, sits inside the
        // gradient. For a width of 1000, the ring radius is 350 and the gradient radius is 500.
        RadialGradient gradient = new RadialGradient(center.x, center.y, center.x, gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP);
        gradientPaint.setShader(gradient);
        Point ringStartPoint = new Point(DensityUtils.dipToPx(23) + center.x, center.y - DensityUtils.dipToPx(20));
        Point ringEndPoint = new Point(DensityUtils.dipToPx(40) + center.x, center.y - DensityUtils.dipToPx(44));
        // Relative to this moment, the lines shrink from 500 to 1500 ms, the arcs spin from 1000
        // to 2000 ms, and the icon fades in from 1500 to 2500 ms.
        scanStartTime = System.currentTimeMillis() + 500;
        arcStartTime = System.currentTimeMillis() + 1000;
        completeStartTime = System.currentTimeMillis() + 1500;
        arcEndTime = System.currentTimeMillis() + 2000;
        completeEndTime = System.currentTimeMillis() + 2500;
    }

    private boolean startNotified = false;

    /**
     * Arcs are drawn only inside the arc window. They use the static arcRect, so a metrics object
     * must already exist.
     */
    public void addScanArcs(Path path) {
        long currentTime = System.currentTimeMillis();
        if (currentTime < arcStartTime || currentTime > arcEndTime) {
            return;
        }
        long time = currentTime - arcStartTime;
        int sweepAngle = 80;

        // The start angle turns once per arcPeriod. For example, 450 ms in gives 150 / 300 × 360 =
        // 180 degrees, and the second arc starts 180 degrees further on, so two 80-degree arcs
        // always face each other.
        int startAngle = (int) ((time % arcPeriod) / arcPeriod * 360);
        path.addArc(ScanRingMetrics.arcRect, startAngle, sweepAngle);
        startAngle += 180;
        path.addArc(ScanRingMetrics.arcRect, startAngle, sweepAngle);
    }

    private void drawCompleteIcon(Canvas canvas) {
        long currentTime = System.currentTimeMillis();
        if (currentTime < completeStartTime) {
            return;
        }
        // The end is reported on the first frame past completeEndTime. If that frame is also the
        // first after completeStartTime, onCleanStarted follows it in the same frame.
        if (currentTime > completeEndTime && !finishNotified) {
            if (listener != null) {
                listener.onCleanFinished();
            }
            finishNotified = true;
        }
        if (!startNotified) {
            if (listener != null) {
                listener.onCleanStarted();
            }
            startNotified = true;
        }
        // The fade runs from 0 to 1 across the window. For example, 250 ms into the 1000 ms window
        // gives 0.25, which is an alpha of 63. Past the window, finishNotified is already true, so
        // the factor is pinned to 1.
        float alphaFactor = (float) (System.currentTimeMillis() - completeStartTime)
                / (completeEndTime - completeStartTime);
        if (finishNotified) {
            alphaFactor = 1.0f;
        }
        completePaint.setAlpha((int) (255 * alphaFactor));

        Matrix matrix = new Matrix();
        matrix.postTranslate(-completeBitmap.getWidth()/2, -completeBitmap.getHeight()/2);
        // The icon is centered horizontally and raised by 5% of the view height above the center.
        matrix.postTranslate(center.x, center.y - viewHeight * 0.05f);
        canvas.drawBitmap(completeBitmap, matrix, completePaint);

    }
    private void drawScanning(Canvas canvas) {
        // Negative before scanStartTime. The three branches below cover before, during and after
        // the scan phase.
        float scanTime = System.currentTimeMillis() - scanStartTime;
        float factor = scanTime / scanDuration;
        if (scanTime > 0 && scanTime < scanDuration) {
            canvas.save();
            canvas.translate(center.x, center.y);
            // At factor 0.25, the outline is scaled to 0.75 and its alpha drops to 191.
            // Translating to the center first makes the shrink happen about the view center.
            float lineScale = (1 - factor);
            canvas.scale(lineScale, lineScale, 0.5f, 0.5f);
            canvas.translate(-center.x, -center.y);
            Matrix matrix = new Matrix();
            matrix.postTranslate(-phoneWidth / 2, -phoneHeight / 2);
            matrix.postTranslate(center.x, center.y);
            phoneLinePaint.setAlpha((int) (255 - 255 * factor));
            canvas.drawBitmap(lineBitmap, matrix, phoneLinePaint);
            canvas.restore();

            // The lines end just outside the ring, at the arc radius. For example, with a width of
            // 1000 and 6-pixel rings, the radius is 500 − 150 + 18 = 368.
            float radius = viewWidth / 2 - ScanRingMetrics.ringInset + metrics.lineInset;
            float bigRadius = viewWidth / 2;
            // The outer end moves from the view edge toward radius. At factor 0.5, it sits at 500
            // − 0.5 × 132 = 434.
            float distance = bigRadius - factor * (bigRadius - radius);
            // With y pointing down, angles 0, 90, 180 and 270 give lines from the top, right,
            // bottom and left.
            for (int i = 0; i < 4; i++) {
                int lineAngle = 90 * i;
                double angle = Math.PI / 180 * lineAngle;
                int startX = (int) (center.x + distance * Math.sin(angle));
                int startY = (int) (center.y - distance * Math.cos(angle));
                int endX = (int) (center.x + radius * Math.sin(angle));
                int endY = (int) (center.y - radius * Math.cos(angle));
                // 绘制
                canvas.drawLine(startX, startY, endX, endY, linePaint);
            }
        } else if (scanTime > scanDuration) {
        } else {
            // Before scanStartTime, the outline and full-length lines are drawn still. After
            // scanDuration, the empty branch above draws nothing, so the lines vanish.
            Matrix matrix = new Matrix();
            matrix.postTranslate(-phoneWidth / 2, -phoneHeight / 2);
            matrix.postTranslate(center.x, center.y);
            canvas.drawBitmap(lineBitmap, matrix, phoneLinePaint);
            float distance = viewWidth / 2;
            float radius = viewWidth / 2 - ScanRingMetrics.ringInset + metrics.lineInset;
            for (int i = 0; i < 4; i++) {
                int lineAngle = 90 * i;
                double angle = Math.PI / 180 * lineAngle;
                int startX = (int) (center.x + distance * Math.sin(angle));
                int startY = (int) (center.y - distance * Math.cos(angle));
                int endX = (int) (center.x + radius * Math.sin(angle));
                int endY = (int) (center.y - radius * Math.cos(angle));
                canvas.drawLine(startX, startY, endX, endY, linePaint);
            }
        }
    }

    /**
     * Hears the clean animation: the complete icon starts to show, and has fully shown.
     */
    public interface CleanListener {
        /**
         * Called once, on the first frame at or after completeStartTime.
         */
        void onCleanStarted();

        /**
         * Called once, on the first frame after completeEndTime.
         */
        void onCleanFinished();
    }

    /**
     * The rings' geometry for one view size. arcRect and ringInset are static, so the latest size
     * sets them for every view, as with strokeWidth and ringWidth.
     */
    static class ScanRingMetrics {
        /** The square the spinning arcs run on, just outside the ring. */
        static RectF arcRect;
        /** From the view's side edge in to the ring. */
        static int ringInset;
        /** How far outside the ring the scan lines and the arcs stop. */
        final int lineInset;
        private final float centerX;
        private final float centerY;
        /**
         * The radius of the disc and the ring, both drawn at the same size.
         */
        private final float ringRadius;

        /**
         * For a width of 1000 and a ringWidth of 6 pixels, ringInset is 150, ringRadius is 350,
         * lineInset is 18, and arcRect is a 736-pixel square around the center.
         */
        ScanRingMetrics(int width, int height) {
            centerX = width / 2f;
            centerY = height / 2f;
            // Integer math floors the result, so a width of 1079 gives an inset of 161.
            ringInset = width * 3 / 20;
            ringRadius = width / 2f - ringInset;
            lineInset = ringWidth * 3;
            float arcRadius = ringRadius + lineInset;
            arcRect = new RectF(centerX - arcRadius, centerY - arcRadius, centerX + arcRadius, centerY + arcRadius);
        }

        /** The glowing disc, its ring, and a thin scan ring just inside. */
        void drawRings(Canvas canvas, Paint ringPaint, Paint scanPaint, Paint gradientPaint) {
            canvas.drawCircle(centerX, centerY, ringRadius, gradientPaint);
            // The ring is stroked over the filled disc at the same radius, so it outlines the
            // disc's edge.
            canvas.drawCircle(centerX, centerY, ringRadius, ringPaint);
            // The scan ring sits four ring widths inside, which is 326 for the example above.
            canvas.drawCircle(centerX, centerY, ringRadius - ringWidth * 4, scanPaint);
        }
    }
}
