package com.android.soulsense.mixvideo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.android.soulsense.mixvideo.mix.MixItem;

/**
 * One cell of the multi-video grid. It places itself inside its parent at the custom rect
 * (fractions of the parent's size), holds the cell's MixItem, and has a record container where
 * the camera preview goes. A border line is drawn unless cleared.
 */
public class VideoPreviewLayout extends FrameLayout {

    private RectF customRect;
    private MixItem holder;
    private final RelativeLayout recordContainer;
    private boolean clearBorderLine;
    private final Paint borderPaint = new Paint();

    public VideoPreviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        recordContainer = new RelativeLayout(context);
        addView(recordContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
    }

    public void setClearBorderLine(boolean clearBorderLine) {
        this.clearBorderLine = clearBorderLine;
        invalidate();
    }

    /**
     * The cell's place in the parent, as fractions (0..1) of the parent's width and height.
     */
    public void setCustomRect(RectF rect) {
        this.customRect = rect;
        requestLayout();
    }

    public void setHolder(MixItem holder) {
        this.holder = holder;
    }

    public MixItem getHolder() {
        return holder;
    }

    public RelativeLayout getRecordContainer() {
        return recordContainer;
    }

    /**
     * Removes the camera preview from the record container.
     */
    public void releaseRecordView() {
        recordContainer.removeAllViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (customRect != null) {
            int width = Math.round(MeasureSpec.getSize(widthMeasureSpec) * customRect.width());
            int height = Math.round(MeasureSpec.getSize(heightMeasureSpec) * customRect.height());
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The parent lays every cell at its top left; the cell moves itself to its rect.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (customRect != null && getParent() instanceof View) {
            View parent = (View) getParent();
            int parentWidth = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            int parentHeight = parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom();
            setTranslationX(parent.getPaddingLeft() + Math.round(parentWidth * customRect.left) - left);
            setTranslationY(parent.getPaddingTop() + Math.round(parentHeight * customRect.top) - top);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!clearBorderLine) {
            float half = borderPaint.getStrokeWidth() / 2f;
            canvas.drawRect(half, half, getWidth() - half, getHeight() - half, borderPaint);
        }
    }
}
