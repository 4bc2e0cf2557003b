package com.lorvenia.crazysight.pad.model;

/**
 * The user signed in by USER_LOGIN or THIRDPARTY_LOGIN, with the session now bound to it.
 */
public class Login extends Bean {
	private String session_id;
	/**
	 * id and notify_power read 0 when unset, which is neither push on nor push off; the text
	 * fields read null.
	 */
	private long id;
	private String name;
	private String phone;
	private int notify_power;
	private String avatarUrl;
	private String nickname;

	public String getSession_id() {
		return session_id;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	/**
	 * 2 push on, 1 push off.
	 */
	public int getNotify_power() {
		return notify_power;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getNickname() {
		return nickname;
	}
}
