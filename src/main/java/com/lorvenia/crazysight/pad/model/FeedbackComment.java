/*
 * Holds one comment shown in feedback lists; AskList.convertToComment builds it from a question.
 * Only the author, reply content, comment time and comment content come through the constructor,
 * and the other fields stay null or 0. Reading comment_time formats it through DateUtil.
 * Number-like strings are parsed when read, with empty values giving 0.
 */
package com.lorvenia.crazysight.pad.model;

import android.text.TextUtils;

import com.lorvenia.crazysight.pad.util.DateUtil;

public class FeedbackComment extends Bean {

	private String reply_content;
	private String comment_time;
	private String reply_time;
	private String comment_content;
	private String[] image_list;
	private int user_floor = 0;
	private long comment_id;
	private long reply_comment_id;
	private UserInfo reply_user_info;
	private String reply_floor;
	private UserInfo user_info;
	private String image_url;
	private String site_url;

	/**
	 * AskList passes its title as reply_content and its content as comment_content.
	 */
	public FeedbackComment(UserInfo user_info, String reply_content,
			String comment_time, String comment_content) {
		this.user_info = user_info;
		this.reply_content = reply_content;
		this.comment_time = comment_time;
		this.comment_content = comment_content;
	}

	public String getSite_url() {
		return site_url;
	}

	public String getReply_time() {
		return reply_time;
	}

	/**
	 * The stored value is the raw time string, so formatting happens here on every read.
	 */
	public String getComment_time() {
		return DateUtil.formatDate(comment_time);
	}

	public long getComment_id() {
		return comment_id;
	}

	public int getUser_floor() {
		return user_floor;
	}

	public UserInfo getReply_user_info() {
		return reply_user_info;
	}

	public long getReply_comment_id() {
		return reply_comment_id;
	}

	/**
	 * A null or empty value, or the literal text "null", gives 0. Other non-numeric text throws
	 * NumberFormatException.
	 */
	public int getReply_floor() {
		return (!TextUtils.isEmpty(reply_floor) && !"null".equals(reply_floor)) ? Integer.parseInt(reply_floor)
				: 0;
	}

	public UserInfo getUser_info() {
		return user_info;
	}

	public String getImage_url() {
		return image_url;
	}

	public String[] getImage_list() {
		return image_list;
	}

	public String getComment_content() {
		return comment_content;
	}

	public String getReply_content() {
		return reply_content;
	}

	public static class UserInfo extends Bean {

		private String avatar_url;
		private String user_name;
		private String user_id;

		public UserInfo(String avatar_url, String user_name, String user_id) {
			this.avatar_url = avatar_url;
			this.user_name = user_name;
			this.user_id = user_id;
		}

		public String getAvatar_url() {
			return avatar_url;
		}

		/**
		 * An empty id gives 0. AskList builds this id from a long, so a value such as "42" parses
		 * back to 42.
		 */
		public long getUser_id() {
			return TextUtils.isEmpty(user_id) ? 0 : Long.parseLong(user_id);
		}

		public String getUser_name() {
			return user_name;
		}
	}

}
