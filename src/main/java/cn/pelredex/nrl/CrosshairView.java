/*
 * Draws a fixed overlay of four L-shaped brackets in the view's corners and a short accent bar
 * centered on the top edge. onDraw reads the view size on every pass and takes sizes, colors and
 * contrast from MainActivity's static helpers, so theme changes show on the next redraw. A single
 * Paint, styled once in the constructor, is recolored between the bracket stage and the bar stage.
 */
package cn.pelredex.nrl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public final class CrosshairView extends View {

    public final MainActivity activity;
    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CrosshairView(MainActivity activity, Context context) {
        super(context);
        this.activity = activity;
        this.linePaint.setStyle(Paint.Style.STROKE);
        // Style and stroke width are set only here; onDraw changes nothing but the color.
        this.linePaint.setStrokeWidth((float) MainActivity.dpToPx(activity, 2));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int w = this.getWidth();
        int h = this.getHeight();
        MainActivity activity = this.activity;
        // Each bracket starts at its corner point, inset by margin on both axes, and runs arm
        // pixels inward. If dpToPx gives 28 and 48, the top-left arms run from (28,28) to (76,28)
        // and to (28,76).
        int margin = MainActivity.dpToPx(activity, 14);
        int arm = MainActivity.dpToPx(activity, 24);
        Paint paint = this.linePaint;
        int alpha = MainActivity.isHighContrast() ? 95 : 70;
        // The color must be set here on each pass, because the bar drawn last leaves the accent
        // color on the shared paint. Brackets use white RGB at alpha 95 under high contrast,
        // otherwise 70.
        paint.setColor(MainActivity.withAlpha(activity, 0xFFFFFF, alpha));
        
        // Top-left corner
        canvas.drawLine((float) margin, (float) margin, (float) (margin + arm), (float) margin, paint);
        canvas.drawLine((float) margin, (float) margin, (float) margin, (float) (margin + arm), paint);
        
        // Top-right corner
        canvas.drawLine((float) (w - margin), (float) margin, (float) (w - margin - arm), (float) margin, paint);
        canvas.drawLine((float) (w - margin), (float) margin, (float) (w - margin), (float) (margin + arm), paint);
        
        // Bottom-left corner
        canvas.drawLine((float) margin, (float) (h - margin), (float) (margin + arm), (float) (h - margin), paint);
        canvas.drawLine((float) margin, (float) (h - margin), (float) margin, (float) (h - margin - arm), paint);
        
        // Bottom-right corner
        canvas.drawLine((float) (w - margin), (float) (h - margin), (float) (w - margin - arm), (float) (h - margin), paint);
        canvas.drawLine((float) (w - margin), (float) (h - margin), (float) (w - margin), (float) (h - margin - arm), paint);
        // The bar uses the accent color at a higher alpha than the brackets, 190 under high
        // contrast or 150.
        int accentAlpha = MainActivity.isHighContrast() ? 190 : 150;
        paint.setColor(MainActivity.withAlpha(activity, MainActivity.accentColor(), accentAlpha));
        int centerX = w / 2;
        // The bar spans centerX ± dpToPx(activity, 10) at the same height as the top brackets.
        canvas.drawLine((float) (centerX - MainActivity.dpToPx(activity, 10)), (float) margin,
                        (float) (centerX + MainActivity.dpToPx(activity, 10)), (float) margin, paint);
    }
}
