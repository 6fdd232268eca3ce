/* Stand-in for the chart library that WDMM calls under shortened names; written from its callers. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.c.ChartPart;
import com.github.mikephil.charting.c.q;
import com.github.mikephil.charting.d.j;
import com.github.mikephil.charting.d.l;
import com.github.mikephil.charting.d.m;
import com.github.mikephil.charting.g.b.e;

/**
 * A line chart: it holds its data, shows a window of x values as a plain line for each set, and
 * tells its listener which entry a tap picked.
 */
public class LineChart extends View {
    /** How far from an entry, in pixels along x, a tap still picks it. */
    private static final float TAP_SLOP = 24f;
    private final ChartPart legend = new ChartPart();
    private final ChartPart axisLeft = new ChartPart();
    private final ChartPart axisRight = new ChartPart();
    private final ChartPart xAxis = new ChartPart();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private l data;
    private com.github.mikephil.charting.i.e listener;
    private boolean touchEnabled = true;
    private boolean highlightPerTap = true;
    private String noDataText = "";
    private int noDataTextColor;
    private float visibleRange = 10f;
    private float windowStart;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public l getData() {
        return data;
    }

    /**
     * Only stores the data and redraws; the library's setData also works out the axis ranges from
     * it.
     */
    public void setData(l data) {
        this.data = data;
        invalidate();
    }

    public float getYMax() {
        return data == null ? 0 : data.getYMax();
    }

    public float getYMin() {
        return data == null ? 0 : data.getYMin();
    }

    /** Draws again after new points. */
    public void h() {
        invalidate();
    }

    /** Empties the chart; its data takes new sets and points after this. */
    public void s() {
        if (data != null) {
            data.clearSets();
        }
        windowStart = 0;
        invalidate();
    }

    /**
     * Here this is the exact x width always shown, at least 1; the library only caps how far the
     * chart zooms out and at first fits all its data to the view.
     */
    public void setVisibleXRangeMaximum(float range) {
        visibleRange = Math.max(range, 1f);
    }

    /** Moves the window so that it starts at x. */
    public void a(float x, float y, q axis) {
        windowStart = Math.max(0f, x);
        invalidate();
    }

    public void setOnChartValueSelectedListener(com.github.mikephil.charting.i.e listener) {
        this.listener = listener;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTap = enabled;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        noDataTextColor = color;
    }

    // Dragging, scaling, the grid and the description are not drawn by this stand-in.
    public void setDragDecelerationFrictionCoef(float coefficient) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDescription(String description) {
    }

    public void setNoDataTextDescription(String description) {
    }

    public ChartPart getLegend() {
        return legend;
    }

    public ChartPart getAxisLeft() {
        return axisLeft;
    }

    public ChartPart getAxisRight() {
        return axisRight;
    }

    public ChartPart getXAxis() {
        return xAxis;
    }

    private float pixelX(float x) {
        return (x - windowStart) / visibleRange * getWidth();
    }

    private float pixelY(float y) {
        float span = getYMax() - getYMin();
        return span == 0 ? getHeight() / 2f : getHeight() * (getYMax() - y) / span;
    }

    /**
     * Only plain segments between entries are drawn: no axes, labels, legend or highlight, unlike
     * the library.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.l() == 0) {
            paint.setColor(noDataTextColor);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        for (int i = 0; data.a(i) != null; i++) {
            e set = data.a(i);
            if (set instanceof m) {
                paint.setColor(((m) set).color);
                paint.setStrokeWidth(((m) set).lineWidth);
            }
            j previous = null;
            for (j entry : set.entries()) {
                if (previous != null) {
                    canvas.drawLine(pixelX(previous.h()), pixelY(previous.b()), pixelX(entry.h()), pixelY(entry.b()), paint);
                }
                previous = entry;
            }
        }
    }

    /** A tap picks the entry whose x lies nearest to it, if one lies near enough. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }
        // Any ACTION_UP counts as a tap here, even one that ends a drag, where the library detects
        // single taps through a gesture detector.
        if (event.getAction() != MotionEvent.ACTION_UP || listener == null || !highlightPerTap) {
            return true;
        }
        j nearest = null;
        float distance = TAP_SLOP;
        for (int i = 0; data != null && data.a(i) != null; i++) {
            for (j entry : data.a(i).entries()) {
                float d = Math.abs(pixelX(entry.h()) - event.getX());
                if (d <= distance) {
                    nearest = entry;
                    distance = d;
                }
            }
        }
        if (nearest == null) {
            listener.a();
        } else {
            listener.a(nearest, new com.github.mikephil.charting.f.c(nearest.h(), nearest.b()));
        }
        return true;
    }
}
