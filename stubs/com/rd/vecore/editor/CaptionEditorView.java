// Stand-in for the RD SDK CaptionEditorView: a View that lays out a caption (text over an optional
// frame image) around a centre point, draws it while editing, and saves its background or text
// layer as a PNG for the editor.
package com.rd.vecore.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.SparseArray;
import android.view.View;

import com.rd.vecore.models.caption.CaptionObject;
import com.rd.vecore.models.caption.FrameInfo;
import com.rd.vecore.models.caption.TimeArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CaptionEditorView extends View {

    public enum SaveState {
        STATE_SAVE_ALL, STATE_SAVE_BG, STATE_SAVE_TEXT
    }

    private static final int BOX_PADDING = 8;

    private float rotation;
    private String text;
    private int textColor;
    private String fontFilePath;
    private float scale;
    private final Point parentSize;
    private final Point center;
    private final int fontSize;
    private int shadowColor;
    private String framePath;
    private int frameCount;
    private RectF padding;
    private boolean stretch;
    private boolean adjustable;
    private SparseArray<FrameInfo> frameInfos;
    private ArrayList<TimeArray> timeArrays;
    private PointF relativeCenter;
    private Rect paddingRect;
    private int paddingHeight;
    private Rect marginRect;
    private int currentFrame;
    private Layout.Alignment alignment;
    private Rect captionRect;
    private int textColorAlpha;
    private int textStrokeAlpha;
    private float textStrokeWidth;
    private boolean bold;
    private boolean italic;
    private boolean shadow;
    private SaveState saveState = SaveState.STATE_SAVE_ALL;
    private final Rect box = new Rect();

    public CaptionEditorView(Context context, float rotation, String text, int textColor, String fontFilePath,
                             float scale, Point parentSize, Point center, int fontSize, int shadowColor,
                             String framePath, int frameCount, RectF padding, boolean stretch, boolean adjustable,
                             SparseArray<FrameInfo> frameInfos, ArrayList<TimeArray> timeArrays,
                             CaptionObject.CaptionType captionType, PointF relativeCenter, Rect paddingRect,
                             int paddingHeight, Rect marginRect, int currentFrame, Layout.Alignment alignment,
                             Rect captionRect, int textColorAlpha, int textStrokeAlpha, float textStrokeWidth,
                             boolean bold, boolean italic, boolean shadow) {
        super(context);
        this.rotation = rotation;
        this.text = text == null ? "" : text;
        this.textColor = textColor;
        this.fontFilePath = fontFilePath;
        this.scale = scale;
        this.parentSize = new Point(parentSize);
        this.center = new Point(center);
        this.fontSize = fontSize;
        this.shadowColor = shadowColor;
        this.framePath = framePath;
        this.alignment = alignment == null ? Layout.Alignment.ALIGN_CENTER : alignment;
        this.textColorAlpha = textColorAlpha;
        this.textStrokeAlpha = textStrokeAlpha;
        this.textStrokeWidth = textStrokeWidth;
        this.bold = bold;
        this.italic = italic;
        this.shadow = shadow;
        setFrameInfo(frameCount, padding, frameInfos, timeArrays, stretch, adjustable, relativeCenter, paddingRect,
                paddingHeight, marginRect, currentFrame, captionRect);
    }

    public void setFrameInfo(int frameCount, RectF padding, SparseArray<FrameInfo> frameInfos,
                             ArrayList<TimeArray> timeArrays, boolean stretch, boolean adjustable, PointF relativeCenter,
                             Rect paddingRect, int paddingHeight, Rect marginRect, int currentFrame, Rect captionRect) {
        this.frameCount = frameCount;
        this.padding = padding == null ? null : new RectF(padding);
        this.frameInfos = frameInfos;
        this.timeArrays = timeArrays;
        this.stretch = stretch;
        this.adjustable = adjustable;
        this.relativeCenter = relativeCenter == null ? null : new PointF(relativeCenter.x, relativeCenter.y);
        this.paddingRect = paddingRect == null ? null : new Rect(paddingRect);
        this.paddingHeight = paddingHeight;
        this.marginRect = marginRect == null ? null : new Rect(marginRect);
        this.currentFrame = currentFrame;
        this.captionRect = captionRect == null ? null : new Rect(captionRect);
        if (frameInfos != null && frameInfos.size() > 0 && frameInfos.valueAt(0) != null) {
            this.framePath = frameInfos.valueAt(0).path;
        }
        updateBox();
    }

    public void setSaveState(SaveState saveState) {
        this.saveState = saveState;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        updateBox();
    }

    public String getText() {
        return text;
    }

    public void setAlignment(Layout.Alignment alignment) {
        if (alignment != null) {
            this.alignment = alignment;
            updateBox();
        }
    }

    public void setTextColor(int color) {
        this.textColor = color;
        invalidate();
    }

    public void setTextColorAlpha(int alpha) {
        this.textColorAlpha = alpha;
        invalidate();
    }

    public void setTextStrokeAlpha(int alpha) {
        this.textStrokeAlpha = alpha;
        invalidate();
    }

    public void setTextStrokeWidth(float width) {
        this.textStrokeWidth = width;
        updateBox();
    }

    public void setShadow(boolean shadow) {
        this.shadow = shadow;
        invalidate();
    }

    public void setShadowColor(int color) {
        this.shadowColor = color;
        invalidate();
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
        updateBox();
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
        updateBox();
    }

    public void setFontFilePath(String path) {
        this.fontFilePath = path;
        updateBox();
    }

    public String getFontFilePath() {
        return fontFilePath;
    }

    public void setScale(float scale) {
        if (scale > 0) {
            this.scale = scale;
            updateBox();
        }
    }

    public float getScale() {
        return scale;
    }

    /** Multiplies the current scale by factor. */
    public void offsetScale(float factor) {
        setScale(scale * factor);
    }

    public void setCenter(Point center) {
        this.center.set(center.x, center.y);
        updateBox();
    }

    public void offsetCenter(int dx, int dy) {
        this.center.offset(dx, dy);
        updateBox();
    }

    public void setCaptionRotation(float rotation) {
        this.rotation = rotation;
        invalidate();
    }

    /** The four corners of the caption box turned by the caption rotation: lt, rt, rb, lb. */
    public List<PointF> getListPoint() {
        List<PointF> points = new ArrayList<PointF>();
        float[] corners = {box.left, box.top, box.right, box.top, box.right, box.bottom, box.left, box.bottom};
        android.graphics.Matrix m = new android.graphics.Matrix();
        m.setRotate(rotation, box.exactCenterX(), box.exactCenterY());
        m.mapPoints(corners);
        for (int i = 0; i < corners.length; i += 2) {
            points.add(new PointF(corners[i], corners[i + 1]));
        }
        return points;
    }

    private TextPaint createPaint() {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        float density = getResources().getDisplayMetrics().scaledDensity;
        paint.setTextSize(Math.max(1f, fontSize * density * scale));
        Typeface face = Typeface.DEFAULT;
        if (fontFilePath != null && new File(fontFilePath).isFile()) {
            try {
                face = Typeface.createFromFile(fontFilePath);
            } catch (RuntimeException e) {
                face = Typeface.DEFAULT;
            }
        }
        int style = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
        paint.setTypeface(Typeface.create(face, style));
        return paint;
    }

    private StaticLayout createLayout(TextPaint paint) {
        int width = 1;
        for (String line : text.split("\n", -1)) {
            width = Math.max(width, (int) Math.ceil(paint.measureText(line) + textStrokeWidth * 2));
        }
        return new StaticLayout(text, paint, width, alignment, 1.0f, 0f, false);
    }

    private void updateBox() {
        StaticLayout layout = createLayout(createPaint());
        int pad = Math.round(BOX_PADDING * scale);
        int w = layout.getWidth() + pad * 2;
        int h = layout.getHeight() + pad * 2;
        box.set(center.x - w / 2, center.y - h / 2, center.x - w / 2 + w, center.y - h / 2 + h);
        layout(box.left, box.top, box.right, box.bottom);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(box.width(), box.height());
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        // The caption keeps its own box around its centre, whatever the parent offers.
        super.layout(box.left, box.top, box.right, box.bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.rotate(rotation, box.width() / 2f, box.height() / 2f);
        drawBackground(canvas);
        drawText(canvas);
        canvas.restore();
    }

    private void drawBackground(Canvas canvas) {
        if (framePath == null) {
            return;
        }
        Bitmap frame = BitmapFactory.decodeFile(framePath);
        if (frame != null) {
            canvas.drawBitmap(frame, null, new Rect(0, 0, box.width(), box.height()), new Paint(Paint.FILTER_BITMAP_FLAG));
            frame.recycle();
        }
    }

    private void drawText(Canvas canvas) {
        TextPaint paint = createPaint();
        StaticLayout layout;
        int pad = Math.round(BOX_PADDING * scale);
        canvas.save();
        canvas.translate(pad, pad);
        if (textStrokeWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(textStrokeWidth);
            paint.setColor(Color.BLACK);
            paint.setAlpha(textStrokeAlpha);
            layout = createLayout(paint);
            layout.draw(canvas);
            paint.setStyle(Paint.Style.FILL);
        }
        paint.setColor(textColor);
        paint.setAlpha(textColorAlpha);
        if (shadow) {
            paint.setShadowLayer(2f * scale, 1f, 1f, shadowColor);
        }
        layout = createLayout(paint);
        layout.draw(canvas);
        canvas.restore();
    }

    /** Saves the layer chosen by the save state as a PNG at path; the view takes the caption box. */
    public void save(String path) {
        updateBox();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, box.width()), Math.max(1, box.height()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.rotate(rotation, box.width() / 2f, box.height() / 2f);
        if (saveState != SaveState.STATE_SAVE_TEXT) {
            drawBackground(canvas);
        }
        if (saveState != SaveState.STATE_SAVE_BG) {
            drawText(canvas);
        }
        FileOutputStream out = null;
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            bitmap.recycle();
        }
    }

    public void recycle() {
        frameInfos = null;
        timeArrays = null;
    }
}
