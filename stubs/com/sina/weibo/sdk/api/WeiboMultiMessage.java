// Stand-in for the Weibo SDK 4.x (com.sina.weibo.sdk.api): a share message (text and image parts).
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}
