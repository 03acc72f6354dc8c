// Stand-in for Tencent IM SDK (com.tencent.imsdk): image element. On send the file at path is uploaded to the IM relay
// of the backend stand-in; afterwards the element lists its sizes (all served from the uploaded file).
package com.tencent.imsdk;

import java.util.ArrayList;

public class TIMImageElem extends TIMElem {
    private String path = "";
    private int level;
    String uuid;
    long size;

    public TIMImageElem() {
        type = TIMElemType.Image;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    int getLevel() {
        return level;
    }

    public ArrayList<TIMImage> getImageList() {
        ArrayList<TIMImage> list = new ArrayList<>();
        if (uuid != null) {
            list.add(new TIMImage(TIMImageType.Original, uuid));
            list.add(new TIMImage(TIMImageType.Thumb, uuid));
            list.add(new TIMImage(TIMImageType.Large, uuid));
        }
        return list;
    }
}
