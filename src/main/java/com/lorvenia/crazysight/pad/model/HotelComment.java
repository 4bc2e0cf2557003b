/*
 * Holds one hotel review's creation date, text and overall rating, each returned as the stored
 * string.
 */
package com.lorvenia.crazysight.pad.model;

public class HotelComment extends Bean {

	private String createDate;
	private String content;
	private String overallRating;

	public String getOverallRating() {
		return overallRating;
	}

	public String getContent() {
		return content;
	}

	public String getCreateDate() {
		return createDate;
	}

}
