/*
 * Draws a horizontal audio level meter whose bars light from the middle outwards according to the
 * current capture or playback level in AudioUtil. While the view is attached, a RunnableTask built
 * on it is set as AudioUtil.meterListener; detaching clears that and drops any pending frame.
 * scheduleFrame posts frameTask about 33 ms ahead, and the running flag keeps repeated calls from
 * stacking frames. onDetachedFromWindow resets the flag. Each onDraw reads levels straight from
 * AudioUtil, so a frame shows the level at draw time.
 */
package cn.pelredex.nrl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import tasks.MeterFrameTask;

public final class SignalMeterView extends View {
  public final MainActivity activity;
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final MeterFrameTask frameTask = new MeterFrameTask(5, this);
  /**
   * Written both inside synchronized scheduleFrame and in unsynchronized onDetachedFromWindow;
   * volatile keeps each write visible across threads.
   */
  public volatile boolean running;

  public SignalMeterView(final MainActivity activity, final Context context) {
    super(context);
    this.activity = activity;
    // Clears the will-not-draw flag so that onDraw is called.
    this.setWillNotDraw(false);
    final GradientDrawable background = MainActivity.createBackground(activity);
    background.setCornerRadius(MainActivity.dpToPx(activity, 14));
    this.setBackground(background);
    this.setElevation(MainActivity.dpToPx(activity, 2));
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Set on attach and cleared on detach, so AudioUtil refers to this view only while it is
    // attached.
    AudioUtil.meterListener = new RunnableTask(10, this);
  }

  @Override
  public void onDetachedFromWindow() {
    AudioUtil.meterListener = null;
    // Drops a frame that was posted but has not yet run. Resetting running afterwards lets a later
    // attach schedule again.
    this.removeCallbacks(this.frameTask);
    this.running = false;
    super.onDetachedFromWindow();
  }

  // Posts the next frame only while visible and audio is being captured or played
  public synchronized void scheduleFrame() {
    // A frame is posted only if none is pending, the view is visible and audio is active. Once
    // running is set, further calls post nothing until it is cleared, so at most one frame waits
    // from here.
    if (!this.running
        && this.getVisibility() == VISIBLE
        && (AudioUtil.isCapturing() || AudioUtil.isPlaying())) {
      this.running = true;
      this.postDelayed(this.frameTask, 33L);
    }
  }

