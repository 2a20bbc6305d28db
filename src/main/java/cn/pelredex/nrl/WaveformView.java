/*
 * Draws a 32-bar level meter. While active, each draw copies the shared ReflectorList.barLevels,
 * eases each bar toward its target, keeps a falling peak marker per bar, and schedules the next
 * draw. When inactive the targets are zero and no redraw is scheduled, so bars settle only as
 * other invalidations arrive.
 */
package cn.pelredex.nrl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import java.util.Arrays;

public final class WaveformView extends View {
    private static final int BAR_COUNT = 32;
    /**
     * Levels below this snap to 0, so decay ends instead of shrinking forever.
     */
    private static final float MIN_LEVEL = 0.004f;
    /**
     * Peaks fall by this much per draw; a peak at 1.0 drops to the 0.02 hide threshold after 49
     * draws, about 3.2 s at 66 ms each.
     */
    private static final float PEAK_FALL = 0.02f;
    /**
     * A rising bar covers 55% of the remaining gap per draw: from 0 toward 1 it goes 0.55, 0.80,
     * 0.91.
     */
    private static final float RISE_SMOOTH = 0.55f;
    public final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float[] levels = new float[BAR_COUNT];
    public final float[] peaks = new float[BAR_COUNT];
    public boolean active;

    public WaveformView(Context context) {
        super(context);
        barPaint.setStyle(Paint.Style.FILL);
        glowPaint.setStyle(Paint.Style.FILL);
        glowPaint.setColor(0x55FFFFFF);
        setWillNotDraw(false);
    }

    public final float toPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        float[] targets = null;
        if (active) {
            targets = new float[BAR_COUNT];
            float[] target = ReflectorList.barLevels;
            // Copied while holding the array's own lock, so writers can't change it mid-copy; the
            // rest of the draw uses the local copy.
            synchronized (target) {
                System.arraycopy(target, 0, targets, 0, BAR_COUNT);
            }
        }
        // The gap is at least 2 px or 0.6% of the width, and the bars fill what is left after 33
        // gaps; a width of 1000 gives a gap of 6 and a bar width of (1000 - 198) / 32 = 25.06.
        float gap = Math.max(2.0f, (float) width * 0.006f);
        float barWidth = (width - gap * (BAR_COUNT + 1)) / BAR_COUNT;
        if (barWidth < 1.0f) {
            barWidth = 1.0f;
        }
        // Bars stand 7 dp above the bottom, and maxH leaves 7 dp free at the top too.
        float bottom = height - toPx(7.0f);
        float maxH = height - toPx(14.0f);
        boolean anyMotion = false;
        for (int i = 0; i < BAR_COUNT; i++) {
            float target = targets == null ? 0.0f : targets[i];
            if (target > levels[i]) {
                levels[i] += (target - levels[i]) * RISE_SMOOTH;
            } else {
                // Falling bars shrink by 14% per draw instead of easing toward the target.
                levels[i] *= 0.86f;
            }
            if (levels[i] < MIN_LEVEL) {
                levels[i] = 0.0f;
            }
            // Levels are scaled by 1.5 and capped at 1, so 0.67 already fills maxH; a floor of 2
            // dp when active or 1 dp when inactive keeps every bar visible.
            float barH = Math.max(Math.min(1.0f, levels[i] * 1.5f) * maxH, active ? toPx(2.0f) : toPx(1.0f));
            float left = gap + (barWidth + gap) * i;
            // Hue runs from 200 at bar 0 down to 0 at bar 31.
            float hue = 200.0f - i * 200.0f / (BAR_COUNT - 1);
            int top = Color.HSVToColor(new float[]{hue, 0.82f, 1.0f});
            int bot = Color.HSVToColor(new float[]{hue, 0.55f, 0.90f});
            // A new gradient is built for each bar on every draw, running from the duller colour
            // at the bottom to the brighter one at the top.
            barPaint.setShader(new LinearGradient(left, bottom - barH, left, bottom, new int[]{bot, top}, null, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(left, bottom - barH, left + barWidth, bottom, barWidth / 2.0f, barWidth / 2.0f, barPaint);
            if (levels[i] > peaks[i]) {
                peaks[i] = levels[i];
            } else {
                peaks[i] = Math.max(0.0f, peaks[i] - PEAK_FALL);
            }
            // The peak marker is a 1.5 dp strip sitting at the peak height.
            if (peaks[i] > 0.02f) {
                float peakH = Math.min(1.0f, peaks[i] * 1.5f) * maxH;
                float peakY = bottom - peakH;
                canvas.drawRoundRect(left, peakY - toPx(1.5f), left + barWidth, peakY, toPx(1.0f), toPx(1.0f), glowPaint);
            }
            if (levels[i] > 0.001f) {
                anyMotion = true;
            }
        }
        if (active) {
            // Redraws every 66 ms while any bar is still above 0.001, otherwise every 90 ms.
            postInvalidateDelayed(anyMotion ? 66L : 90L);
        }
    }

    public void setActive(boolean value) {
        // Only a real change does anything; turning off clears the peaks at once, while the levels
        // decay over later draws.
        if (active != value) {
            active = value;
            if (!active) {
                Arrays.fill(peaks, 0.0f);
            }
            invalidate();
        }
    }
}
