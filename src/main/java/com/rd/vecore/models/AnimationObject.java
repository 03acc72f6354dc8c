/*
 * Holds one animation keyframe: the time it applies at and the pose at that time, given as anchor
 * point, rotation, alpha, interpolation, and either a rectangle or four corner points. The
 * showByRectF flag records which placement form was set last, since setRectPosition and
 * setShowPointFs each overwrite it. Most setters return this so a keyframe can be built in one
 * chain. The object is Parcelable, and it writes and reads its fields in one fixed order.
 */
package com.rd.vecore.models;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 动画
 */
public class AnimationObject implements Parcelable {
    private float atTime;
    private PointF anchorPoint;
    private int rotate;
    /**
     * Null until it is set; this is the placement form in use while showByRectF is true.
     */
    private RectF rectPosition = null;
    /**
     * Opaque by default; setAlpha keeps the value between 0 and 1.
     */
    private float alpha = 1.0f;
    private AnimationInterpolation animationInterpolation;
    /**
     * Corner points for the placement form used while showByRectF is false; they stay null until
     * setShowPointFs is called.
     */
    private PointF lt;
    private PointF rt;
    private PointF lb;
    private PointF rb;
    /**
     * Defaults to true, so a keyframe with no placement set reports rectangle mode with a null
     * rectangle.
     */
    private boolean showByRectF = true;

    /**
     * @param atTime 关键帧时间
     */
    public AnimationObject(float atTime) {
        this.atTime = atTime;
    }

    /**
     * 设置时间
     *
     * @param atTime
     * @return self
     */
    public AnimationObject setAtTime(float atTime) {
        this.atTime = atTime;
        return this;
    }

    @Override
    public String toString() {
        // Leaves out the four corner points and the placement flag.
        return "AnimationObject{" +
                "atTime=" + atTime +
                ", anchorPoint=" + anchorPoint +
                ", rotate=" + rotate +
                ", mShowRectF=" + rectPosition +
                ", mAlpha=" + alpha +
                ", mAnimationInterpolation=" + animationInterpolation +
                '}';
    }

    public AnimationObject() {
    }

    /**
     * 返回透明度
     *
     * @return
     */
    public float getAlpha() {
        return alpha;
    }

    /**
     * 设置透明度，限制在0~1
     *
     * @param alpha
     */
    public void setAlpha(float alpha) {
        // Clamps the value, so 1.4 becomes 1 and -0.2 becomes 0.
        this.alpha = Math.min(1, Math.max(0, alpha));
    }

    /**
     * 获取插值
     *
     * @return
     */
    public AnimationInterpolation getAnimationInterpolation() {
        return animationInterpolation;
    }

    /**
     * 插值动画
     *
     * @param animationInterpolation
     */
    public AnimationObject setAnimationInterpolation(AnimationInterpolation animationInterpolation) {
        this.animationInterpolation = animationInterpolation;
        return this;
    }

    /**
     * @return 时间
     */
    public float getAtTime() {
        return atTime;
    }

    /**
     * 锚点
     *
     * @return
     */
    public PointF getAnchorPoint() {
        return anchorPoint;
    }

    /**
     * 设置锚点
     *
     * @param anchorPoint
     * @return self
     */
    public AnimationObject setAnchorPoint(PointF anchorPoint) {
        this.anchorPoint = anchorPoint;
        return this;
    }

    /**
     * @return 旋转角度
     */
    public int getRotate() {
        return rotate;
    }

    /**
     * @param rotate
     * @return self
     */
    public AnimationObject setRotate(int rotate) {
        this.rotate = rotate;
        return this;
    }

    /**
     * @return 显示位置
     */
    public RectF getRectPosition() {
        return rectPosition;
    }

    /**
     * @param rectPosition 设置显示位置
     * @return self
     */
    public AnimationObject setRectPosition(RectF rectPosition) {
        // Switches back to rectangle placement even if corner points were set earlier; those
        // points remain stored.
        this.rectPosition = rectPosition;
        showByRectF = true;
        return this;
    }


