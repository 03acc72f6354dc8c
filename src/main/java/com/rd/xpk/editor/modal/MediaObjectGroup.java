/*
 * Holds an ordered list of visual media objects as one group object, with a matching id-keyed
 * index that rejects duplicates. Adding with layout requested, removing and parceling all go
 * through the private layout step. That step places children that have no timeline range back to
 * back, registers every child's native handle in native array slot 7, and sets the group's
 * intrinsic duration to the furthest child end. Flag 4 is set once a child of type 0 or 1 is
 * added, and only clear() removes it. Output size and aspect ratio queries are passed down to the
 * children or derived from them.
 */
package com.rd.xpk.editor.modal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.rd.xpk.editor.EnhanceVideoEditor;

import java.util.ArrayList;
import java.util.List;

/**
 * 表示媒体组，可插入多个图片/视频对象,但不可插入转场特技
 */
public class MediaObjectGroup extends VisualMediaObject {
    /**
     * Rebuilds a group through the private Parcel constructor, which creates the collections
     * before any data is read.
     */
    public static final Parcelable.Creator<MediaObjectGroup> CREATOR = new Parcelable.Creator<MediaObjectGroup>() {
        @Override
        public MediaObjectGroup createFromParcel(Parcel in) {
            return new MediaObjectGroup(in);
        }

        @Override
        public MediaObjectGroup[] newArray(int size) {
            return new MediaObjectGroup[size];
        }
    };
    /**
     * Children in insertion order; this order decides the back-to-back timeline layout and the
     * order of handles in native slot 7.
     */
    private ArrayList<VisualMediaObject> children;
    /**
     * Index of children by getId(), kept in step with children; addChild uses it to refuse an
     * object whose id is already present.
     */
    private SparseArray<VisualMediaObject> childrenById;
    /**
     * Set by setDisAspectRatio and used by getDisAspectRatio when the base ratio is missing and
     * there is not exactly one child; 0 means unset.
     */
    private float fallbackAspectRatio;

    public MediaObjectGroup() {
        this((List<VisualMediaObject>) null);
    }

    /**
     * The fields must exist before readFromParcel runs, because it calls clear() and addChild on
     * them.
     */
    private MediaObjectGroup(Parcel in) {
        this.children = new ArrayList<>();
        this.childrenById = new SparseArray<>();
        this.fallbackAspectRatio = 0.0f;
        readFromParcel(in);
    }

    /**
     * Adds the source's child instances themselves, not copies, so both groups share children;
     * layout runs once, on the last add.
     */
    public MediaObjectGroup(MediaObjectGroup g) {
        super(g);
        this.children = new ArrayList<>();
        this.childrenById = new SparseArray<>();
        this.fallbackAspectRatio = 0.0f;
        for (int i = 0; i < g.children.size(); i++) {
            addChild(g.children.get(i), i == g.children.size() - 1);
        }
    }

