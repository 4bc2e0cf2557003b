/*
 * Holds one forum topic as parsed from a response, exposes it through getters, and converts it
 * into a Comment. The comment-time getter formats the raw string through DateUtil, and the nested
 * ForumUserInfo parses its string user id to a long.
 */
package com.lorvenia.crazysight.pad.model;

import android.text.TextUtils;

import com.lorvenia.crazysight.pad.util.DateUtil;

public class Topic extends Bean {

	private ForumUserInfo user_info;
	private String post_time;
	private String comment_number;
	private String title;
	private String stick_time;
	private String comment_time;
	private String status;
	private String content;
	private long user_id;
	private String[] image_list;
	/**
	 * Handed unchanged to Comment together with image_list.
	 */
	private Integer[][] image_info_list;
	private long topic_id;
	private String site_url;

	public Integer[][] getImage_info_list() {
		return image_info_list;
	}

	public String getStatus() {
		return status;
	}

	public String getPost_time() {
		return post_time;
	}

	public long getUser_id() {
		return user_id;
	}

	public String getComment_number() {
		return comment_number;
	}

	public ForumUserInfo getUser_info() {
		return user_info;
	}

	public String getTitle() {
		return title;
	}

	public String[] getImage_list() {
		return image_list;
	}

	public String getStick_time() {
		return stick_time;
	}

	public String getContent() {
		return content;
	}

	/**
	 * Formats on every call; the raw value is not exposed by any other getter.
	 */
	public String getComment_time() {
		return DateUtil.formatDate(comment_time);
	}

	public long getTopic_id() {
		return topic_id;
	}

	public static class ForumUserInfo extends Bean {
		private String avatar_url;
		private String user_id;
		private String user_name;

		public String getAvatar_url() {
			return avatar_url;
		}

		public long getUser_id() {
			// An empty id gives 0, not the -1 used by other models here; non-numeric text throws
			// NumberFormatException.
			return TextUtils.isEmpty(user_id) ? 0 : Long.parseLong(user_id);
		}

		public String getUser_name() {
			return user_name;
		}
	}
	
	public Comment convertToComment() {
		// Needs user_info to be non-null. The user id makes a round trip, parsed to a long and
		// turned back into a string, so an empty id arrives as "0". Title, post time, content, the
		// image lists and the site address pass through as they are.
		Comment comment = new Comment(new Comment.ForumUserInfo(user_info.getAvatar_url(), user_info.getUser_name(), String.valueOf(user_info.getUser_id())), title, post_time, content, image_list, site_url, image_info_list);
		return comment;
	}

}
