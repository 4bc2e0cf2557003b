/*
 * Holds one user message with its sender, content and image, plus the ids of the topic, group,
 * question, scenery or comment it points to. The ids arrive as text and are parsed to long when
 * read, with null or empty giving 0. create_time is formatted through DateUtil on each read.
 */
package com.lorvenia.crazysight.pad.model;

import android.text.TextUtils;

import com.lorvenia.crazysight.pad.util.DateUtil;

public class Message extends Bean {

	private UserInfo user_info;
	private String content;
	private String image;
	private String create_time;
	private String topic_id;
	private String group_id;
	private String faq_id;
	private String scenery_id;
	/**
	 * Returned as received; this class maps none of its values.
	 */
	private int message_type;
	private String comment_id;

	public String getContent() {
		return content;
	}

	public String getImage() {
		return image;
	}

	public String getCreate_time() {
		return DateUtil.formatDate(create_time);
	}

	/**
	 * For example, "15" gives 15. Non-numeric text throws NumberFormatException, as it does for
	 * every id getter here.
	 */
	public long getTopic_id() {
		return TextUtils.isEmpty(topic_id) ? 0 : Long.parseLong(topic_id);
	}

	public long getGroup_id() {
		return TextUtils.isEmpty(group_id) ? 0 : Long.parseLong(group_id);
	}

	public long getFaq_id() {
		return TextUtils.isEmpty(faq_id) ? 0 : Long.parseLong(faq_id);
	}

	public long getScenery_id() {
		return TextUtils.isEmpty(scenery_id) ? 0 : Long.parseLong(scenery_id);
	}

	public int getMessage_type() {
		return message_type;
	}

	public long getComment_id() {
		return TextUtils.isEmpty(comment_id) ? 0 : Long.parseLong(comment_id);
	}

	public UserInfo getUser_info() {
		return user_info;
	}

	public static class UserInfo extends Bean {

		private String avatar_url;
		private String user_name;
		private String user_id;

		public String getAvatar_url() {
			return avatar_url;
		}

		/**
		 * A null or empty id gives 0. Non-numeric text throws NumberFormatException.
		 */
		public long getUser_id() {
			return TextUtils.isEmpty(user_id) ? 0 : Long.parseLong(user_id);
		}

		public String getUser_name() {
			return user_name;
		}
	}

}
