/*
 * Paints its whole bounds in layers: a solid background color, a radial accent glow, a cyan wash
 * over the lower half in the scanline theme, a square grid, and then thin horizontal scanlines in
 * that theme. Theme, contrast and colors are read from MainActivity on every draw. The two
 * gradient shaders are cached and rebuilt only when the bounds change size, keyed by cachedWidth
 * and cachedHeight.
 */
package cn.pelredex.nrl;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class GridBackgroundDrawable extends Drawable {
    public final MainActivity activity;

    public final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint radialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint linePaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starting at -1 means the first draw always builds the glow, even for zero-size bounds.
     */
    public int cachedWidth = -1;
    public int cachedHeight = -1;
    public RadialGradient radialShader = null;
    public LinearGradient baseShader = null;

    public GridBackgroundDrawable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect bounds = this.getBounds();
        canvas.drawColor(MainActivity.backgroundColor());

        // Accent glow centered just above the top edge
        int w = bounds.width();
        int h = bounds.height();
        // The glow keeps the accent color and alpha that were current when it was built. A theme
        // or contrast change on its own does not rebuild it; only a size change or a null shader
        // does.
        if (this.radialShader == null || this.cachedWidth != w || this.cachedHeight != h) {
            float centerX = (float) w / 2.0F;
            // The center sits 6% of the height above the top, and the radius is 58% of the longer
            // side. For bounds of 1000 by 2000 that gives a center of (500, -120) and a radius of
            // 1160.
            float centerY = -((float) h * 0.06F);
            float radius = (float) Math.max(w, h) * 0.58F;
            int[] radialColors = new int[]{
                    MainActivity.withAlpha(this.activity, MainActivity.accentColor(), MainActivity.isHighContrast() ? 34 : 14),
                    MainActivity.withAlpha(this.activity, MainActivity.accentColor(), 0)
            };
            this.radialShader = new RadialGradient(centerX, centerY, radius, radialColors, null, Shader.TileMode.CLAMP);
            this.cachedWidth = w;
            this.cachedHeight = h;
            this.baseShader = null;
        }
        this.radialPaint.setShader(this.radialShader);
        canvas.drawRect(bounds, this.radialPaint);

        if (MainActivity.isScanlineTheme(this.activity)) {
            // This shader is rebuilt with the glow on a size change, using the current height.
            if (this.baseShader == null) {
                float bottom = (float) h;
                int[] baseColors = new int[]{0x0000E5FF, 0x1100E5FF, 0x2A00E5FF};
                // The wash is transparent from the top down to 48% of the height and deepens
                // toward the bottom. CLAMP keeps everything above the start at the first,
                // transparent color.
                this.baseShader = new LinearGradient(0f, bottom * 0.48f, 0f, bottom, baseColors, null, Shader.TileMode.CLAMP);
            }
            this.linePaint.setShader(this.baseShader);
            canvas.drawRect(bounds, this.linePaint);
        }

        // Grid lines
        this.gridPaint.setStyle(Paint.Style.STROKE);
        this.gridPaint.setStrokeWidth(1.0f);
        // Spacing is 24 dp in the scanline theme, otherwise 36 dp. Lines start at the left and top
        // edges, so a line falls on the right or bottom edge only when the size is a multiple of
        // the spacing.
        int spacing = MainActivity.dpToPx(this.activity, MainActivity.isScanlineTheme(this.activity) ? 24 : 36);
        this.gridPaint.setColor(MainActivity.isScanlineTheme(this.activity)
                ? MainActivity.withAlpha(this.activity, 0xFF00E5FF, 18)
                : MainActivity.withAlpha(this.activity, MainActivity.gridLineColor(), MainActivity.isHighContrast() ? 10 : 7));
        for (int x = bounds.left; x <= bounds.right; x += spacing) {
            canvas.drawLine((float) x, (float) bounds.top, (float) x, (float) bounds.bottom, this.gridPaint);
        }
        for (int y = bounds.top; y <= bounds.bottom; y += spacing) {
            canvas.drawLine((float) bounds.left, (float) y, (float) bounds.right, (float) y, this.gridPaint);
        }

        // Horizontal scanlines
        if (MainActivity.isScanlineTheme(this.activity)) {
            // The shared paint switches to FILL here for the scanlines. The grid block sets STROKE
            // again on every draw, so the next frame still gets outlined lines.
            this.gridPaint.setStyle(Paint.Style.FILL);
            this.gridPaint.setColor(MainActivity.withAlpha(this.activity, 0xFF00E5FF, 5));
            // The step dpToPx(activity, 4) is re-evaluated on every pass, and each scanline is 1 px
            // tall.
            for (int y = bounds.top; y <= bounds.bottom; y += MainActivity.dpToPx(this.activity, 4)) {
                canvas.drawRect((float) bounds.left, (float) y, (float) bounds.right, (float) (y + 1), this.gridPaint);
            }
        }
    }

    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
