package cn.pelredex.nrl;

import android.content.Context;
import android.view.View;

/** Draws a white microphone-style glyph: rounded body, U-shaped arc, stem and base line. */
public final class MicIconView extends View {
    public final MainActivity activity;

    public MicIconView(MainActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public final void onDraw(android.graphics.Canvas canvas) {
        float w = getWidth(), h = getHeight();
        float cx = w / 2f;
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(android.graphics.Color.WHITE);
        // Proportions scale with the view. For 100x200 px the body spans x 23..77 and y 12..118.
        float bodyHalf = w * 0.27f;        // body half-width
        float topPad = h * 0.06f;          // body top
        float bodyBottom = h * 0.59f;      // body bottom
        // The corner radius equals the half-width, so the ends are full semicircles whenever the
        // body is taller than wide.
        float bodyRadius = bodyHalf;
        // Rounded body.
        canvas.drawRoundRect(cx - bodyHalf, topPad, cx + bodyHalf, bodyBottom,
                bodyRadius, bodyRadius, p);
        // Outline parts: arc, stem and base.
        p.setStyle(android.graphics.Paint.Style.STROKE);
        // The stroke width is given in dp, so the outline keeps its physical thickness across
        // screen densities.
        p.setStrokeWidth(MainActivity.dpToPx(activity, 3));
        p.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        float stemTop = bodyBottom;                   // stem starts below the body
        float baseY = h * 0.88f;                      // base line height
        // lower half of an oval around the body
        android.graphics.RectF cap = new android.graphics.RectF(cx - bodyRadius * 1.65f, topPad + bodyRadius * 0.7f,
                cx + bodyRadius * 1.65f, stemTop + bodyRadius * 0.9f);
        // The sweep runs from 0 to 180 degrees clockwise from the right edge, which on screen (y
        // down) draws only the lower half.
        canvas.drawArc(cap, 0f, 180f, false, p);
        canvas.drawLine(cx, stemTop + bodyRadius * 1.0f, cx, baseY, p);
        canvas.drawLine(cx - bodyRadius * 1.15f, baseY, cx + bodyRadius * 1.15f, baseY, p);
    }
}
