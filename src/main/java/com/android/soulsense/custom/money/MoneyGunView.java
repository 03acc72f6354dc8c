/*
 * Animates bills from a money gun on a self-driven frame loop. start posts a runnable that, every
 * 16 ms while running, calls advance to spawn and move bills, then invalidates so onDraw paints
 * them. The bill bitmap is scaled once in the constructor, and advance and onDraw share the bill
 * list on the UI thread. stop, restart and detaching from the window end the loop by clearing the
 * running flag and removing the pending runnable.
 */
package com.android.soulsense.custom.money;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Bills shot from a money gun: while running, a bill flies out from the bottom centre every
 * few frames, arcs up and falls away, spinning.
 */
public class MoneyGunView extends View {

    /**
     * Delay between frames, about 60 per second; with SPAWN_EVERY at 4 that is roughly 15 new
     * bills a second.
     */
    private static final long FRAME = 16L;
    private static final int SPAWN_EVERY = 4;

    private static class Bill {
        float x;
        float y;
        float vx;
        float vy;
        float angle;
        float spin;
    }

    private final Bitmap bill;
    private final int viewWidth;
    private final List<Bill> bills = new ArrayList<>();
    private final Random random = new Random();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private boolean running;
    private int frame;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            // A step already queued when stop ran exits here, so it does not post itself again.
            if (!running) {
                return;
            }
            advance();
            invalidate();
            postDelayed(this, FRAME);
        }
    };

    public MoneyGunView(Context context, int billRes, int width) {
        super(context);
        Bitmap source = BitmapFactory.decodeResource(getResources(), billRes);
        // Bills are a sixth of the view width and keep the source aspect ratio: width 1080 and a
        // 400x200 source give a 180x90 bitmap.
        int billWidth = Math.max(1, width / 6);
        if (source != null && source.getWidth() > 0) {
            int billHeight = Math.max(1, source.getHeight() * billWidth / source.getWidth());
            bill = Bitmap.createScaledBitmap(source, billWidth, billHeight, true);
        } else {
            bill = null;
        }
        this.viewWidth = width;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no height limit the view is square, width by width.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? viewWidth : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(resolveSize(viewWidth, widthMeasureSpec), height);
    }

    public void start() {
        // Without this guard a second start would post a second loop beside the first, doubling
        // the speed.
        if (!running) {
            running = true;
            post(step);
        }
    }

    public void stop() {
        running = false;
        removeCallbacks(step);
    }

    /**
     * Clears the bills in the air and starts again.
     */
    public void restart() {
        stop();
        bills.clear();
        // Frame 0 spawns a bill on the very first step.
        frame = 0;
        invalidate();
        start();
    }

    private void advance() {
        // Before layout, both sides fall back to the width passed to the constructor.
        int w = getWidth() > 0 ? getWidth() : viewWidth;
        int h = getHeight() > 0 ? getHeight() : viewWidth;
        if (frame++ % SPAWN_EVERY == 0) {
            Bill b = new Bill();
            b.x = w / 2f;
            b.y = h;
            // Launch values for w=1080, h=1920: vx within plus or minus 13.5 px per frame, vy
            // between -48 and -80, and gravity 1.28, so the slowest bill rises about 900 px before
            // falling.
            b.vx = (random.nextFloat() - 0.5f) * w / 40f;
            b.vy = -h / 40f - random.nextFloat() * h / 60f;
            b.spin = (random.nextFloat() - 0.5f) * 20f;
            bills.add(b);
        }
        float gravity = h / 1500f;
        // Walks backwards so removing a bill does not skip the one after it.
        for (int i = bills.size() - 1; i >= 0; i--) {
            Bill b = bills.get(i);
            b.x += b.vx;
            b.y += b.vy;
            b.vy += gravity;
            b.angle += b.spin;
            // A bill is dropped only once it is 50 px below the bottom and falling, so new bills
            // starting at the bottom survive.
            if (b.y > h + 50 && b.vy > 0) {
                bills.remove(i);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bill == null) {
            return;
        }
        for (Bill b : bills) {
            matrix.reset();
            // Centre the bitmap on the origin, spin it about its centre, then move it to the
            // bill's position.
            matrix.postTranslate(-bill.getWidth() / 2f, -bill.getHeight() / 2f);
            matrix.postRotate(b.angle);
            matrix.postTranslate(b.x, b.y);
            canvas.drawBitmap(bill, matrix, paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends the frame loop so no runnable keeps posting for a detached view.
        stop();
    }
}
