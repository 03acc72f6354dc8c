// Stand-in for the RD SDK MvInfo: an MV config as used for one build; the head objects (shown
// before the video) and the others, optionally without the MV's music.
package com.rd.vecore.models.mv;

import com.rd.vecore.models.internal.MVConfig;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.MediaObject;

import java.util.ArrayList;
import java.util.List;

public class MvInfo extends MVConfig {
    private final List<MediaObject> headObjects = new ArrayList<MediaObject>();

    public MvInfo(MVConfig config) {
        super(config);
    }

    public List<MediaObject> getMediaObjects(boolean head, boolean removeMusic) {
        List<MediaObject> source = head ? headObjects : getMediaObjects();
        List<MediaObject> result = new ArrayList<MediaObject>();
        for (MediaObject m : source) {
            if (!(removeMusic && m instanceof AudioObject)) {
                result.add(m);
            }
        }
        return result;
    }
}
