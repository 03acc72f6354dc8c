// Stand-in for the RD SDK native xpk MediaObject base: keeps in Java the values that the engine
// held behind m_lNativeHandle (indexed data, arrays, byte paths, flags, times and sizes).
package com.rd.xpk.editor.modal;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public abstract class MediaObject implements Parcelable, Cloneable {

    public enum AnimationType {
        MO_ANIMATION_TYPE_STATIC, MO_ANIMATION_TYPE_MOVE, MO_ANIMATION_TYPE_EXPAND;

        public static AnimationType valueOf(int value) {
            AnimationType[] values = values();
            return value >= 0 && value < values.length ? values[value] : MO_ANIMATION_TYPE_STATIC;
        }
    }

    public enum Interpolation {
        LINER, DECELERATE;

        public static Interpolation valueOf(int value) {
            Interpolation[] values = values();
            return value >= 0 && value < values.length ? values[value] : LINER;
        }
    }

    private static final AtomicLong HANDLES = new AtomicLong();
    private static final int DEFAULT_SORT_WEIGHT = -1;

    /** Identifies this object where the engine took its handle (e.g. in group and transition arrays). */
    public long m_lNativeHandle = HANDLES.incrementAndGet();

    private HashMap<Integer, Long> data = new HashMap<Integer, Long>();
    private HashMap<Integer, byte[]> bytes = new HashMap<Integer, byte[]>();
    private HashMap<Integer, ArrayList<Long>> arrays = new HashMap<Integer, ArrayList<Long>>();
    private HashMap<Integer, Long> externals = new HashMap<Integer, Long>();
    private HashMap<Long, String> sourcePaths = new HashMap<Long, String>();
    private long flags;
    private int id;
    private int width;
    private int height;
    private int intrinsicDuration;
    private int timeStart;
    private int timeEnd;
    private int timelineFrom;
    private int timelineTo;
    private int fadeIn;
    private int fadeOut;
    private int fadeInMax = -1;
    private int fadeOutMax = -1;
    private int fadeMin = -1;
    private int sortWeight = DEFAULT_SORT_WEIGHT;
    private String mediaFilePath;

    protected MediaObject() {
        this.id = hashCode();
    }

    protected MediaObject(MediaObject copy) {
        this();
        if (copy == null) {
            return;
        }
        this.data.putAll(copy.data);
        this.bytes.putAll(copy.bytes);
        for (Map.Entry<Integer, ArrayList<Long>> e : copy.arrays.entrySet()) {
            this.arrays.put(e.getKey(), new ArrayList<Long>(e.getValue()));
        }
        this.externals.putAll(copy.externals);
        this.sourcePaths.putAll(copy.sourcePaths);
        this.flags = copy.flags;
        this.id = copy.id;
        this.width = copy.width;
        this.height = copy.height;
        this.intrinsicDuration = copy.intrinsicDuration;
        this.timeStart = copy.timeStart;
        this.timeEnd = copy.timeEnd;
        this.timelineFrom = copy.timelineFrom;
        this.timelineTo = copy.timelineTo;
        this.fadeIn = copy.fadeIn;
        this.fadeOut = copy.fadeOut;
        this.fadeInMax = copy.fadeInMax;
        this.fadeOutMax = copy.fadeOutMax;
        this.fadeMin = copy.fadeMin;
        this.sortWeight = copy.sortWeight;
        this.mediaFilePath = copy.mediaFilePath;
    }

    protected abstract int getMediaObjectType();

    @Override
    public abstract MediaObject clone();

    // ---- the engine's indexed storage, held here in Java ----

    protected boolean native_setData(int index, long value) {
        data.put(index, value);
        return true;
    }

    protected int native_setData(int index, byte[] value) {
        if (value == null) {
            bytes.remove(index);
        } else {
            bytes.put(index, value.clone());
        }
        return 0;
    }

    protected long native_getLong(int index) {
        Long value = data.get(index);
        return value == null ? 0 : value;
    }

    protected int native_getInteger(int index) {
        return (int) native_getLong(index);
    }

    /** Sets slot idx of list index, or appends when idx is negative or just past the end. */
    protected int native_setArrayData(int index, int idx, long value) {
        ArrayList<Long> list = arrays.get(index);
        if (list == null) {
            list = new ArrayList<Long>();
            arrays.put(index, list);
        }
        if (idx < 0 || idx >= list.size()) {
            while (idx > list.size()) {
                list.add(0L);
            }
            list.add(value);
            return list.size() - 1;
        }
        list.set(idx, value);
        return idx;
    }

    protected long native_getArrayData(int index, int idx) {
        ArrayList<Long> list = arrays.get(index);
        return list == null || idx < 0 || idx >= list.size() ? 0 : list.get(idx);
    }

    protected int native_getArrayDataSize(int index) {
        ArrayList<Long> list = arrays.get(index);
        return list == null ? 0 : list.size();
    }

    /** Returns the number of removed entries, or -1 when the list did not exist. */
    protected int native_removeArrayData(int index) {
        ArrayList<Long> list = arrays.remove(index);
        return list == null ? -1 : list.size();
    }

    protected void setExternalProperty(int index, long value) {
        externals.put(index, value);
    }

    protected void appendFlag(long flag) {
        flags |= flag;
    }

    protected void removeFlag(long flag) {
        flags &= ~flag;
    }

    protected boolean existsFlag(long flag) {
        return (flags & flag) == flag;
    }

    // ---- rectangles packed as four signed 16-bit values ----

    protected static long rectToLong(Rect rc) {
        return pack(rc.left, rc.top, rc.right, rc.bottom);
    }

    /** A RectF holds relative coordinates; they are kept in ten-thousandths. */
    protected static long rectToLong(RectF rc) {
        return pack(Math.round(rc.left * 10000), Math.round(rc.top * 10000),
                Math.round(rc.right * 10000), Math.round(rc.bottom * 10000));
    }

    protected static Rect longToRect(long value) {
        return new Rect((short) (value >> 48), (short) (value >> 32), (short) (value >> 16), (short) value);
    }

    private static long pack(int l, int t, int r, int b) {
        return ((long) (clamp(l) & 0xFFFF) << 48) | ((long) (clamp(t) & 0xFFFF) << 32)
                | ((long) (clamp(r) & 0xFFFF) << 16) | (long) (clamp(b) & 0xFFFF);
    }

    private static int clamp(int v) {
        return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
    }

    /**
     * The largest centred rectangle of the given aspect ratio inside width x height, into
     * outRect. A non-positive ratio takes the whole area.
     */
    public static void getClipSrcRect(int width, int height, float aspectRatio, Rect outRect) {
        if (outRect == null) {
            return;
        }
        if (aspectRatio <= 0 || width <= 0 || height <= 0) {
            outRect.set(0, 0, Math.max(width, 0), Math.max(height, 0));
            return;
        }
        float srcRatio = width / (float) height;
        if (srcRatio > aspectRatio) {
            int w = Math.round(height * aspectRatio);
            int left = (width - w) / 2;
            outRect.set(left, 0, left + w, height);
        } else {
            int h = Math.round(width / aspectRatio);
            int top = (height - h) / 2;
            outRect.set(0, top, width, top + h);
        }
    }

    // ---- identity, size, media path ----

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getMediaFilePath() {
        return mediaFilePath;
    }

    public void setMediaFilePath(String path) {
        this.mediaFilePath = path;
    }

    /** Path number index at time; a negative index adds one more path. */
    protected boolean setMediaSourcePath(int index, long time, String path) {
        long key = index < 0 ? sourcePaths.size() + 1000L : index;
        if (path == null) {
            sourcePaths.remove(key);
        } else {
            sourcePaths.put(key, path);
        }
        return true;
    }

    protected String getMediaSourcePath(int index) {
        return sourcePaths.get((long) index);
    }

    // ---- durations and ranges, in milliseconds ----

    public int getIntrinsicDuration() {
        return intrinsicDuration;
    }

    public void setIntrinsicDuration(int duration) {
        this.intrinsicDuration = duration;
    }

    public int getTimeStart() {
        return timeStart;
    }

    /** The end of the used source range; the intrinsic duration until a range is set. */
    public int getTimeEnd() {
        return timeEnd > timeStart ? timeEnd : intrinsicDuration;
    }

    public boolean setTimeRange(int start, int end) {
        this.timeStart = Math.max(0, start);
        this.timeEnd = Math.max(0, end);
        return true;
    }

    public int getDuration() {
        return getDuration(false);
    }

    protected int getDuration(boolean origin) {
        return Math.max(0, getTimeEnd() - timeStart);
    }

    public int getTimelineFrom() {
        return timelineFrom;
    }

    public int getTimelineTo() {
        return timelineTo;
    }

    public boolean setTimelineRange(int from, int to) {
        this.timelineFrom = from;
        this.timelineTo = to;
        return true;
    }

    public void setFadeInOut(int fadeIn, int fadeOut) {
        this.fadeIn = fadeIn;
        this.fadeOut = fadeOut;
    }

    public void setFadeInOutMax(int fadeInMax, int fadeOutMax, int min) {
        this.fadeInMax = fadeInMax;
        this.fadeOutMax = fadeOutMax;
        this.fadeMin = min;
    }

    // ---- sort order in the editor's list ----

    public int getSortWeight() {
        return sortWeight;
    }

    public void setSortWeight(int sortWeight) {
        this.sortWeight = sortWeight;
    }

    public void resetSortWeight() {
        this.sortWeight = DEFAULT_SORT_WEIGHT;
    }

    public boolean isDefaultSortWeight() {
        return sortWeight == DEFAULT_SORT_WEIGHT;
    }

    public void recycle() {
        data.clear();
        bytes.clear();
        arrays.clear();
        externals.clear();
        sourcePaths.clear();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public String toString() {
        return String.format("%s(id:%d,path:%s,time:%d-%d,timeline:%d-%d)", getClass().getSimpleName(),
                id, mediaFilePath, timeStart, timeEnd, timelineFrom, timelineTo);
    }

    // ---- Parcelable ----

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(intrinsicDuration);
        out.writeInt(timeStart);
        out.writeInt(timeEnd);
        out.writeInt(timelineFrom);
        out.writeInt(timelineTo);
        out.writeInt(fadeIn);
        out.writeInt(fadeOut);
        out.writeInt(fadeInMax);
        out.writeInt(fadeOutMax);
        out.writeInt(fadeMin);
        out.writeInt(sortWeight);
        out.writeLong(this.flags);
        out.writeString(mediaFilePath);
        out.writeInt(data.size());
        for (Map.Entry<Integer, Long> e : data.entrySet()) {
            out.writeInt(e.getKey());
            out.writeLong(e.getValue());
        }
        out.writeInt(externals.size());
        for (Map.Entry<Integer, Long> e : externals.entrySet()) {
            out.writeInt(e.getKey());
            out.writeLong(e.getValue());
        }
        out.writeInt(bytes.size());
        for (Map.Entry<Integer, byte[]> e : bytes.entrySet()) {
            out.writeInt(e.getKey());
            out.writeByteArray(e.getValue());
        }
        out.writeInt(sourcePaths.size());
        for (Map.Entry<Long, String> e : sourcePaths.entrySet()) {
            out.writeLong(e.getKey());
            out.writeString(e.getValue());
        }
        out.writeInt(arrays.size());
        for (Map.Entry<Integer, ArrayList<Long>> e : arrays.entrySet()) {
            out.writeInt(e.getKey());
            out.writeInt(e.getValue().size());
            for (Long v : e.getValue()) {
                out.writeLong(v);
            }
        }
    }

    protected void readFromParcel(Parcel in) {
        id = in.readInt();
        width = in.readInt();
        height = in.readInt();
        intrinsicDuration = in.readInt();
        timeStart = in.readInt();
        timeEnd = in.readInt();
        timelineFrom = in.readInt();
        timelineTo = in.readInt();
        fadeIn = in.readInt();
        fadeOut = in.readInt();
        fadeInMax = in.readInt();
        fadeOutMax = in.readInt();
        fadeMin = in.readInt();
        sortWeight = in.readInt();
        flags = in.readLong();
        mediaFilePath = in.readString();
        data.clear();
        for (int n = in.readInt(); n > 0; n--) {
            data.put(in.readInt(), in.readLong());
        }
        externals.clear();
        for (int n = in.readInt(); n > 0; n--) {
            externals.put(in.readInt(), in.readLong());
        }
        bytes.clear();
        for (int n = in.readInt(); n > 0; n--) {
            int key = in.readInt();
            bytes.put(key, in.createByteArray());
        }
        sourcePaths.clear();
        for (int n = in.readInt(); n > 0; n--) {
            long key = in.readLong();
            sourcePaths.put(key, in.readString());
        }
        arrays.clear();
        for (int n = in.readInt(); n > 0; n--) {
            int key = in.readInt();
            ArrayList<Long> list = new ArrayList<Long>();
            for (int c = in.readInt(); c > 0; c--) {
                list.add(in.readLong());
            }
            arrays.put(key, list);
        }
    }
}
