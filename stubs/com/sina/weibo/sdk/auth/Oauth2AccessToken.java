// Stand-in for the Weibo SDK 4.x (com.sina.weibo.sdk.auth): a sign-in token (never issued by the stand-in).
package com.sina.weibo.sdk.auth;

public class Oauth2AccessToken {
    private String token = "";
    private long expiresTime;

    public boolean isSessionValid() {
        return token != null && !token.isEmpty() && System.currentTimeMillis() < expiresTime;
    }

    public String getToken() {
        return token;
    }

    public long getExpiresTime() {
        return expiresTime;
    }
}
