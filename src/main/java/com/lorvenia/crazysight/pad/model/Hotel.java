/*
 * Holds one hotel search result and turns its text fields into numbers and an image URL when read.
 * getRealImage joins a fixed base URL, a size folder chosen by SizeCode and the stored img path.
 */
package com.lorvenia.crazysight.pad.model;

import android.text.TextUtils;

public class Hotel extends Bean {

	private int lowestPrice;
	private String hotelName;
	private String address;
	private String recommendLevel;
	private String distance;
	private String img;
	private String bizSectionName;
	private String hotelId;

	/**
	 * Prefix of every URL that getRealImage builds.
	 */
	private static final String base_img_url = "http://ustatic.17u.cn/hotel/";

	/**
	 * A null or empty id gives 0. Non-numeric text throws NumberFormatException.
	 */
	public long getHotelId() {
		return !TextUtils.isEmpty(hotelId) ? Long.parseLong(hotelId) : 0;
	}

	/**
	 * Returns null when img is empty. Otherwise it joins the base, the folder and img with no
	 * separator added; for example, ImageSizeM with img "/a.jpg" gives the base, then "middle",
	 * then "/a.jpg". A null sizeCode throws NullPointerException at the switch.
	 */
	public String getRealImage(SizeCode sizeCode) {
		String finalUrl = null;
		if (!TextUtils.isEmpty(this.img)) {
			switch (sizeCode) {
			case ImageSizeS:
				finalUrl = base_img_url + "small" + this.img;
				break;
			case ImageSizeM:
				finalUrl = base_img_url + "middle" + this.img;
				break;
			case ImageSizeL:
				finalUrl = base_img_url + "o_large" + this.img;
				break;
			case ImageSizeO:
				finalUrl = base_img_url + "origin" + this.img;
				break;

			default:
				finalUrl = base_img_url + "middle" + this.img;
				break;
			}
		}
		return finalUrl;
	}

	public String getAddress() {
		return address;
	}

	public String getHotelName() {
		return hotelName;
	}

	/**
	 * An empty value gives 0. Non-numeric text throws NumberFormatException.
	 */
	public float getRecommendLevel() {
		return !TextUtils.isEmpty(recommendLevel) ? Float
				.parseFloat(recommendLevel) : 0f;
	}

	/**
	 * Returns null for empty text or the literal "null"; otherwise returns the name as stored.
	 */
	public String getBizSectionName() {
		return (!TextUtils.isEmpty(bizSectionName))
				&& !bizSectionName.equals("null") ? bizSectionName : null;
	}

	public double getDistance() {
		return !TextUtils.isEmpty(distance) ? Double.parseDouble(distance) : 0;
	}

	public int getLowestPrice() {
		return lowestPrice;
	}

	/**
	 * Selects which size folder getRealImage puts between the base URL and the image path.
	 */
	public enum SizeCode {

		ImageSizeS(0), // 缩略
				ImageSizeM(2), // 中图
				ImageSizeL(3), // 大图
				ImageSizeO(4); // 原图

		private int nCode;

		private SizeCode(int _nCode) {
			this.nCode = _nCode;
		}
	}
}
