/*
 * Holds a restaurant's detail fields, including location, food count, a numeric star rating and a
 * favourite status flag, with no behaviour of its own.
 */
package com.lorvenia.crazysight.pad.model;

public class RestaurantDetail extends Bean {

	public String name;
	public String category;
	public String food_image;
	public float lat;
	public float lng;
	public int food_count;
	public double star;
	public String address;
	public int price;
	public String image;
	public int fav_status;
	public String phone;
}
