/*
 * Base for transitions between two visual media objects. A subclass makes overlap copies of the
 * two clips with createOverlapObjects. On each applyOutputRectangle, if the transition is not
 * applied yet or the render size has changed, it trims those copies to the transition span and
 * calls the subclass onApply. It then writes both copies' native handles into native array slot 2.
 * The live clips are looked up through the editor by id, so their durations and neighbouring
 * transitions drive the trimming.
 */
package com.rd.xpk.editor.modal;

import android.os.Parcel;

import com.rd.xpk.editor.EnhanceVideoEditor;

/**
 * 表示转场特技的类
 */
public abstract class Transition extends MediaObject implements OutputRectTarget {
    /**
     * True after onApply succeeded for the current render size; it is parceled and is reset when
     * the size changes.
     */
    private boolean applied;
    /**
     * Copy of the clip before the transition, keeping that clip's id; overlapOut is the matching
     * copy of the clip after it.
     */
    private VisualMediaObject overlapIn;
    private VisualMediaObject overlapOut;
    /**
     * Requested transition length; it bounds the trimmed overlap spans and is the reported
     * duration until applied.
     */
    protected int m_nTransitionTime;
    /**
     * Clips passed to the constructor; when set they take priority over editor lookup. They are
     * not parceled.
     */
    private VisualMediaObject explicitIn;
    private VisualMediaObject explicitOut;

    protected Transition() {
        this.m_nTransitionTime = 0;
    }

    protected Transition(Transition t) {
        super(t);
        this.m_nTransitionTime = 0;
    }

    protected Transition(VisualMediaObject in, VisualMediaObject out) {
        this.m_nTransitionTime = 0;
        this.explicitIn = in;
        this.explicitOut = out;
    }

    /**
     * With false, returns the stored copy. With true, it prefers explicitIn, then the editor
     * object whose id matches the copy, and falls back to the copy when there is no editor or no
     * match.
     */
    private VisualMediaObject findOverlapIn(boolean findFromEditor, EnhanceVideoEditor editor) {
        VisualMediaObject _overlapIn = this.overlapIn;
        if (findFromEditor) {
            if (this.explicitIn != null) {
                return this.explicitIn;
            }
            if (!(this.overlapIn == null || editor == null)) {
                VisualMediaObject target = (VisualMediaObject) editor.getMediaObjectById(this.overlapIn.getId());
                if (target != null) {
                    return target;
                }
            }
        }
        return _overlapIn;
    }

    /**
     * Trimming runs before onApply so the subclass works with the final spans.
     */
    private boolean applyTransition(EnhanceVideoEditor editor) {
        applyOverlapObjectsTime(editor);
        return onApply(editor);
    }

    private VisualMediaObject findOverlapOut(boolean findFormEditor, EnhanceVideoEditor editor) {
        VisualMediaObject _overlapOut = this.overlapOut;
        if (findFormEditor) {
            if (this.explicitOut != null) {
                return this.explicitOut;
            }
            if (!(this.overlapOut == null || editor == null)) {
                VisualMediaObject target = (VisualMediaObject) editor.getMediaObjectById(this.overlapOut.getId());
                if (target != null) {
                    return target;
                }
            }
        }
        return _overlapOut;
    }

    /**
     * The applied flag is reset only when a previous non-zero width or height differs, so the
     * first sizing does not force a second apply. Slot 2 is refilled on every call, with 0 for a
     * missing copy.
     */
    @Override
    public void applyOutputRectangle(int renderWidth, int renderHeight, EnhanceVideoEditor editor) {
        synchronized (this) {
            synchronized (this) {
                if (renderWidth != getWidth() && getWidth() != 0 || renderHeight != getHeight() && getHeight() != 0) {
                    this.applied = false;
                }
                setWidth(renderWidth);
                setHeight(renderHeight);
                if (!this.applied) {
                    this.applied = applyTransition(editor);
                }
                native_setArrayData(2, 0, this.overlapIn == null ? 0 : this.overlapIn.m_lNativeHandle);
                native_setArrayData(2, 1, this.overlapOut == null ? 0 : this.overlapOut.m_lNativeHandle);
            }
        }
    }

