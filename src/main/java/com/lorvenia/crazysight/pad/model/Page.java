/*
 * Holds paging counts: the page number, result count and page total, along with the AppendInfo
 * sent with them.
 */
package com.lorvenia.crazysight.pad.model;

public class Page extends Bean {

	public int pagenumber;
	public int result_count;
	public int page_total;
	public AppendInfo append_info;

}
