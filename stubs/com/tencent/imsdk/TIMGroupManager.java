// Stand-in for Tencent IM SDK (com.tencent.imsdk): group membership, kept by the IM relay of the backend stand-in.
package com.tencent.imsdk;

public class TIMGroupManager {
    private static final TIMGroupManager INSTANCE = new TIMGroupManager();

    public static TIMGroupManager getInstance() {
        return INSTANCE;
    }

    public void applyJoinGroup(String groupId, String reason, TIMCallBack cb) {
        IMRelay.group("/im/group/join", groupId, cb);
    }

    public void quitGroup(String groupId, TIMCallBack cb) {
        IMRelay.group("/im/group/quit", groupId, cb);
    }
}
