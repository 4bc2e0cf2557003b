/*
 * Holds a scenic spot's detail: name, address, traffic text, theme, purchase notices and gallery
 * images. A purchase notice nests as BuyNotice, then Info, then Notice, and getNoticeString joins
 * a Notice's seven text fields into one display block. Gallery images build their address from a
 * fixed base and the 448_228 size folder.
 */
package com.lorvenia.crazysight.pad.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SightDetail extends Bean {

	public String sceneryName;
	public String address;
	public String trafficInfo = "";
	public String themeName;
	public List<BuyNotice> buyNotice;
	public List<Image> imageList;
	public int fav_status;

	/**
	 * Returns a new list on every call, empty when no notices were parsed, so changes to it never
	 * reach this object's list.
	 */
	public ArrayList<BuyNotice> getBuyNotice() {
		if (buyNotice == null) {
			return new ArrayList<SightDetail.BuyNotice>();
		}
		return new ArrayList<BuyNotice>(buyNotice);
	}

	public static class BuyNotice implements Serializable {

		public BuyNotice() {
		}

		public String nType;
		public String nTypeName;
		public Info nInfo;

		public Info.Notice getNotice() {
			if (nInfo == null) {
				return null;
			}
			return nInfo.info;
		}

		public static class Info implements Serializable {
			public Notice info;

			public static class Notice implements Serializable {
				public String notice; // 温馨提示
				public String opentime; // 开放时间
				public String ticket_address; // 取票地点
				public String evidence; // 入园凭证
				public String preferential; // 特惠政策
				public String refund; // 退改规则
				public String bill_statement; // 发票说明

				/**
				 * True when at least one of the seven text fields is non-empty.
				 */
				public boolean hasContent() {
					return !(TextUtils.isEmpty(refund)
							&& TextUtils.isEmpty(notice)
							&& TextUtils.isEmpty(opentime)
							&& TextUtils.isEmpty(preferential)
							&& TextUtils.isEmpty(evidence)
							&& TextUtils.isEmpty(ticket_address) && TextUtils
								.isEmpty(bill_statement));
				}
			}
		}
	}

	/**
	 * Builds one labelled line per field in fixed order, each ending with a newline. Null fields
	 * print as the text null because string concatenation converts them. Returns null when notice
	 * n has no content object.
	 */
	public String getNoticeString(int n) {
		BuyNotice.Info.Notice nt = getNotice(n);
		if (nt == null) {
			return null;
		}
		StringBuilder b = new StringBuilder();
		b.append("温馨提示：" + nt.notice + "\n");
		b.append("开放时间：" + nt.opentime + "\n");
		b.append("取票地点：" + nt.ticket_address + "\n");
		b.append("入园凭证：" + nt.evidence + "\n");
		b.append("特惠政策：" + nt.preferential + "\n");
		b.append("退改规则：" + nt.refund + "\n");
		b.append("发票说明：" + nt.bill_statement + "\n");
		return b.toString();
	}

	public BuyNotice.Info.Notice getNotice(int n) {
		// Every getBuyNotice call makes a new copy, so up to three copies are made here. A null
		// entry or a missing Info gives null, and an index outside the list throws
		// IndexOutOfBoundsException.
		if (getBuyNotice().get(n) == null
				|| getBuyNotice().get(n).nInfo == null)
			return null;
		return getBuyNotice().get(n).nInfo.info;
	}

	/**
	 * Non-static inner class tied to an enclosing SightDetail.
	 */
	public class Image extends Bean {
		public String imagePath;

		public String getRealImage() {
			String realImg = null;
			if (imagePath != null) {
				realImg = "http://upload.17u.com/uploadfile/scenerypic_common/448_228/"
						+ imagePath;
			}
			return realImg;
		}
	}

}
