/*
 * Holds a promotional banner: the image address, an optional link address, and a group name that
 * has a getter but no setter here.
 */
package com.lorvenia.crazysight.pad.model;

public class Promo extends Bean {

	public String banner_image_url;

	private String group_name;

	public String getGroup_name() {
		return group_name;
	}

	public String banner_url;

	public Promo(String banner_image_url, String banner_url) {
		this.banner_image_url = banner_image_url;
		this.banner_url = banner_url;
	}

	@SuppressWarnings("unused")
	public Promo(String banner_image_url) {
		this.banner_image_url = banner_image_url;
		// Image-only banners carry a null link.
		this.banner_url = null;
	}
}
