/*
 * Holds one restaurant list entry, with location, price, rating and contact fields, and turns its
 * distance in metres into a display label.
 */
package com.lorvenia.crazysight.pad.model;

public class Restaurant extends Bean {

	public int restaurant_id;
	public String name;
	public String category;
	public int category_id;
	public String food_image;
	public float lat;
	public float lng;
	public int discount;
	public double distance;
	public String star;
	public String address;
	public int price;
	public String image;
	public String phone;

	public String getDistance() {
		double distanceInKm = distance / 1000;
		// Above 1 km the label shows kilometres to one decimal, e.g. 2500 m gives 2.5; otherwise
		// it shows whole metres, so exactly 1000 m gives 1000.
		if (distanceInKm > 1) {
			return "距离" + String.format("%.1f", distanceInKm) + "公里";
		} else {
			return "距离" + String.valueOf((int) distance) + "米";
		}
	}
}