  @Override
  public void onDraw(final Canvas canvas) {
    super.onDraw(canvas);
    final int width = this.getWidth();
    final int height = this.getHeight();
    // Skips drawing until layout gives the view a size.
    if (width <= 0 || height <= 0) {
      return;
    }

    final float inset = MainActivity.dpToPx(this.activity, 2);
    final float left = inset;
    // Keeps the track at least 20 dp wide even when the view is narrower.
    final float right = Math.max(left + MainActivity.dpToPx(this.activity, 20), width - inset);
    final float centerY = height / 2.0f;
    final float trackHeight = MainActivity.dpToPx(this.activity, MainActivity.isCompact(this.activity) ? 10 : 11);
    final float trackTop = centerY - trackHeight / 2.0f;
    final float trackBottom = centerY + trackHeight / 2.0f;
    this.paint.setShader(null);
    this.paint.setStyle(Paint.Style.FILL);
    // The track is a faint fill, a 1 dp highlight strip along its top edge and a 1 dp shade strip
    // along its bottom, with alphas chosen by theme.
    this.paint.setColor(MainActivity.withAlpha(this.activity, Color.WHITE, MainActivity.isDarkTheme() ? 10 : 18));
    canvas.drawRoundRect(left, trackTop, right, trackBottom, MainActivity.dpToPx(this.activity, 6),
        MainActivity.dpToPx(this.activity, 6), this.paint);
    this.paint.setColor(MainActivity.withAlpha(this.activity, Color.WHITE, MainActivity.isDarkTheme() ? 20 : 80));
    canvas.drawRoundRect(left + MainActivity.dpToPx(this.activity, 1), trackTop + MainActivity.dpToPx(this.activity, 1),
        right - MainActivity.dpToPx(this.activity, 1), trackTop + MainActivity.dpToPx(this.activity, 2),
        MainActivity.dpToPx(this.activity, 1), MainActivity.dpToPx(this.activity, 1), this.paint);
    this.paint.setColor(MainActivity.withAlpha(this.activity, Color.BLACK, MainActivity.isDarkTheme() ? 40 : 10));
    canvas.drawRoundRect(left + MainActivity.dpToPx(this.activity, 1), trackBottom - MainActivity.dpToPx(this.activity, 1),
        right - MainActivity.dpToPx(this.activity, 1), trackBottom,
        MainActivity.dpToPx(this.activity, 1), MainActivity.dpToPx(this.activity, 1), this.paint);

    final float barHeight = MainActivity.dpToPx(this.activity, MainActivity.isCompact(this.activity) ? 8 : 9);
    final float top = centerY - barHeight / 2.0f;
    final float bottom = centerY + barHeight / 2.0f;
    // Takes the louder of the capture level and the playback peak. A side that is idle counts as
    // -120 dB, far below the meter's floor.
    final float levelDb = Math.max(AudioUtil.isCapturing() ? AudioUtil.levelDb : -120.0f,
        AudioUtil.isPlaying() ? AudioUtil.peakDb : -120.0f);
    final boolean active = AudioUtil.isCapturing() || AudioUtil.isPlaying();
    // Maps -60..0 dB onto 0..1 with clamping: -30 dB gives 0.5, anything at or below -60 dB gives
    // 0 and anything above 0 dB gives 1.
    final float ratio = active ? Math.max(0.0f, Math.min(1.0f, (levelDb + 60.0f) / 60.0f)) : 0.0f;
    final int barGap = Math.max(1, MainActivity.dpToPx(this.activity, 1));
    final int barCount = MainActivity.isCompact(this.activity) ? 44 : 52;
    final int usable = Math.round(right - left);
    // Bars are at least 2 px wide. When that minimum makes them wider than usable, the Math.max
    // below starts them at left instead of centering them.
    final int barWidth = Math.max(2, (usable - barGap * (barCount - 1)) / barCount);
    final int barsWidth = barCount * barWidth + (barCount - 1) * barGap;
    final float startX = left + Math.max(0.0f, (usable - barsWidth) / 2.0f);
    // With 52 bars the center lies between indices 25 and 26 (25.5) and maxDistance is 26.
    // activeBars is how far from the center, in bars, the light reaches, so ratio 0.5 gives 0.5 ×
    // 26.4 = 13.2.
    final float center = (barCount - 1) / 2.0f;
    final float maxDistance = barCount / 2.0f;
    final float activeBars = ratio * (maxDistance + 0.4f);
    final float radius = MainActivity.dpToPx(this.activity, MainActivity.isCompact(this.activity) ? 1 : 2);

    // Bars light up from the center outwards; colour shifts with distance from the center
    for (int index = 0; index < barCount; index++) {
      final float distance = Math.abs(index - center);
      // Bars within activeBars of the center are full, and the next 1.2 bars fade out. With
      // activeBars 13.2: distance 12.5 clamps to 1, distance 13.5 gives (13.2 - 13.5 + 1.2) / 1.2
      // = 0.75, and distance 14.5 gives 0.
      final float rawAmount = active ? Math.max(0.0f, Math.min(1.0f, (activeBars - distance + 1.2f) / 1.2f)) : 0.0f;
      // The inner half of the distance blends green to yellow and the outer half yellow to red.
      // The outermost of 52 bars sits at 25.5 / 26 ≈ 0.98, almost fully red.
      final int color = distance / maxDistance <= 0.5f
          ? MainActivity.lerpColor(this.activity, 0xFF39D353, 0xFFFFD60A, (distance / maxDistance) * 2.0f)
          : MainActivity.lerpColor(this.activity, 0xFFFFD60A, 0xFFFF3B30, ((distance / maxDistance) - 0.5f) * 2.0f);
      final float cell = startX + index * (barWidth + barGap);
      // The 0.85 power lifts partial bars, and the square root lifts them again for alpha: 0.75
      // becomes about 0.78, then a curve of about 0.88.
      final float amount = (float) Math.pow(Math.max(0.0f, Math.min(1.0f, rawAmount)), 0.85f);
      final float curve = (float) Math.sqrt(amount);
      final float strokeWidth = MainActivity.dpToPx(this.activity, 1) / 2.0f;

      this.paint.setShader(null);
      this.paint.setStyle(Paint.Style.FILL);
      if (amount > 0.02f) {
        // Draws three halo rectangles, from the widest (3.3 dp) to the narrowest (1.1 dp), with
        // alpha rising inward; at full amount the alphas are 13, 25 and 38.
        for (int layer = 3; layer >= 1; layer--) {
          final float glow = MainActivity.dpToPx(this.activity, layer) * 1.1f;
          final int glowAlpha = Math.round(38.0f * amount * (4 - layer) / 3.0f);
          if (glowAlpha > 0) {
            this.paint.setColor(MainActivity.withAlpha(this.activity, color, glowAlpha));
            canvas.drawRoundRect(cell - glow, top - glow, cell + barWidth + glow, bottom + glow,
                radius + glow, radius + glow, this.paint);
          }
        }
      }
      // Every bar, lit or not, gets four layers: a dark 0.5 dp outline, a dim body in its own
      // colour, a top highlight at least 1 dp tall or 38% of the bar height, and a 1 dp shade near
      // the bottom.
      this.paint.setColor(MainActivity.withAlpha(this.activity, 0xFF0B1520,
          MainActivity.isDarkTheme() ? 92 : 55));
      canvas.drawRoundRect(cell - strokeWidth, top - strokeWidth, cell + barWidth + strokeWidth,
          bottom + strokeWidth, radius + strokeWidth, radius + strokeWidth, this.paint);
      this.paint.setColor(MainActivity.withAlpha(this.activity, color,
          MainActivity.isDarkTheme() ? 42 : 58));
      canvas.drawRoundRect(cell, top, cell + barWidth, bottom, radius, radius, this.paint);
      this.paint.setColor(MainActivity.withAlpha(this.activity, Color.WHITE,
          MainActivity.isDarkTheme() ? 45 : 110));
      canvas.drawRoundRect(cell + MainActivity.dpToPx(this.activity, 1), top + MainActivity.dpToPx(this.activity, 1),
          cell + barWidth - MainActivity.dpToPx(this.activity, 1),
          top + Math.max(MainActivity.dpToPx(this.activity, 1), (bottom - top) * 0.38f),
          MainActivity.dpToPx(this.activity, 1), MainActivity.dpToPx(this.activity, 1), this.paint);
      this.paint.setColor(MainActivity.withAlpha(this.activity, Color.BLACK,
          MainActivity.isDarkTheme() ? 55 : 20));
      canvas.drawRoundRect(cell + MainActivity.dpToPx(this.activity, 1), bottom - MainActivity.dpToPx(this.activity, 2),
          cell + barWidth - MainActivity.dpToPx(this.activity, 1),
          bottom - MainActivity.dpToPx(this.activity, 1),
          MainActivity.dpToPx(this.activity, 1), MainActivity.dpToPx(this.activity, 1), this.paint);
      // The lit layers use a lower threshold than the glow, so a bar between 0.015 and 0.02 gets
      // colour without a halo.
      if (amount > 0.015f) {
        this.paint.setColor(MainActivity.withAlpha(this.activity, color, Math.round(205.0f * curve)));
        canvas.drawRoundRect(cell, top, cell + barWidth, bottom, radius, radius, this.paint);
        this.paint.setColor(MainActivity.withAlpha(this.activity, color, Math.round(235.0f * curve)));
        canvas.drawRoundRect(cell + MainActivity.dpToPx(this.activity, 1), top + MainActivity.dpToPx(this.activity, 1),
            cell + barWidth - MainActivity.dpToPx(this.activity, 1),
            bottom - MainActivity.dpToPx(this.activity, 1), radius, radius, this.paint);
        // Draws a white band 2 dp tall across the vertical middle of the bar, with its alpha
        // scaled by curve.
        final float cap = (top + bottom) / 2.0f;
        this.paint.setColor(MainActivity.withAlpha(this.activity, Color.WHITE, Math.round(190.0f * curve)));
        canvas.drawRoundRect(cell + MainActivity.dpToPx(this.activity, 1),
            cap - MainActivity.dpToPx(this.activity, 1),
            cell + barWidth - MainActivity.dpToPx(this.activity, 1),
            cap + MainActivity.dpToPx(this.activity, 1),
            MainActivity.dpToPx(this.activity, 1), MainActivity.dpToPx(this.activity, 1), this.paint);
      }
    }
  }
}
