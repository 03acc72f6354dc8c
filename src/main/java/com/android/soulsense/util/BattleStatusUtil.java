/*
 * Wrappers that pick the ListUtil builder by argument type: a String event goes to buildMessage,
 * an int percent to buildVoteMessage, both reusing the caller's builder.
 */
package com.android.soulsense.util;

/**
 * 对战状态消息: "轮数,事件" 或 "轮数,投票百分比"
 */
public class BattleStatusUtil {

    public static String buildStatus(StringBuilder builder, int round, String event) {
        return ListUtil.buildMessage(builder, round, event);
    }

    public static String buildStatus(StringBuilder builder, int round, int percent) {
        return ListUtil.buildVoteMessage(builder, round, percent);
    }
}