    /**
     * Layout is requested only for the last child, so the timeline and native slot 7 are rebuilt
     * once for the whole list; a null or empty list skips layout entirely.
     */
    public MediaObjectGroup(List<VisualMediaObject> children) {
        this.children = new ArrayList<>();
        this.childrenById = new SparseArray<>();
        this.fallbackAspectRatio = 0.0f;
        setSingleSlideGroupFlag(false);
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                addChild(children.get(i), i == children.size() - 1);
            }
        }
    }

    private MediaObjectGroup setSingleSlideGroupFlag(boolean v) {
        if (v) {
            appendFlag(4L);
        } else {
            removeFlag(4L);
        }
        return this;
    }

    /**
     * Throws rather than returns, so getChildAt never reaches the list access for a bad index;
     * index 3 in a three-child group gives "Invalid index 3, size is 3".
     */
    private static IndexOutOfBoundsException createIndexOutOfBoundsException(int index, int count) {
        throw new IndexOutOfBoundsException("Invalid index " + index + ", size is " + count);
    }

    /**
     * Lays out from scratch. Slot 7 is emptied, then each child with both timeline ends <= 0 is
     * placed at the running total, while a child that already has a range only raises the total to
     * its end. Example: untimed children of 2000 and 3000 get 0–2000 and 2000–5000, and the group
     * duration becomes 5000; a timed child ending at 8000 raises it to 8000.
     */
    private void applyDefaultBackgroundFilter() {
        int totalTime = 0;
        native_removeArrayData(7);
        for (MediaObject m : this.children) {
            if (m.getTimelineFrom() <= 0 && m.getTimelineTo() <= 0) {
                m.setTimelineRange(totalTime, m.getDuration() + totalTime);
                totalTime += m.getDuration();
            } else {
                totalTime = Math.max(totalTime, m.getTimelineTo());
            }
            native_setArrayData(7, -1, m.m_lNativeHandle);
        }
        setIntrinsicDuration(totalTime);
    }

    /**
     * Adds without layout, so the timeline, duration and slot 7 stay stale until a later layout
     * pass such as removeChild or addChild with true.
     */
    public boolean addChild(VisualMediaObject obj) {
        return addChild(obj, false);
    }

    /**
     * Returns false and changes nothing for a duplicate id. A child of type 0 or 1 (VideoObject
     * reports 1) sets flag 4, checked after insertion and layout.
     */
    public boolean addChild(VisualMediaObject obj, boolean applyDefaultBackgroundFilter) {
        if (this.childrenById.get(obj.getId()) == null) {
            this.children.add(obj);
            this.childrenById.put(obj.getId(), obj);
            if (applyDefaultBackgroundFilter) {
                applyDefaultBackgroundFilter();
            }
            if (obj.getMediaObjectType() == 0 || obj.getMediaObjectType() == 1) {
                setSingleSlideGroupFlag(true);
            }
            return true;
        }
        return false;
    }

    /**
     * Children are sized first; the group adopts the render size only when one of its intrinsic
     * dimensions is 0, then the base class applies its rectangle.
     */
    @Override
    public void applyOutputRectangle(int renderWidth, int renderHeight, EnhanceVideoEditor editor) {
        for (VisualMediaObject v : this.children) {
            v.applyOutputRectangle(renderWidth, renderHeight, editor);
        }
        if (getIntrinsicWidth() == 0 || getIntrinsicHeight() == 0) {
            setWidth(renderWidth);
            setHeight(renderHeight);
        }
        super.applyOutputRectangle(renderWidth, renderHeight, editor);
    }

    /**
     * Resets everything the children feed: both indexes, duration, native slot 7 and flag 4;
     * fallbackAspectRatio is kept.
     */
    public void clear() {
        this.children.clear();
        this.childrenById.clear();
        setIntrinsicDuration(0);
        native_removeArrayData(7);
        setSingleSlideGroupFlag(false);
    }

    @Override
    public MediaObject clone() {
        return new MediaObjectGroup(this);
    }

    public MediaObject getChildAt(int index) {
        if (index < 0 || index >= getChildCount()) {
            createIndexOutOfBoundsException(index, getChildCount());
        }
        return this.children.get(index);
    }

    public int getChildCount() {
        return this.children.size();
    }

    @Override
    public float getDisAspectRatio(float themeOutputAspectRatio) {
        float aspectRatio = super.getDisAspectRatio(themeOutputAspectRatio);
        if (aspectRatio == 0.0f || Float.compare(aspectRatio, Float.NaN) == 0) {
            if (this.children.size() == 1) {
                aspectRatio = this.children.get(0).getDisAspectRatio(themeOutputAspectRatio);
            } else if (this.fallbackAspectRatio > 0.0f) {
                aspectRatio = this.fallbackAspectRatio;
            } else {
            	return EnhanceVideoEditor.getMediaObjectOutSize(new ArrayList(this.children), null, themeOutputAspectRatio, 640, false, false);
            }
        }
        return aspectRatio;
    }

    /**
     * Reports type 4 and, as a side effect, resets the id to hashCode().
     */
    @Override
    protected int getMediaObjectType() {
        setId(hashCode());
        return 4;
    }

    public boolean isSingleSlideGroupEnabled() {
        return existsFlag(4L);
    }

    /**
     * Reads in writeToParcel's order: base fields, a Bundle holding the children under "chlid",
     * then the fallback ratio. Existing children are cleared first, and layout runs on the last
     * child read.
     */
    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        Bundle data = new Bundle(getClass().getClassLoader());
        data.readFromParcel(in);
        ArrayList<VisualMediaObject> children = data.getParcelableArrayList("chlid");
        clear();
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                addChild(children.get(i), i == children.size() - 1);
            }
        }
        data.clear();
        this.fallbackAspectRatio = in.readFloat();
    }

    /**
     * Found by id; afterwards the layout pass rebuilds slot 7 and the duration. Flag 4 is not
     * cleared here.
     */
    public boolean removeChild(MediaObject obj) {
        if (this.childrenById.get(obj.getId()) != null) {
            this.children.remove(obj);
            this.childrenById.remove(obj.getId());
            applyDefaultBackgroundFilter();
            return true;
        }
        return false;
    }

    public void setDisAspectRatio(float fallbackAspectRatio) {
        this.fallbackAspectRatio = fallbackAspectRatio;
    }

    @Override
    public void setFilterType(int value) {
        for (MediaObject obj : this.children) {
        	if(obj instanceof ImageObject){
        		((ImageObject)obj).setFilterType(value);
        	}
        }
    }

    @Override
    public boolean setTimelineRange(int start, int end) {
        return super.setTimelineRange(start, end);
    }

    @Override
    public String toString() {
        return String.format("%s,gray apng path:%s,childCount(%d)", new Object[]{super.toString(), getGrayOrAPNGMediaFilePath(), Integer.valueOf(getChildCount())});
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        Bundle data = new Bundle();
        // The Bundle key must be the same one readFromParcel reads.
        data.putParcelableArrayList("chlid", this.children);
        data.writeToParcel(out, flags);
        data.clear();
        out.writeFloat(this.fallbackAspectRatio);
    }
}
