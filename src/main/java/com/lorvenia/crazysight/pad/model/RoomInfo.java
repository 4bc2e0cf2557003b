/*
 * Holds one hotel room type as parsed from a response and turns its raw string codes into display
 * text. Numeric fields arrive as strings and are parsed on each call, with -1 standing for an
 * empty value. Coded fields such as network access, smoking and extra bed map to fixed labels, and
 * the literal text "null" is treated like a missing value. The photo getter builds a full image
 * address from a fixed base, a size folder and the stored relative path. Policy and PolicyInfo
 * carry the booking and price rules for the room.
 */
package com.lorvenia.crazysight.pad.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class RoomInfo extends Bean {
	private String bed;
	private String adsl;
	private String allowAddBed;
	private String area;
	private String noSmoking;
	private String floor;
	private String photoUrl;
	private String breakfast;
	private String roomTypeId;
	private String roomName;

	/**
	 * Gives null when no photo path is stored; getRealImage lists the size folders.
	 */
	public String getPhotoUrl(SizeCode sizeCode) {
		return getRealImage(photoUrl, sizeCode);
	}

	public String getRoomName() {
		return roomName;
	}

	public String getBreakfast() {
		// Breakfast text is taken from the price policy's name rather than from a breakfast field;
		// with no policy it falls back to the no-breakfast label.
		PolicyInfo priceInfo = getPrice_policy_info();
		if (priceInfo == null) {
			return "无早餐";
		}
		return priceInfo.getPolicyName();
	}

	private PolicyInfo price_policy_info;
	private Policy[] policy;
	private int avg_price;
	private int order_price;
	private String roomBreakfast;

	/**
	 * Booking rule for a date range. Its numeric getters parse on every call and return -1 when
	 * the string is empty or null, so non-numeric text throws NumberFormatException.
	 */
	public static class Policy implements Serializable {
		private String beginDate;
		private String endDate;
		private String danBaoType;
		private String overRooms;
		private String overTime;
		private String description;

		public int getOverTime() {
			return TextUtils.isEmpty(overTime) ? -1 : Integer.parseInt(overTime);
		}

		public int getOverRooms() {
			return TextUtils.isEmpty(overRooms) ? -1 : Integer.parseInt(overRooms);
		}

		public int getDanBaoType() {
			return TextUtils.isEmpty(danBaoType) ? -1 : Integer.parseInt(danBaoType);
		}

		public String getDescription() {
			return description;
		}

		public String getBeginDate() {
			return beginDate;
		}

		public String getEndDate() {
			return endDate;
		}
	}

	/**
	 * Price policy summary; the name getter also turns an empty or literal "null" name into the
	 * no-breakfast label.
	 */
	public static class PolicyInfo {
		private String policyId; // 政策id
		private String policyName; // 政策名称
		private String roomStatusTotal; // 可卖总数

		public long getPolicyId() {
			return TextUtils.isEmpty(policyId) ? -1 : Long.parseLong(policyId);
		}

		public String getPolicyName() {
			// The literal string "null" counts as missing, the same as an empty name.
			if (TextUtils.isEmpty(policyName) || policyName.equals("null")) {
				return "无早餐";
			}
			return policyName;
		}

		public int getRoomStatusTotal() {
			return TextUtils.isEmpty(roomStatusTotal) ? -1 : Integer.parseInt(roomStatusTotal);
		}

		private Continuous continuous;

		public Continuous getContinuous() {
			return continuous;
		}

		public static class Continuous {
			private String continuousDays; // 连住天数

			public int getContinuousDays() {
				return TextUtils.isEmpty(continuousDays) ? -1 : Integer
						.parseInt(continuousDays);
			}
		}

	}

	public ArrayList<Policy> getPolicy() {
		// Returns a fresh modifiable copy, or null instead of an empty list when there are no
		// policies, so callers need a null check.
		if (policy != null && policy.length > 0) {
			return new ArrayList<Policy>(Arrays.asList(policy));
		}
		return null;
	}

	public PolicyInfo getPrice_policy_info() {
		return price_policy_info;
	}

	public String getBed() {
		if (bed == null || bed.equals("null")) {
			return "无信息";
		} else {
			return bed;
		}
	}

	public int getAvg_price() {
		return avg_price;
	}

	public int getOrder_price() {
		return order_price;
	}

	public String getFloor() {
		return floor;
	}

	public String getRoomBreakfast() {
		return roomBreakfast;
	}

	public String getArea() {
		if (area == null || area.equals("null")) {
			return "无信息";
		} else {
			return area;
		}
	}

	public String getAllowAddBed() {
		if (allowAddBed == null) {
			return "不可加床";
		}

		// Only "0", "null" or a missing value read as not allowed; any other value, e.g. "1" or
		// "2", reads as allowed.
		if (allowAddBed.equals("null") || allowAddBed.equals("0")) {
			return "不可加床";
		} else {
			return "可加床";
		}
	}

	public String getAdsl() {
		if (adsl == null) {
			return "无";
		}
		// Codes 0 to 4 map to none, free, partly free, charged and partly charged; null or any
		// other code falls back to none.
		if (adsl.equals("0")) {
			return "无";
		} else if (adsl.equals("1")) {
			return "免费";
		} else if (adsl.equals("2")) {
			return "部分免费";
		} else if (adsl.equals("3")) {
			return "收费";
		} else if (adsl.equals("4")) {
			return "部分收费";
		} else {
			return "无";
		}
	}

	public String getNoSmoking() {
		if (noSmoking == null) {
			return "无信息";
		}

		// Codes 0 and 2 both give the no-smoking-room label, 1 means it can be made no-smoking and
		// 3 means a no-smoking floor; null or any other value gives no information.
		if (noSmoking.equals("0")) {
			return "无烟房";
		} else if (noSmoking.equals("1")) {
			return "可无烟处理";
		} else if (noSmoking.equals("2")) {
			return "无烟房";
		} else if (noSmoking.equals("3")) {
			return "无烟楼层";
		} else {
			return "无信息";
		}
	}

	public long getRoomTypeId() {
		// Parses on every call; an empty value gives -1 and non-numeric text throws
		// NumberFormatException.
		return TextUtils.isEmpty(roomTypeId) ? -1 : Long.parseLong(roomTypeId);
	}

	/**
	 * The relative path is appended right after the folder name with no separator, so ImageSizeS
	 * with "/a.jpg" ends in "small/a.jpg". An empty or null path yields null.
	 */
	private String getRealImage(String left, SizeCode nImageSize) {
		String realImg = null;
		String base_img_url = "http://ustatic.17u.cn/hotel/";
		if (!TextUtils.isEmpty(left)) {
			// ImageSizeL uses the o_large folder, and the default branch uses middle, the same as
			// ImageSizeM. The switch runs only for a non-empty path, and a null size then throws
			// NullPointerException.
			switch (nImageSize) {
			case ImageSizeS:
				realImg = base_img_url + "small" + left;
				break;
			case ImageSizeL:
				realImg = base_img_url + "o_large" + left;
				break;
			case ImageSizeM:
				realImg = base_img_url + "middle" + left;
				break;
			case ImageSizeO:
				realImg = base_img_url + "origin" + left;
				break;
			default:
				realImg = base_img_url + "middle" + left;
				break;
			}
		}

		return realImg;
	}

	/**
	 * Picks the image folder in getRealImage by constant alone.
	 */
	public enum SizeCode {
		ImageSizeS(0), ImageSizeM(2), ImageSizeL(3), ImageSizeO(4);
		private SizeCode(int _nCode) {
			nCode = _nCode;
		}

		private int nCode;
	}
}
