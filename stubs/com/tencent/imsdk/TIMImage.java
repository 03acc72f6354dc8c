// Stand-in for Tencent IM SDK (com.tencent.imsdk): one size of an image element; the file lives at the IM relay
// of the backend stand-in ({host}/im/file/<uuid>).
package com.tencent.imsdk;

public class TIMImage {
    private final TIMImageType type;
    private final String uuid;

    TIMImage(TIMImageType type, String uuid) {
        this.type = type;
        this.uuid = uuid;
    }

    public TIMImageType getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    public String getUrl() {
        return IMRelay.fileUrl(uuid);
    }

    /** Downloads the file to path, then calls back on the main thread. */
    public void getImage(String path, TIMCallBack cb) {
        IMRelay.download(uuid, path, cb);
    }
}
