/*
 * Serializable user profile record with 17 fields: id, nickname, sex, description, birthday, three
 * counts, block, three avatar sizes, a head image URL, isflw, vip, a prompt flag and shield. An
 * instance can be filled in one call through the full constructor, or created empty and filled
 * through the setters.
 */
package com.android.soulsense.modle;

import java.io.Serializable;

public class UserInfo implements Serializable {
	/**
	 * Changing this value stops earlier serialized UserInfo instances from deserializing.
	 */
	private static final long serialVersionUID = 5587431168478989754L;
	private String user_id;
	private String nickname;
	private int sex;
	private String desc;
	private String birthday;
	/**
	 * The three counts are stored as strings, so callers must parse them before doing arithmetic.
	 */
	private String msg_cnt;
	private String flw_cnt;
	private String fan_cnt;
	private int block;
	private String avatar_large;
	private String avatar_medium;
	private String avatar_small;
	private String headimgurl;
	private int isflw;
	private int vip;
	private boolean isPrompt;
	private int shield;
	
	/**
	 * After avatar_small the parameter order differs from the field order: vip, shield, isflw,
	 * isPrompt, then headimgurl. Because vip, shield and isflw are adjacent ints, swapping any two
	 * of them still compiles.
	 */
	public UserInfo(String user_id, String nickname, int sex, String desc,
			String birthday, String msg_cnt, String flw_cnt, String fan_cnt,
			int block, String avatar_large, String avatar_medium,
			String avatar_small, int vip, int shield, int isflw, boolean isPrompt,
			String headimgurl) {
		super();
		this.user_id = user_id;
		this.nickname = nickname;
		this.sex = sex;
		this.desc = desc;
		this.birthday = birthday;
		this.msg_cnt = msg_cnt;
		this.flw_cnt = flw_cnt;
		this.fan_cnt = fan_cnt;
		this.block = block;
		this.avatar_large = avatar_large;
		this.avatar_medium = avatar_medium;
		this.avatar_small = avatar_small;
		this.vip = vip;
		this.shield = shield;
		this.isflw = isflw;
		this.isPrompt = isPrompt;
		this.headimgurl = headimgurl;
	}
	/**
	 * Leaves every field at its default: strings null, ints 0 and isPrompt false.
	 */
	public UserInfo() {
		super();
	}
	
	public String getUser_id() {
		return user_id;
	}
	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public int getSex() {
		return sex;
	}
	public void setSex(int sex) {
		this.sex = sex;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public String getMsg_cnt() {
		return msg_cnt;
	}
	public void setMsg_cnt(String msg_cnt) {
		this.msg_cnt = msg_cnt;
	}
	public String getFlw_cnt() {
		return flw_cnt;
	}
	public void setFlw_cnt(String flw_cnt) {
		this.flw_cnt = flw_cnt;
	}
	public String getFan_cnt() {
		return fan_cnt;
	}
	public void setFan_cnt(String fan_cnt) {
		this.fan_cnt = fan_cnt;
	}
	public int getBlock() {
		return block;
	}
	public void setBlock(int block) {
		this.block = block;
	}
	public String getAvatar_large() {
		return avatar_large;
	}
	public void setAvatar_large(String avatar_large) {
		this.avatar_large = avatar_large;
	}
	public String getAvatar_medium() {
		return avatar_medium;
	}
	public void setAvatar_medium(String avatar_medium) {
		this.avatar_medium = avatar_medium;
	}
	public String getAvatar_small() {
		return avatar_small;
	}
	public void setAvatar_small(String avatar_small) {
		this.avatar_small = avatar_small;
	}
	public String getHeadimgurl() {
		return headimgurl;
	}
	public void setHeadimgurl(String headimgurl) {
		this.headimgurl = headimgurl;
	}
	public int getIsflw() {
		return isflw;
	}
	public void setIsflw(int isflw) {
		this.isflw = isflw;
	}

	public int getVip() {
		return vip;
	}

	public void setVip(int vip) {
		this.vip = vip;
	}
	public boolean isPrompt() {
		return isPrompt;
	}
	public void setPrompt(boolean isPrompt) {
		this.isPrompt = isPrompt;
	}
	/**
	 * This pair reads and writes the same isPrompt field as isPrompt/setPrompt, so the two pairs
	 * always agree and callers may use either one.
	 */
	public boolean getIsPrompt() {
		return isPrompt;
	}
	public void setIsPrompt(boolean isPrompt) {
		this.isPrompt = isPrompt;
	}
	public int getShield() {
		return shield;
	}
	public void setShield(int shield) {
		this.shield = shield;
	}
	
	
}
