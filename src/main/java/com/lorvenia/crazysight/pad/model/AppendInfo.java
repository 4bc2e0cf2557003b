/*
 * Holds a page size and a response description, carried in Page.append_info.
 */
package com.lorvenia.crazysight.pad.model;

public class AppendInfo extends Bean {

	public int pagesize;
	public String rspDesc;

}
