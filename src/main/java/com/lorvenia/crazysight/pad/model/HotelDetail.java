/*
 * Holds a hotel's detail: name, street, comment counts and image paths. It can turn the paths into
 * promo entries. convertToPromos maps each path through the private getRealImage with the large
 * size, which joins a fixed base URL, a size folder and the path.
 */
package com.lorvenia.crazysight.pad.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class HotelDetail extends Bean {

	private CommentCount commentCount;
	private String hotelName;
	private String street;
	private String[] image_list;

	/**
	 * The counts arrive as text and are parsed when read. A null or empty count gives 0.
	 */
	public static class CommentCount {

		private String commentTotal;
		private String commentGood;
		private String commentMid;
		private String commentBad;

		public int getCommentTotal() {
			return TextUtils.isEmpty(commentTotal) ? 0 : Integer
					.parseInt(commentTotal);
		}

		public int getCommentGood() {
			return TextUtils.isEmpty(commentGood) ? 0 : Integer
					.parseInt(commentGood);
		}
	}

	public CommentCount getCommentCount() {
		return commentCount;
	}

	public String getHotelName() {
		return hotelName;
	}

	public String[] getImage_list() {
		return image_list;
	}

	/**
	 * Empty text or the literal "null" gives a fixed placeholder text instead of null.
	 */
	public String getStreet() {
		return (TextUtils.isEmpty(street) || street.equals("null")) ? "暂无地址"
				: street;
	}

	/**
	 * Returns null when there is no image array, and an empty list for an empty array. Otherwise
	 * it makes one Promo per path, in order, with an empty second argument. An empty path yields a
	 * Promo whose URL is null.
	 */
	public List<Promo> convertToPromos() {
		if (image_list == null)
			return null;
		List<Promo> promos = new ArrayList<Promo>();
		for (String element : image_list) {
			Promo promo = new Promo(getRealImage(element, SizeCode.ImageSizeL),
					"");
			promos.add(promo);
		}
		return promos;
	}

	/**
	 * Builds the URL the same way as Hotel.getRealImage, using this class's own constant and enum.
	 * Returns null when raw is empty.
	 */
	private String getRealImage(String raw, SizeCode sizeCode) {
		String finalUrl = null;
		if (!TextUtils.isEmpty(raw)) {
			switch (sizeCode) {
			case ImageSizeS:
				finalUrl = HotelDetail.base_img_url + "small" + raw;
				break;
			case ImageSizeM:
				finalUrl = HotelDetail.base_img_url + "middle" + raw;
				break;
			case ImageSizeL:
				finalUrl = HotelDetail.base_img_url + "o_large" + raw;
				break;
			case ImageSizeO:
				finalUrl = HotelDetail.base_img_url + "origin" + raw;
				break;

			default:
				finalUrl = HotelDetail.base_img_url + "middle" + raw;
				break;
			}
		}
		return finalUrl;
	}

	private static final String base_img_url = "http://ustatic.17u.cn/hotel/";

	/**
	 * A private enum separate from Hotel.SizeCode, so the two are distinct types.
	 */
	private enum SizeCode {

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
