// Stand-in for the RD SDK RepeatProcessor: marks the first video clip to repeat. The list is
// changed in place and returned.
package com.rd.vecore.utils.editor;

import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.modal.VisualMediaObject;

import java.util.List;

public class RepeatProcessor implements EffectDispatcher.Processor {

    @Override
    public List<VisualMediaObject> process(List<VisualMediaObject> inVideoList, float start, float end, Object... objs) {
        if (inVideoList == null || inVideoList.isEmpty()) {
            return inVideoList;
        }
        VideoObject video = EffectDispatcher.firstVideoObject(inVideoList);
        if (video != null) {
            video.enableRepeat(true);
        }
        return inVideoList;
    }
}