    /**
     * Needs a non-null editor whenever a copy exists. The in copy keeps its end and spans max(300,
     * min(live duration - 300 - that clip's earlier transition, m_nTransitionTime)). A 2000 clip
     * with no earlier transition and a 1000 transition gets 1000; a 1000 clip after an 800
     * transition gives -100, raised to 300. The out copy is trimmed from its start the same way.
     */
    protected void applyOverlapObjectsTime(EnhanceVideoEditor editor) {
        final int IN_MEMBER_TRANSITION_DURATION = 300;
        if (this.overlapIn != null) {
            int transitionDurationIN = 0;
            VisualMediaObject overlapIn = findOverlapIn(true, editor);
            Transition inTransition = (Transition) editor.getMediaObjectById(overlapIn.getInTransitionId());
            if (inTransition != null) {
                transitionDurationIN = inTransition.getDuration();
            }
            int timeEnd = this.overlapIn.getTimeEnd();
            int i = IN_MEMBER_TRANSITION_DURATION;
            this.overlapIn.setTimeRange(timeEnd - Math.max(i, Math.min((overlapIn.getDuration(true) - i) - transitionDurationIN, this.m_nTransitionTime)), timeEnd);
        }
        if (this.overlapOut != null) {
            int transitionDurationOUT = 0;
            VisualMediaObject overlapOut = findOverlapOut(true, editor);
            Transition outTransition = (Transition) editor.getMediaObjectById(overlapOut.getOutTransitionId());
            if (outTransition != null) {
                transitionDurationOUT = outTransition.getDuration();
                // If this transition, the clip's following transition and the 300 minimum don't
                // fit in the clip, half the clip's unscaled length is used as the following
                // transition's share instead.
                if ((this.m_nTransitionTime + transitionDurationOUT) + IN_MEMBER_TRANSITION_DURATION > overlapOut.getDuration()) {
                    transitionDurationOUT = overlapOut.getDuration(true) / 2;
                }
            }
            int timeStart = this.overlapOut.getTimeStart();
            int timeEnd = Math.min(Math.max(IN_MEMBER_TRANSITION_DURATION, (overlapOut.getDuration(true) - IN_MEMBER_TRANSITION_DURATION) - transitionDurationOUT), this.m_nTransitionTime) + timeStart;
            this.overlapOut.setTimeRange(timeStart, timeEnd);
        }
        // The longer copy is cut to the shorter span, with videos scaled by speed because
        // VideoObject divides duration by speed: at speed 2, a 500 span needs 1000 of source.
        if (this.overlapIn != null && this.overlapOut != null && this.overlapIn.getDuration() != this.overlapOut.getDuration()) {
            int min = Math.min(this.overlapIn.getDuration(), this.overlapOut.getDuration());
            if (this.overlapIn.getDuration() != min) {
                int timeEnd2 = this.overlapIn.getTimeEnd();
                if (this.overlapIn instanceof VideoObject) {
                    this.overlapIn.setTimeRange(timeEnd2 - (int) (((VideoObject) this.overlapIn).getSpeed() * min), timeEnd2);
                } else {
                    this.overlapIn.setTimeRange(timeEnd2 - min, timeEnd2);
                }
            }
            if (this.overlapOut.getDuration() != min) {
                int timeStart2 = this.overlapOut.getTimeStart();
                if (this.overlapOut instanceof VideoObject) {
                    this.overlapOut.setTimeRange(timeStart2, (int) (((VideoObject) this.overlapOut).getSpeed() * min) + timeStart2);
                } else {
                    this.overlapOut.setTimeRange(timeStart2, timeStart2 + min);
                }
            }
        }
    }

    /**
     * Creates a transition of the same kind between the two given objects; the no-argument clone
     * below throws.
     */
    public abstract Transition clone(VisualMediaObject visualMediaObject, VisualMediaObject visualMediaObject2);

    @Override
    public MediaObject clone() {
        throw new RuntimeException("Not support!");
    }

    protected void createOverlapObjects(VisualMediaObject inputIn, VisualMediaObject inputOut) {
        createOverlapObjects(inputIn, inputOut, false);
    }

