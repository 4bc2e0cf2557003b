/*
 * Adds the booked room, leave date, room count and guest contact to the fields of HotelOrder. They
 * are exposed through getters only, and nothing here sets them.
 */
package com.lorvenia.crazysight.pad.model;

/**
 * One hotel order with what was booked.
 */
public class HotelOrderDetail extends HotelOrder {
	private String room_name;
	private String leave_date;
	private int rooms;
	private String guest_name;
	private String contact_phone;

	public String getRoom_name() {
		return room_name;
	}

	public String getLeave_date() {
		return leave_date;
	}

	public int getRooms() {
		return rooms;
	}

	public String getGuest_name() {
		return guest_name;
	}

	public String getContact_phone() {
		return contact_phone;
	}
}
