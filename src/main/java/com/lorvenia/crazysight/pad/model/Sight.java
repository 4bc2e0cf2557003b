/*
 * Holds one scenic spot from a list response and builds its image addresses and its distance text.
 * Each image address joins a base, a size folder named width_height and the stored image path, and
 * a null path gives null. The nested MCover carries cover link data.
 */
package com.lorvenia.crazysight.pad.model;

public class Sight extends Bean {

	public long id;

	public long sceneryId;

	public String name;

	public String imgPath;
	public String provinceName;
	public String cityName;
	public String sceneryName;
	private String commentCount;// 评论数量

	public int viewCount;
	public String gradeId;
	public double lat;
	public double lon;
	public float price;
	public float distance;
	public float amount = 0;
	public float adviceAmount = 0;
	public String themeId;
	public String themeName;
	public String scenerySummary;
	public String sceneryAddress;
	public MCover cover;
	private static String bass_img_url = "http://upload.17u.com/uploadfile/scenerypic_common/";

	/**
	 * Uses the fixed 300_225 folder, which gives the same result as
	 * getRealImage(SizeCode.ImageSizeS).
	 */
	public String getRealImage() {
		String realImg = null;
		if (imgPath != null) {
			realImg = bass_img_url + "300_225/" + imgPath;
		}
		return realImg;
	}

	/**
	 * Folders chosen in getRealImage: XS 134_100, S 300_225, M 350_263, L 448_228 and XL 740_350.
	 */
	public enum SizeCode {
		ImageSizeXS(0), ImageSizeS(1), ImageSizeM(2), ImageSizeL(3), ImageSizeXL(
				4);
		private SizeCode(int _nCode) {
			nCode = _nCode;
		}

		private int nCode;
	}

	public String getRealImage(SizeCode nImageSize) {
		String realImg = null;
		if (imgPath != null) {
			String scale = "300_225";

			switch (nImageSize) {
			case ImageSizeXS:
				scale = "134_100";
				break;
			case ImageSizeS:
				scale = "300_225";
				break;
			case ImageSizeM:
				scale = "350_263";
				break;
			case ImageSizeL:
				scale = "448_228";
				break;
			case ImageSizeXL:
				scale = "740_350";
				break;
			default:
				scale = "300_225";
			}

			realImg = bass_img_url + scale + "/" + imgPath;
		}
		return realImg;
	}
	
	/**
	 * Uses the same scale mapping with a base passed by the caller. The scale is appended
	 * directly, so a base ending in / gives base + "350_263/" + path for ImageSizeM.
	 */
	public String getRealImage(String bash_url, SizeCode nImageSize) {
		String realImg = null;
		if (imgPath != null) {
			String scale = "300_225";

			switch (nImageSize) {
			case ImageSizeXS:
				scale = "134_100";
				break;
			case ImageSizeS:
				scale = "300_225";
				break;
			case ImageSizeM:
				scale = "350_263";
				break;
			case ImageSizeL:
				scale = "448_228";
				break;
			case ImageSizeXL:
				scale = "740_350";
				break;
			default:
				scale = "300_225";
			}

			realImg = bash_url + scale + "/" + imgPath;
		}
		return realImg;
	}

	public String getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(String commentCount) {
		this.commentCount = commentCount;
	}

	public String getDistance() {
		// Returns a bare number with no unit. Above 1 km it shows whole kilometres, truncated, so
		// 2800 m gives 2; otherwise it shows kilometres to one decimal, so 600 m gives 0.6.
		float distanceInKm = distance / 1000;
		if (distanceInKm > 1) {
			return String.valueOf((int) distanceInKm);
		} else {
			return String.format("%.1f", distanceInKm);
		}
	}

	public String getThemeId() {
		return themeId;
	}

	public String getThemeName() {
		return themeName;
	}

	public String getSceneryName() {
		return sceneryName;
	}

	public String getScenerySummary() {
		return scenerySummary;
	}

	public long getSceneryId() {
		return sceneryId;
	}

	/**
	 * Non-static inner class, so every instance holds a reference to an enclosing Sight.
	 */
	public class MCover extends Bean {
		public int join_type;
		public String rel_url;
		public String base_url;
		public long sight_id;
	}
}
