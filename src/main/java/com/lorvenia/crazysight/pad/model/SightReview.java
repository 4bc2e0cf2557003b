/*
 * Holds one scenic-spot review and maps its rating code to text: 1 is good, 2 neutral, 3 bad, and
 * anything else unrated.
 */
package com.lorvenia.crazysight.pad.model;

public class SightReview extends Bean {

	public String createDate;
	public int overallRating;
	public String creator;
	public String content;
	private String avatar;

	public String getRateString() {
		switch (overallRating) {
		case 1:
			return "好评";
		case 2:
			return "中评";
		case 3:
			return "差评";
		default:
			return "未评价";
		}
	}

	public String getCreateDateSimple() {
		// Keeps the part before the first space, e.g. the date from a date-time string.
		return createDate.split(" ")[0];
	}

	public String getAvatar_url() {
		return avatar;
	}
	
}
