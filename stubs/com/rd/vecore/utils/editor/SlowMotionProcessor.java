// Stand-in for the RD SDK SlowMotionProcessor: plays the first video clip at a lower speed (the
// first argument, default 0.5). The list is changed in place and returned.
package com.rd.vecore.utils.editor;

import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.modal.VisualMediaObject;

import java.util.List;

public class SlowMotionProcessor implements EffectDispatcher.Processor {
    private static final float DEFAULT_SPEED = 0.5f;

    @Override
    public List<VisualMediaObject> process(List<VisualMediaObject> inVideoList, float start, float end, Object... objs) {
        if (inVideoList == null || inVideoList.isEmpty()) {
            return inVideoList;
        }
        float speed = objs != null && objs.length > 0 && objs[0] instanceof Number
                ? ((Number) objs[0]).floatValue() : DEFAULT_SPEED;
        VideoObject video = EffectDispatcher.firstVideoObject(inVideoList);
        if (video != null) {
            video.setSpeed(speed);
        }
        return inVideoList;
    }
}
