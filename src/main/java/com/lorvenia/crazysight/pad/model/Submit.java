/*
 * Holds the order-submission response: status, message, append info, and a result carrying the
 * serial id and an Alipay payment address.
 */
package com.lorvenia.crazysight.pad.model;

/**
 * 提交订单生成返回
 */
public class Submit extends Bean {

	public Result result;
	public int status;
	public String msg;
	public AppendInfo append_info;

	public class Result {
		public String serial_id;

		public String alipay_url;
	}

}
