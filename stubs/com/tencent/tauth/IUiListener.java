// Stand-in for the QQ open SDK (com.tencent.tauth): listener of QQ sign-in and share results.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
