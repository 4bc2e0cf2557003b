/*
 * Holds one question with its asker, answer and times, and can turn it into a FeedbackComment for
 * display. The time getters pass the raw strings through DateUtil.formatDate on each call.
 * convertToComment reuses the asker's avatar, name and id for the comment's author.
 */
package com.lorvenia.crazysight.pad.model;

import android.text.TextUtils;

import com.lorvenia.crazysight.pad.util.DateUtil;

public class AskList extends Bean {

	private long user_id;
	private int comment_number;
	private String title;
	private String content;
	private long answer_id;
	private String create_time;
	private long faq_id;

	private AskUserInfo user_info;
	private AnswerInfo answer;
	private String comment_time;

	/**
	 * Formatted from the stored raw string on every call. No getter returns the raw value.
	 */
	public String getComment_time() {
		return DateUtil.formatDate(comment_time);
	}

	public long getUser_id() {
		return user_id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public AskUserInfo getUser_info() {
		return user_info;
	}

	/**
	 * Returns the field named answer, even though the getter is named answer_info.
	 */
	public AnswerInfo getAnswer_info() {
		return answer;
	}

	public int getComment_number() {
		return comment_number;
	}

	public String getCreate_time() {
		return DateUtil.formatDate(create_time);
	}

	public long getFaq_id() {
		return faq_id;
	}

	public long getAnswer_id() {
		return answer_id;
	}

	/**
	 * Puts title into the reply content slot and content into the comment content slot.
	 * create_time is passed unformatted, so FeedbackComment.getComment_time formats it later. The
	 * id goes through getUser_id, so an empty id becomes "0". user_info must be set, since it is
	 * dereferenced.
	 */
	public FeedbackComment convertToComment() {
		FeedbackComment.UserInfo userInfo = new FeedbackComment.UserInfo(this.user_info.getAvatar_url(),
				this.user_info.getUser_name(),
				String.valueOf(user_info.getUser_id()));
		FeedbackComment feedbackComment = new FeedbackComment(userInfo,
				this.title, this.create_time, this.content);
		return feedbackComment;
	}

	public static class AnswerInfo extends Bean {

		private String comment_content;

		public String getComment_content() {
			return comment_content;
		}

	}

	public static class AskUserInfo extends Bean {

		private String avatar_url;
		private String user_name;
		private String user_id;

		public String getAvatar_url() {
			return avatar_url;
		}

		public long getUser_id() {
			// A null or empty id gives 0. Any non-numeric text throws NumberFormatException.
			return TextUtils.isEmpty(user_id) ? 0 : Long.parseLong(user_id);
		}

		public String getUser_name() {
			return user_name;
		}
	}

}