    /**
     * 设置四个顶点作为显示位置，此后showByRectF==false
     *
     * @param lt 左上角
     * @param rt 右上角
     * @param lb 左下角
     * @param rb 右下角
     * @return self
     */
    public AnimationObject setShowPointFs(PointF lt, PointF rt, PointF lb, PointF rb) {
        // The earlier rectangle stays in rectPosition; only the flag changes.
        this.lt = lt;
        this.rt = rt;
        this.lb = lb;
        this.rb = rb;
        showByRectF = false;
        return this;
    }

    /**
     * @return
     * @see #setShowPointFs(PointF, PointF, PointF, PointF)
     */
    public PointF getLt() {
        return lt;
    }

    /**
     * @return
     * @see #setShowPointFs(PointF, PointF, PointF, PointF)
     */
    public PointF getRt() {
        return rt;
    }

    /**
     * @return
     * @see #setShowPointFs(PointF, PointF, PointF, PointF)
     */
    public PointF getLb() {
        return lb;
    }

    /**
     * @return
     * @see #setShowPointFs(PointF, PointF, PointF, PointF)
     */
    public PointF getRb() {
        return rb;
    }

    public boolean isShowByRectF() {
        return showByRectF;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match the Parcel constructor exactly; the enum is written as its
        // ordinal with -1 for null, and the boolean is written as one byte.
        dest.writeFloat(this.atTime);
        dest.writeParcelable(this.anchorPoint, flags);
        dest.writeInt(this.rotate);
        dest.writeParcelable(this.rectPosition, flags);
        dest.writeFloat(this.alpha);
        dest.writeInt(this.animationInterpolation == null ? -1 : this.animationInterpolation.ordinal());
        dest.writeParcelable(this.lt, flags);
        dest.writeParcelable(this.rt, flags);
        dest.writeParcelable(this.lb, flags);
        dest.writeParcelable(this.rb, flags);
        dest.writeByte(this.showByRectF ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads fields in the order writeToParcel wrote them; the ordinal is mapped back through
     * values(), so reordering the AnimationInterpolation constants changes how parcels written
     * earlier decode.
     */
    protected AnimationObject(Parcel in) {
        this.atTime = in.readFloat();
        this.anchorPoint = in.readParcelable(PointF.class.getClassLoader());
        this.rotate = in.readInt();
        this.rectPosition = in.readParcelable(RectF.class.getClassLoader());
        this.alpha = in.readFloat();
        int tmpAnimationInterpolation = in.readInt();
        this.animationInterpolation = tmpAnimationInterpolation == -1 ? null : AnimationInterpolation.values()[tmpAnimationInterpolation];
        this.lt = in.readParcelable(PointF.class.getClassLoader());
        this.rt = in.readParcelable(PointF.class.getClassLoader());
        this.lb = in.readParcelable(PointF.class.getClassLoader());
        this.rb = in.readParcelable(PointF.class.getClassLoader());
        this.showByRectF = in.readByte() != 0;
    }

    /**
     * Lets Android rebuild keyframes, and arrays of them, from a Parcel.
     */
    public static final Creator<AnimationObject> CREATOR = new Creator<AnimationObject>() {
        @Override
        public AnimationObject createFromParcel(Parcel source) {
            return new AnimationObject(source);
        }

        @Override
        public AnimationObject[] newArray(int size) {
            return new AnimationObject[size];
        }
    };

    /**
     * 插值动画
     */
    public enum AnimationInterpolation {
        /**
         * 线性
         */
        LINER,
        /**
         * 加速减速
         */
        ACCELERATE_DECELERATE,
        /**
         * 加速
         */
        ACCELERATE,
        /**
         * 减速
         */
        DECELERATE,
        /**
         * 循环
         */
        CYCLE;

        /**
         * Maps an ordinal to its constant, so 1 gives ACCELERATE_DECELERATE; values outside 0 to 4
         * throw ArrayIndexOutOfBoundsException. This overloads the generated valueOf(String),
         * which still exists.
         */
        public static AnimationInterpolation valueOf(int nativeInt) {
            return AnimationInterpolation.values()[nativeInt];
        }
    }
}
