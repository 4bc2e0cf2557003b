/*
 * Holds one hotel order's status code, dates, price, serial id and hotel name, each with a setter.
 * It also turns the status code into a display label.
 */
package com.lorvenia.crazysight.pad.model;

public class HotelOrder extends Bean {
	/**
	 * 1待确认 2已取消 3已确认 4已入住 5未入住 6暂存 7出票中 8取消中
	 */
	private int status;
	private String create_date;
	private String price;
	private String arrive_date;
	private String serial_id;
	private String hotel_name;

	/**
	 * A no-argument constructor, so an instance can start empty and be filled through the setters.
	 */
	public HotelOrder() {

	}

	public int getStatus() {
		return status;
	}

	/**
	 * Accepts any int. Values outside 1 to 8 later read as an empty label.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public String getCreate_date() {
		return create_date;
	}

	public void setCreate_date(String create_date) {
		this.create_date = create_date;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getArrive_date() {
		return arrive_date;
	}

	public void setArrive_date(String arrive_date) {
		this.arrive_date = arrive_date;
	}

	public String getSerial_id() {
		return serial_id;
	}

	public void setSerial_id(String serial_id) {
		this.serial_id = serial_id;
	}

	public String getHotel_name() {
		return hotel_name;
	}

	public void setHotel_name(String hotel_name) {
		this.hotel_name = hotel_name;
	}

	/**
	 * Codes 1 to 8 map to the labels listed above the status field, in the same order; for
	 * example, 3 gives the third label. Code 0 and any other code give an empty string.
	 */
	public String getHotelOrderStatutsString() {
		String status = "";
		switch (this.status) {
		case 0:
			break;
		case 1:
			status = "待确认";
			break;
		case 2:
			status = "已取消";
			break;
		case 3:
			status = "已确认";
			break;
		case 4:
			status = "已入住";
			break;
		case 5:
			status = "未入住";
			break;
		case 6:
			status = "暂存";
			break;
		case 7:
			status = "出票中";
			break;
		case 8:
			status = "取消中";
			break;
		default:
			break;
		}
		return status;
	}
}
