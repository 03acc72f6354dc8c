// Stand-in for the Weibo SDK 4.x (com.sina.weibo.sdk.api): the text part of a share message.
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}
