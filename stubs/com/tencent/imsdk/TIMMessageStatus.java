// Stand-in for Tencent IM SDK (com.tencent.imsdk): send status of a message.
package com.tencent.imsdk;

public enum TIMMessageStatus {
    Sending, SendSucc, SendFail, HasDeleted, HasRevoked
}
