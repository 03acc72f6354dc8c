// Stand-in for the RD SDK VideoEditorCore: what the editor and the playback view share (sources,
// custom filters, noise suppression level, reset).
package com.rd.xpk.editor;

import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.MediaObject;

public interface VideoEditorCore {
    boolean addDataSource(MediaObject dataSource);

    boolean addAudioSource(AudioObject audioObject, boolean isLoop);

    int getAudioNsLevel();

    boolean setAudioNsLevel(int level);

    int registerCustomFilter(String path);

    void reset();
}
