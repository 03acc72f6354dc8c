/*
 * Maps effect types to processors that rewrite a list of visual media objects; slow motion and
 * repeat are registered when the class loads. process picks the processor for the effect's type.
 * It passes the list, the effect's start and end times and any extra arguments. firstVideoObject
 * gives processors the first video in a list, unwrapping a group.
 */
package com.rd.vecore.utils.editor;

import com.rd.vecore.models.EffectResource;
import com.rd.vecore.models.EffectType;
import com.rd.xpk.editor.modal.MediaObjectGroup;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.modal.VisualMediaObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 特效处理器分发类
 **/

public class EffectDispatcher {
    private static Map<EffectType, Processor> processors = new HashMap<EffectType, Processor>();

    /**
     * 从视频集合中获取第一个视频对象
     */
    static VideoObject firstVideoObject(List<VisualMediaObject> inVideoList) {
        // Takes the first element, or a group's first child, and casts it to VideoObject. An empty
        // list makes get(0) throw.
        VisualMediaObject visualMediaObject = inVideoList.get(0);
        return visualMediaObject instanceof MediaObjectGroup ? (VideoObject) ((MediaObjectGroup) visualMediaObject)
                .getChildAt(0) : (VideoObject) visualMediaObject;
    }

    private static void register(EffectType eff, Processor p) {
        // Registering a type twice replaces the earlier processor.
        processors.put(eff, p);
    }

    static {
        register(EffectType.SLOW, new SlowMotionProcessor());
        register(EffectType.REPEAT, new RepeatProcessor());
    }

    public static List<VisualMediaObject> process(EffectResource eff,
                                                  List<VisualMediaObject> inVideoList, Object... objs) {
        Processor p = processors.get(eff.getEffectType());
        // Returns null, not the input list, when the range is empty or reversed or no processor is
        // registered for the type.
        return eff.getTimeStart() < eff.getTimeEnd() && p != null ? p.process(
                inVideoList, eff.getTimeStart(), eff.getTimeEnd(), objs) : null;
    }

    public interface Processor {
        List<VisualMediaObject> process(List<VisualMediaObject> inVideoList,
                                        float start, float end, Object... objs);
    }

}
