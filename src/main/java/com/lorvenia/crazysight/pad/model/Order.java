package com.lorvenia.crazysight.pad.model;

/**
 * A ticket order. Tongcheng turns orderStatus and currentPayStatus into its status text.
 */
public class Order extends Bean {
	private String serial_id;
	private long scenery_id;
	private String scenery_name;
	private String policy_name;
	private String travel_date;
	private int tickets;
	private String price;
	private String create_time;
	private int pay_mode;
	/**
	 * 1下单成功 2已取消 3已游玩 4未游玩 7出票中 8取消中
	 */
	private int orderStatus;
	/**
	 * 0 nothing to pay, 1待支付 2已支付 3已支付部分 4已退款
	 */
	private int currentPayStatus;

	public String getSerial_id() {
		return serial_id;
	}

	public long getScenery_id() {
		return scenery_id;
	}

	public String getScenery_name() {
		return scenery_name;
	}

	public String getPolicy_name() {
		return policy_name;
	}

	public String getTravel_date() {
		return travel_date;
	}

	public int getTickets() {
		return tickets;
	}

	public String getPrice() {
		return price;
	}

	public String getCreate_time() {
		return create_time;
	}

	public int getPay_mode() {
		return pay_mode;
	}

	/**
	 * Values outside the listed codes, such as 5 or 6, are given no meaning here.
	 */
	public int getOrderStatus() {
		return orderStatus;
	}

	/**
	 * 0 means there is nothing to pay, not that the order is unpaid; 1 is the only code for a
	 * payment still due.
	 */
	public int getCurrentPayStatus() {
		return currentPayStatus;
	}
}
