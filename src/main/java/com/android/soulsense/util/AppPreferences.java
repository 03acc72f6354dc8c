/*
 * Keeps one shared, privately stored key-value file of app settings and cached session values. It
 * exposes typed getters and setters, mostly one pair per key. Every setter opens its own editor,
 * writes one key (or one whole list) and commits at once, so separate setter calls are never
 * grouped into a single write. Every getter falls back to a fixed default when the key is absent.
 * Two lists are stored as a count plus indexed keys, and the generic accessors read and write the
 * same file, so their keys share one namespace with the named accessors.
 */
package com.android.soulsense.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class AppPreferences {

    /**
     * Created on the first getInstance call and kept for the rest of the process, so all callers
     * share one SharedPreferences handle.
     */
    private static AppPreferences sInstance;

    /**
     * The method is synchronized on the class, so threads calling it at the same time for the
     * first time still create only one instance. Storing the application context rather than the
     * caller's context means no activity is kept alive by the singleton.
     */
    public synchronized static AppPreferences getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppPreferences(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * This is the only storage this class touches; every key below lives in this one file.
     */
    private SharedPreferences prefs_appSense;

    private AppPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app. Any component that opens the
        // "soulSense_shared" file by name sees the same values.
        prefs_appSense = context.getSharedPreferences("soulSense_shared", Context.MODE_PRIVATE);
    }

    /**
     * Per the SharedPreferences contract, passing null to putString acts like removing the key, so
     * getWxCode then returns "" again.
     */
    public void setWxCode(String code) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("wx_code", code);
        // commit writes to disk synchronously on the calling thread before returning. Every setter
        // in this class follows the same pattern.
        editor.commit();
    }

    /**
     * Returns "" when no code has been saved, so callers cannot tell an unset value from a saved
     * empty string.
     */
    public String getWxCode() {
        return prefs_appSense.getString("wx_code", "");
    }

    /**
     * Paired with getDefaultTab further down; both use the "default_tab" key.
     */
    public void setDefaultTab(String tab) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("default_tab", tab);
        editor.commit();
    }

    /**
     * Defaults to false, so push reminders count as off until setPushRemind(true) has run once.
     */
    public boolean isPushRemind() {
        return prefs_appSense.getBoolean("push_remind", false);
    }

    public void setPushRemind(boolean push) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putBoolean("push_remind", push);
        editor.commit();
    }

    public boolean isVersionUpdate() {
        return prefs_appSense.getBoolean("version_update", false);
    }

    /**
     * The flag and the URL are committed in separate calls, so a reader running between
     * setVersionUpdate and setVersionUpdateUrl can see the new flag next to the old URL.
     */
    public void setVersionUpdate(boolean update) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putBoolean("version_update", update);
        editor.commit();
    }

    public String getVersionUpdateUrl() {
        return prefs_appSense.getString("version_update_url", "");
    }

    public void setVersionUpdateUrl(String url) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("version_update_url", url);
        editor.commit();
    }

    /**
     * Defaults to true, like the comment, follow and im reminders below; sys_remind is the only
     * reminder key here that defaults to false.
     */
    public boolean isCoolsexyRemind() {
        return prefs_appSense.getBoolean("coolsexy_remind", true);
    }

    public void setCoolsexyRemind(boolean coolsexy) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putBoolean("coolsexy_remind", coolsexy);
        editor.commit();
    }

    public boolean isCommentRemind() {
        return prefs_appSense.getBoolean("comment_remind", true);
    }

    public void setCommentRemind(boolean comment) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putBoolean("comment_remind", comment);
        editor.commit();
    }

    public boolean isFollowRemind() {
        return prefs_appSense.getBoolean("follow_remind", true);
    }

    public void setFollowRemind(boolean follow) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putBoolean("follow_remind", follow);
        editor.commit();
    }

    public boolean isImRemind() {
        return prefs_appSense.getBoolean("im_remind", true);
    }

    public void setImRemind(boolean im) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putBoolean("im_remind", im);
        editor.commit();
    }

    /**
     * Unlike the four reminder getters above it, this one defaults to false.
     */
    public boolean isSysRemind() {
        return prefs_appSense.getBoolean("sys_remind", false);
    }

    public void setSysRemind(boolean sys) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putBoolean("sys_remind", sys);
        editor.commit();
    }

    /**
     * Defaults to false when nothing is stored.
     */
    public boolean isUgcVideoRed() {
        return prefs_appSense.getBoolean("ugc_video_red", false);
    }

    public void setUgcVideoRed(boolean red) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putBoolean("ugc_video_red", red);
        editor.commit();
    }

    public String getDefaultTab() {
        return prefs_appSense.getString("default_tab", "");
    }

    public void setDefaultPhotoTag(String tag) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("default_photo_tag", tag);
        editor.commit();
    }

    /**
     * Falls back to "android" rather than "", so a fresh install reports "android" before
     * setSystem is ever called.
     */
    public String getSystem() {
        return prefs_appSense.getString("system", "android");
    }

    public void setSystem(String sys) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("system", sys);
        editor.commit();
    }

    public boolean isMusicShow() {
        return prefs_appSense.getBoolean("music_show", false);
    }

    public void setMusicShow(boolean show) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putBoolean("music_show", show);
        editor.commit();
    }

    /**
     * Defaults to 3 when no interval has been stored; any int, including zero or a negative
     * number, is returned exactly as saved.
     */
    public int getYoClickInterval() {
        return prefs_appSense.getInt("yo_clickInterval", 3);
    }

    public void setYoClickInterval(int num) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putInt("yo_clickInterval", num);
        editor.commit();
    }

    /**
     * Rebuilds the list from "search_user_num" and the keys user_item_0 to user_item_{n-1}. For
     * example, after saving ["a","b"] it reads a count of 2, then "a" and "b".
     */
    public List<String> getSearchUserList() {
        int size = prefs_appSense.getInt("search_user_num", 0);
        List<String> userList = null;
        // With a count of zero or no count stored, the method returns null rather than an empty
        // list, so callers must check for null.
        if (size > 0) {
            userList = new ArrayList<String>();
            for (int i = 0; i < size; i++) {
                // An index whose key is missing comes back as "", so the list always has exactly
                // the stored count of entries.
                String url = prefs_appSense.getString("user_item_" + i, "");
                userList.add(url);
            }
        }
        return userList;
    }

    /**
     * Writes the count and every item in one editor, so the single commit stores them together.
     * Saving a shorter list leaves the higher user_item_ keys in the file. Those keys are not read
     * back, because the new count bounds the loop: after ["a","b"] and then ["c"], the stored
     * count is 1 and user_item_1 still holds "b".
     */
    public void setSearchUserList(List<String> userList) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        // When ListUtil.isNotEmpty is false, nothing is written or committed, so the previously
        // stored list and count stay as they were.
        if (ListUtil.isNotEmpty(userList)) {
            editor.putInt("search_user_num", userList.size());
            for (int i = 0; i < userList.size(); i++) {
                editor.putString("user_item_" + i, userList.get(i));
            }
            editor.commit();
        }
    }

    /**
     * Uses the same count-plus-index scheme as the search-user list, but with the "search_tab_num"
     * and "tab_item_" keys, so the two lists never overwrite each other.
     */
    public List<String> getSearchTabList() {
        int size = prefs_appSense.getInt("search_tab_num", 0);
        List<String> tabList = null;
        if (size > 0) {
            tabList = new ArrayList<String>();
            for (int i = 0; i < size; i++) {
                String url = prefs_appSense.getString("tab_item_" + i, "");
                tabList.add(url);
            }
        }
        return tabList;
    }

    /**
     * Same rules as setSearchUserList: items are written together with the count in one commit,
     * and nothing is written when ListUtil.isNotEmpty is false.
     */
    public void setSearchTabList(List<String> tabList) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        if (ListUtil.isNotEmpty(tabList)) {
            editor.putInt("search_tab_num", tabList.size());
            for (int i = 0; i < tabList.size(); i++) {
                editor.putString("tab_item_" + i, tabList.get(i));
            }
            editor.commit();
        }
    }

    public String getBattleOpUrl() {
        return prefs_appSense.getString("battle_op_url", "");
    }

    public void setBattleOpUrl(String opUrl) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("battle_op_url", opUrl);
        editor.commit();
    }

    public String getLargerUrl() {
        return prefs_appSense.getString("larger_url", "");
    }

    public void setLargerUrl(String larger) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("larger_url", larger);
        editor.commit();
    }

    /**
     * These first-time flags (ugc_first, post_first, battle_guide) all default to false when
     * absent.
     */
    public boolean isUgcFirst() {
        return prefs_appSense.getBoolean("ugc_first", false);
    }

    public void setUgcFirst(boolean first) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putBoolean("ugc_first", first);
        editor.commit();
    }

    public boolean isPostFirst() {
        return prefs_appSense.getBoolean("post_first", false);
    }

    public void setPostFirst(boolean first) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putBoolean("post_first", first);
        editor.commit();
    }

    public boolean isBattleGuide() {
        return prefs_appSense.getBoolean("battle_guide", false);
    }

    public void setBattleGuide(boolean guide) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putBoolean("battle_guide", guide);
        editor.commit();
    }


    public String getSmallUrl() {
        return prefs_appSense.getString("small_url", "");
    }

    public void setSmallUrl(String small) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("small_url", small);
        editor.commit();
    }

    public String getDefaultPhotoTag() {
        return prefs_appSense.getString("default_photo_tag", "");
    }

    public void setDefaultVoiceTag(String tag) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("default_voice_tag", tag);
        editor.commit();
    }

    public String getDefaultVoiceTag() {
        return prefs_appSense.getString("default_voice_tag", "");
    }

    public void setWxAccessToken(String token) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("wx_access_token", token);
        editor.commit();
    }

    public String getWxAccessToken() {
        return prefs_appSense.getString("wx_access_token", "");
    }

    /**
     * Stores the long exactly as given; this class does not interpret its unit.
     */
    public void setWxExpiresIn(long expires) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putLong("wx_expires_in", expires);
        editor.commit();
    }

    /**
     * Returns 0 when nothing has been saved.
     */
    public long getWxExpiresIn() {
        return prefs_appSense.getLong("wx_expires_in", 0);
    }

    /**
     * Paired with getMaxVideoSize below; both use the long key "max_video_size", which defaults to
     * 0.
     */
    public void setMaxVideoSize(long max) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putLong("max_video_size", max);
        editor.commit();
    }

    /**
     * An int flag that defaults to 0; any other int is returned unchanged.
     */
    public int getAllowVideoShare() {
        return prefs_appSense.getInt("allow_video_share", 0);
    }

    public void setAllowVideoShare(int share) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putInt("allow_video_share", share);
        editor.commit();
    }

    public long getMaxVideoSize() {
        return prefs_appSense.getLong("max_video_size", 0);
    }

    /**
     * The key is spelled "verfy_expires", and getVerfyExpires must use the same spelling to read
     * the value back.
     */
    public void setVerfyExpires(long expires) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putLong("verfy_expires", expires);
        editor.commit();
    }

    public long getVerfyExpires() {
        return prefs_appSense.getLong("verfy_expires", 0);
    }

    public void setUserId(String userId) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("user_id", userId);
        editor.commit();
    }

    public String getUserId() {
        return prefs_appSense.getString("user_id", "");
    }

    /**
     * Paired with getRoom further down under the "room" key.
     */
    public void setRoom(String room) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("room", room);
        editor.commit();
    }

    public String getNicName() {
        return prefs_appSense.getString("nic_name", "");
    }

    public void setNicName(String nickName) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("nic_name", nickName);
        editor.commit();
    }

    public String getDeviceToken() {
        return prefs_appSense.getString("device_token", "");
    }

    public void setDeviceToken(String token) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("device_token", token);
        editor.commit();
    }

    /**
     * Always defaults to false, even for keys whose named getter defaults to true. For example,
     * with nothing stored, getBoolean("im_remind") returns false while isImRemind() returns true.
     */
    public boolean getBoolean(String key) {
        return prefs_appSense.getBoolean(key, false);
    }

    /**
     * The key shares the file with every named accessor. Writing a boolean under a key that a
     * string, int or long getter reads makes that getter throw ClassCastException, as
     * SharedPreferences does on a type mismatch.
     */
    public void setBoolean(String key, boolean bl) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putBoolean(key, bl);
        editor.commit();
    }

    public String getHeadUrl() {
        return prefs_appSense.getString("head_url", "");
    }

    public void setHeadUrl(String url) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("head_url", url);
        editor.commit();
    }

    /**
     * Stored and read as an int, with 0 as the default.
     */
    public int getVip() {
        return prefs_appSense.getInt("vip", 0);
    }

    public void setVip(int vip) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putInt("vip", vip);
        editor.commit();
    }

    /**
     * Keys are case-sensitive, so "Shield" is a different key from "shield".
     */
    public int getShield() {
        return prefs_appSense.getInt("Shield", 0);
    }

    public void setShield(int shield) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putInt("Shield", shield);
        editor.commit();
    }

    /**
     * Always defaults to "". For example, with nothing stored, getString("system") returns ""
     * while getSystem() returns "android".
     */
    public String getString(String key) {
        return prefs_appSense.getString(key, "");
    }

    /**
     * Because this shares the file with the typed accessors, a string written under an int or
     * boolean key makes those typed getters throw ClassCastException.
     */
    public void setString(String key, String value) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getHost() {
        return prefs_appSense.getString("host", "");
    }

    public void setHost(String host) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("host", host);
        editor.commit();
    }

    public String getDetailId() {
        return prefs_appSense.getString("detail_id", "");
    }

    public void setDetailId(String urls) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("detail_id", urls);
        editor.commit();
    }

    public String getNotifyType() {
        return prefs_appSense.getString("notify_type", "");
    }

    public void setNotifyType(String url) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("notify_type", url);
        editor.commit();
    }

    public String getNotifySubtype() {
        return prefs_appSense.getString("notify_subtype", "");
    }

    public void setNotifySubtype(String urls) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("notify_subtype", urls);
        editor.commit();
    }

    /**
     * The key is "vote_sign" followed directly by the id, so canId 42 reads "vote_sign42" and
     * canId -1 reads "vote_sign-1". Each id gets its own entry.
     */
    public String getVoteSign(int canId) {
        return prefs_appSense.getString("vote_sign" + canId, "");
    }

    /**
     * Must build the key exactly as getVoteSign does; otherwise a saved value is never found.
     */
    public void setVoteSign(int canId, String view) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("vote_sign" + canId, view);
        editor.commit();
    }


    public String getRoom() {
        return prefs_appSense.getString("room", "");
    }


    /**
     * A long that defaults to 0 when unset; the notif time stamp below works the same way under
     * its own key.
     */
    public void setMsgTimeStamp(long stamp) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putLong("msg_time_stamp", stamp);
        editor.commit();
    }

    public long getMsgTimeStamp() {
        return prefs_appSense.getLong("msg_time_stamp", 0);
    }

    public void setNotifTimeStamp(long stamp) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putLong("notif_time_stamp", stamp);
        editor.commit();
    }

    public long getNotifTimeStamp() {
        return prefs_appSense.getLong("notif_time_stamp", 0);
    }

    /**
     * These is_hide values (all, video, follow, article, battle) are ints that default to 0 when
     * absent.
     */
    public int getAllIsHide() {
        return prefs_appSense.getInt("all_is_hide", 0);
    }

    public void setAllIsHide(int hide) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putInt("all_is_hide", hide);
        editor.commit();
    }


    public int getVideoIsHide() {
        return prefs_appSense.getInt("video_is_hide", 0);
    }

    public void setVideoIsHide(int hide) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putInt("video_is_hide", hide);
        editor.commit();
    }

    public int getFollowIsHide() {
        return prefs_appSense.getInt("follow_is_hide", 0);
    }

    public void setFollowIsHide(int hide) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putInt("follow_is_hide", hide);
        editor.commit();
    }

    public int getArticleIsHide() {
        return prefs_appSense.getInt("article_is_hide", 0);
    }

    public void setArticleIsHide(int hide) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putInt("article_is_hide", hide);
        editor.commit();
    }

    public int getBattleIsHide() {
        return prefs_appSense.getInt("battle_is_hide", 0);
    }

    public void setBattleIsHide(int hide) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putInt("battle_is_hide", hide);
        editor.commit();
    }

    /**
     * Each swiper section (all, follow, video, article, battle) keeps its own url, img and share
     * strings and a can_share int, each under a separate key.
     */
    public String getSwiperAllUrl() {
        return prefs_appSense.getString("swiper_all_url", "");
    }

    public void setSwiperAllUrl(String url) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("swiper_all_url", url);
        editor.commit();
    }

    public String getSwiperFollowUrl() {
        return prefs_appSense.getString("swiper_follow_url", "");
    }

    public void setSwiperFollowUrl(String url) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("swiper_follow_url", url);
        editor.commit();
    }

    public String getSwiperVideoUrl() {
        return prefs_appSense.getString("swiper_video_url", "");
    }

    public void setSwiperVideoUrl(String url) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("swiper_video_url", url);
        editor.commit();
    }

    public String getSwiperArticleUrl() {
        return prefs_appSense.getString("swiper_article_url", "");
    }

    public void setSwiperArticleUrl(String url) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("swiper_article_url", url);
        editor.commit();
    }

    public String getSwiperBattleUrl() {
        return prefs_appSense.getString("swiper_battle_url", "");
    }

    public void setSwiperBattleUrl(String url) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("swiper_battle_url", url);
        editor.commit();
    }

    public String getSwiperAllImg() {
        return prefs_appSense.getString("swiper_all_img", "");
    }

    public void setSwiperAllImg(String img) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("swiper_all_img", img);
        editor.commit();
    }

    public String getSwiperFollowShare() {
        return prefs_appSense.getString("swiper_follow_share", "");
    }

    public void setSwiperFollowShare(String img) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("swiper_follow_share", img);
        editor.commit();
    }

    /**
     * Stored under "swiper_video_share"; getString("swiper_video_share") reads it back.
     */
    public void setSwiperVideoShare(String share) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("swiper_video_share", share);
        editor.commit();
    }

    public String getSwiperArticleShare() {
        return prefs_appSense.getString("swiper_article_share", "");
    }

    public void setSwiperArticleShare(String share) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("swiper_article_share", share);
        editor.commit();
    }

    public String getSwiperBattleShare() {
        return prefs_appSense.getString("swiper_battle_share", "");
    }

    public void setSwiperBattleShare(String share) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("swiper_battle_share", share);
        editor.commit();
    }

    public String getSwiperAllShare() {
        return prefs_appSense.getString("swiper_all_share", "");
    }

    public void setSwiperAllShare(String share) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("swiper_all_share", share);
        editor.commit();
    }

    public String getSwiperFollowImg() {
        return prefs_appSense.getString("swiper_follow_img", "");
    }

    public void setSwiperFollowImg(String img) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("swiper_follow_img", img);
        editor.commit();
    }

    public String getSwiperVideoImg() {
        return prefs_appSense.getString("swiper_video_img", "");
    }

    public void setSwiperVideoImg(String img) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("swiper_video_img", img);
        editor.commit();
    }

    public String getSwiperArticleImg() {
        return prefs_appSense.getString("swiper_article_img", "");
    }

    public void setSwiperArticleImg(String img) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("swiper_article_img", img);
        editor.commit();
    }

    public String getSwiperBattleImg() {
        return prefs_appSense.getString("swiper_battle_img", "");
    }

    public void setSwiperBattleImg(String img) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("swiper_battle_img", img);
        editor.commit();
    }

    /**
     * The can_share values are ints defaulting to 0 when unset.
     */
    public int getSwiperAllCanShare() {
        return prefs_appSense.getInt("swiper_all_can_share", 0);
    }

    public void setSwiperAllCanShare(int share) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putInt("swiper_all_can_share", share);
        editor.commit();
    }

    public int getSwiperFollowCanShare() {
        return prefs_appSense.getInt("swiper_follow_can_share", 0);
    }

    public void setSwiperFollowCanShare(int share) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putInt("swiper_follow_can_share", share);
        editor.commit();
    }

    /**
     * Stored as an int, so reading "swiper_video_can_share" through getString or getBoolean would
     * throw ClassCastException.
     */
    public void setSwiperVideoCanShare(int share) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putInt("swiper_video_can_share", share);
        editor.commit();
    }

    public int getSwiperArticleCanShare() {
        return prefs_appSense.getInt("swiper_article_can_share", 0);
    }

    public void setSwiperArticleCanShare(int share) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putInt("swiper_article_can_share", share);
        editor.commit();
    }

    public int getSwiperBattleCanShare() {
        return prefs_appSense.getInt("swiper_battle_can_share", 0);
    }

    public void setSwiperBattleCanShare(int share) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putInt("swiper_battle_can_share", share);
        editor.commit();
    }

    /**
     * Defaults to false when absent.
     */
    public boolean isNotPrompt() {
        return prefs_appSense.getBoolean("not_prompt", false);
    }

    public void setNotPrompt(boolean not) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putBoolean("not_prompt", not);
        editor.commit();
    }


    /**
     * Defaults to true, so it reports true on a fresh install until setFirstPrompt(false) is
     * committed.
     */
    public boolean isFirstPrompt() {
        return prefs_appSense.getBoolean("first_prompt", true);
    }

    public void setFirstPrompt(boolean first) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putBoolean("first_prompt", first);
        editor.commit();
    }

    /**
     * Stored as a boolean under "reporttoken"; getBoolean("reporttoken") reads it back and returns
     * false when unset.
     */
    public void setReportToken(boolean report) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putBoolean("reporttoken", report);
        editor.commit();
    }

    /**
     * Falls back to "all" when no choice has been stored.
     */
    public String getUgcDefaultShow() {
        return prefs_appSense.getString("ugc_default_show", "all");
    }

    public void setUgcDefaultShow(String show) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putString("ugc_default_show", show);
        editor.commit();
    }

    /**
     * An int that defaults to 0, separate from the "video_is_hide" key above.
     */
    public int getUgcVideoIsHide() {
        return prefs_appSense.getInt("ugc_video_is_hide", 0);
    }

    public void setUgcVideoIsHide(int hide) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putInt("ugc_video_is_hide", hide);
        editor.commit();
    }

    /**
     * Defaults to false until set.
     */
    public boolean isCommentGuideShow() {
        return prefs_appSense.getBoolean("comment_guide_show", false);
    }

    public void setCommentGuideShow(boolean show) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putBoolean("comment_guide_show", show);
        editor.commit();
    }

    /**
     * This key and "yo_agree_hide" below are separate booleans, and both default to false.
     */
    public boolean isAgreeHide() {
        return prefs_appSense.getBoolean("agree_hide", false);
    }

    public void setAgreeHide(boolean hide) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putBoolean("agree_hide", hide);
        editor.commit();
    }

    public boolean isYoAgreeHide() {
        return prefs_appSense.getBoolean("yo_agree_hide", false);
    }

    public void setYoAgreeHide(boolean hide) {
        SharedPreferences.Editor editor = prefs_appSense.edit();
        editor.putBoolean("yo_agree_hide", hide);
        editor.commit();
    }



}
