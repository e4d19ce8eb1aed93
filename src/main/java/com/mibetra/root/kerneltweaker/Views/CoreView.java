/*
 * Draws one core as a ring gauge that is open at the bottom. A grey 270-degree track is always
 * drawn, and while the core is online a coloured arc covers the current frequency's share of the
 * maximum. The core label sits at the centre, with the frequency in MHz or "Offline" one line
 * below it. setup and setFrequency only store values and call invalidate, so each change is
 * redrawn through onDraw.
 */
package com.mibetra.root.kerneltweaker.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.mibetra.root.kerneltweaker.R;

/**
 * Gauge of one CPU core's current frequency, labelled with the core and the frequency.
 */
public class CoreView extends View {

    private int core;
    private int maxFreq;
    private boolean online;
    private int freq;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gaugePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    public CoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(4 * density);
        trackPaint.setColor(Color.LTGRAY);
        gaugePaint.setStyle(Paint.Style.STROKE);
        gaugePaint.setStrokeWidth(4 * density);
        gaugePaint.setColor(getResources().getColor(R.color.primaryColor));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * density);
        textPaint.setColor(Color.DKGRAY);
    }

    /**
     * @param maxFreq the core's highest frequency, in kHz
     */
    public void setup(int core, int maxFreq) {
        this.core = core;
        this.maxFreq = maxFreq;
        invalidate();
    }

    /**
     * @param freq current frequency, in kHz
     */
    public void setFrequency(boolean online, int freq) {
        this.online = online;
        this.freq = freq;
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = trackPaint.getStrokeWidth();
        // The ring is inset by the stroke width because a stroke straddles its path. For example,
        // a 100x80 view at density 2 has stroke 8, so size is 64, left is 18 and top is 8.
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        arcBounds.set(left, top, left + size, top + size);
        // Angles run clockwise from three o'clock, so starting at 135 and sweeping 270 leaves the
        // 90-degree gap at the bottom.
        canvas.drawArc(arcBounds, 135, 270, false, trackPaint);
        if (online && maxFreq > 0) {
            // maxFreq > 0 guards the division and Math.min caps the sweep at the full track. For
            // example, 1500000 of 2000000 kHz sweeps 202.5 degrees.
            canvas.drawArc(arcBounds, 135, 270f * Math.min(freq, maxFreq) / maxFreq, false, gaugePaint);
        }

        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        canvas.drawText("CPU" + core, x, y, textPaint);
        // Integer division truncates kHz to MHz, so 1593600 shows as 1593.
        String label = online ? freq / 1000 + " " + getContext().getString(R.string.labelMhz) : "Offline";
        // ascent is negative, so subtracting it puts this baseline one ascent below the label's.
        canvas.drawText(label, x, y - textPaint.ascent(), textPaint);
    }
}