    /**
     * Videos are copied with the VideoObject copy constructor and other objects with clone(); with
     * createImageInstance both copies are blank ImageObjects. Each copy takes its input's id so
     * later editor lookups find the original, and real copies get the move animation.
     */
    protected void createOverlapObjects(VisualMediaObject inputIn, VisualMediaObject inputOut, boolean createImageInstance) {
        if (createImageInstance) {
            this.overlapIn = new ImageObject();
        } else if (inputIn instanceof VideoObject) {
            this.overlapIn = new VideoObject((VideoObject) inputIn);
        } else {
            this.overlapIn = (VisualMediaObject) inputIn.clone();
        }
        this.overlapIn.setId(inputIn.getId());
        if (createImageInstance) {
            this.overlapOut = new ImageObject();
        } else if (inputOut instanceof VideoObject) {
            this.overlapOut = new VideoObject((VideoObject) inputOut);
        } else {
            this.overlapOut = (VisualMediaObject) inputOut.clone();
        }
        this.overlapOut.setId(inputOut.getId());
        if (!createImageInstance) {
            this.overlapIn.setAnimationType(AnimationType.MO_ANIMATION_TYPE_MOVE);
            this.overlapOut.setAnimationType(AnimationType.MO_ANIMATION_TYPE_MOVE);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (this.overlapIn != null) {
            this.overlapIn.finalize();
            this.overlapIn = null;
        }
        if (this.overlapOut != null) {
            this.overlapOut.finalize();
            this.overlapOut = null;
        }
    }

    @Override
    public int getDuration() {
        // Before apply this is the requested time; afterwards it is the trimmed in copy's
        // duration, which clamping can make differ. getIntrinsicDuration matches.
        return (this.overlapIn == null || !this.applied) ? this.m_nTransitionTime : this.overlapIn.getDuration();
    }

    @Override
    public int getIntrinsicDuration() {
        return (this.overlapIn == null || !this.applied) ? this.m_nTransitionTime : this.overlapIn.getDuration();
    }

    @Override
    protected int getMediaObjectType() {
        // Reports type 2 and, as a side effect, resets the id to hashCode().
        setId(hashCode());
        return 2;
    }

    protected VisualMediaObject getOverlapIn() {
        return getOverlapIn(false);
    }

    /**
     * Passes no editor, so true only adds the explicitIn preference.
     */
    protected VisualMediaObject getOverlapIn(boolean findFromEditor) {
        return findOverlapIn(findFromEditor, null);
    }

    protected VisualMediaObject getOverlapOut() {
        return getOverlapOut(false);
    }

    protected VisualMediaObject getOverlapOut(boolean findFormEditor) {
        return findOverlapOut(findFormEditor, null);
    }

    protected boolean isOverlapObjectsSameId() {
        return this.overlapIn != null && this.overlapOut != null && this.overlapIn.getId() == this.overlapOut.getId();
    }

    protected abstract boolean onApply(EnhanceVideoEditor enhanceVideoEditor);

    /**
     * Reads in writeToParcel's order: the applied byte, the transition time, then for each copy a
     * presence byte, with 1 followed by the parcelable.
     */
    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        this.applied = in.readByte() == (byte) 1;
        this.m_nTransitionTime = in.readInt();
        if (in.readByte() == (byte) 1) {
            this.overlapIn = (VisualMediaObject) in.readParcelable(ImageObject.class.getClassLoader());
        }
        if (in.readByte() == (byte) 1) {
            this.overlapOut = (VisualMediaObject) in.readParcelable(ImageObject.class.getClassLoader());
        }
    }

    @Override
    public void recycle() {
        super.recycle();
        if (this.overlapIn != null) {
            this.overlapIn.recycle();
            this.overlapIn = null;
        }
        if (this.overlapOut != null) {
            this.overlapOut.recycle();
            this.overlapOut = null;
        }
    }

    protected void setOverlapObjects(VisualMediaObject in, VisualMediaObject out) {
        this.overlapIn = in;
        this.overlapOut = out;
    }

    /**
     * Gives both copies the in copy's hash as id, so isOverlapObjectsSameId then returns true when
     * both exist.
     */
    protected void setOverlapObjectsSameId() {
        if (this.overlapIn != null) {
            this.overlapIn.setId(this.overlapIn.hashCode());
        }
        if (this.overlapOut != null) {
            this.overlapOut.setId(this.overlapIn.hashCode());
        }
    }

    /**
     * Links this as the first clip's out transition and the second clip's in transition;
     * applyOverlapObjectsTime reads these back through the transition ids.
     */
    protected void setTransitionInputObjectsStatus(VisualMediaObject in, VisualMediaObject out) {
        in.setOutTransition(this);
        out.setInTransition(this);
    }

    public abstract void setTransitionTime(int i);

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeByte(this.applied ? (byte) 1 : (byte) 0);
        out.writeInt(this.m_nTransitionTime);
        if (this.overlapIn != null) {
            out.writeByte((byte) 1);
            out.writeParcelable(this.overlapIn, flags);
        } else {
            out.writeByte((byte) 0);
        }
        if (this.overlapOut != null) {
            out.writeByte((byte) 1);
            out.writeParcelable(this.overlapOut, flags);
            return;
        }
        out.writeByte((byte) 0);
    }
}
