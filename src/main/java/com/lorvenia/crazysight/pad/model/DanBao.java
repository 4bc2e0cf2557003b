/*
 * Decides from a room policy and an arrival date whether DanBao is needed, of which type, and
 * whether QuanE applies. The policy's type code becomes a five-character binary string whose
 * positions act as flags. The constructor uses those flags and a date-range check to set level.
 * cal must be called with the overtime and room count before the need and type getters mean
 * anything.
 */
package com.lorvenia.crazysight.pad.model;

import android.text.TextUtils;

import com.lorvenia.crazysight.pad.util.DateUtil;

import java.util.Date;

public class DanBao {

	public static final int DANBAO_TYPE_ALWAYS = 1;
	public static final int DANBAO_TYPE_OVER_ROOMS = 2;
	public static final int DANBAO_TYPE_OVER_TIME = 3;

	/**
	 * Set once by the constructor from the date range and the first two flags. cal does not change
	 * it.
	 */
	private int level = 0;
	private RoomInfo.Policy mPolicy;
	/**
	 * Set only by cal. It stays 0 until a rule matches, and later calls do not clear it.
	 */
	private int danBaoType = 0;
	private String mPolicyString;
	private boolean mNeedDanBao = false;
	private boolean mNeedQuanE = false;
	private Date mComeDate;

	/**
	 * level gains 32 when the arrival day is within the policy's range, 16 for the first flag and
	 * 8 for the second. For example, code 24 becomes "11000" and gives 24 outside the range or 56
	 * inside it. policy must be non-null.
	 */
	public DanBao(RoomInfo.Policy policy, Date comeDate) {

		mPolicy = policy;
		mComeDate = comeDate;
		int danBaoType = policy.getDanBaoType();
		mPolicyString = convertToString(danBaoType);
		if (isFengShi()) {
			level = level + 32;
		}
		if (mPolicyString.substring(0, 1).equals("1")) {
			level = level + 16;
		}
		if (mPolicyString.substring(1, 2).equals("1")) {
			level = level + 8;
		}
	}

	/**
	 * Left-pads the binary form with zeros to five characters; for example, 5 becomes "00101".
	 */
	private String convertToString(int danBaoType) {
		String b = Integer.toBinaryString(danBaoType);
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < (5 - b.length()); i++) {
			builder.append("0");
		}
		builder.append(b);
		return builder.toString();
	}

	private boolean isFengShi() {
		boolean isFengShi = false;
		String beginString = mPolicy.getBeginDate();
		String endString = mPolicy.getEndDate();
		String pattern = "yyyy-MM-dd";
		// Empty bounds, or exactly the fixed begin and end strings checked here, count as no date
		// range and give false.
		if (TextUtils.isEmpty(beginString) || TextUtils.isEmpty(endString)
				|| ("1900-01-01".equals(beginString) && "3000-01-01".equals(endString))) {
			isFengShi = false;
		} else {
			long begin = DateUtil.getTimeFromString(beginString, pattern);
			long end = DateUtil.getTimeFromString(endString, pattern);
			// The arrival day is compared with both policy days included.
			long come = DateUtil.getTimeFromString(DateUtil.getDateString(mComeDate, pattern), pattern);
			if (come >= begin && come <= end) {
				isFengShi = true;
			}
		}
		return isFengShi;
	}

	/**
	 * Clears both needs, then sets them from the flags. A 1 in the fourth position always requires
	 * DanBao with type ALWAYS.
	 */
	public void cal(int overTime, int roomCount) {
		mNeedDanBao = false;
		mNeedQuanE = false;
		if (mPolicyString.substring(3, 4).equals("1")) {
			mNeedDanBao = true;
			danBaoType = DANBAO_TYPE_ALWAYS;
		}

		// A 1 in the last position enables the checks below. The second flag gives OVER_TIME when
		// overTime exceeds a policy limit other than -1. The first flag gives OVER_ROOMS when
		// roomCount exceeds the room limit. If neither flag is set, the type is ALWAYS. Later
		// matches overwrite earlier ones, so OVER_ROOMS wins over OVER_TIME.
		if (mPolicyString.substring(4).equals("1")) {
			if (mPolicyString.substring(1, 2).equals("1")) {
				if (mPolicy.getOverTime() != -1 && overTime > mPolicy.getOverTime()) {
					mNeedDanBao = true;
					danBaoType = DANBAO_TYPE_OVER_TIME;
				}
			}
			if (mPolicyString.substring(0, 1).equals("1")) {
				if (roomCount > mPolicy.getOverRooms()) {
					mNeedDanBao = true;
					danBaoType = DANBAO_TYPE_OVER_ROOMS;
				}
			}
			if (mPolicyString.substring(0, 1).equals("0") && mPolicyString.substring(1, 2).equals("0")) {
				mNeedDanBao = true;
				danBaoType = DANBAO_TYPE_ALWAYS;
			}
		}

		// QuanE applies only when DanBao is needed and the third position is 0. For example,
		// "10001" with roomCount 3 over a limit of 2 gives OVER_ROOMS with QuanE needed.
		if (mNeedDanBao) {
			if (mPolicyString.substring(2, 3).equals("0")) {
				mNeedQuanE = true;
			}
		}

	}

	public int getOverRooms() {
		return mPolicy.getOverRooms();
	}

	public int getDanBaoType() {
		return danBaoType;
	}

	public int getLevel() {
		return level;
	}

	public boolean isNeedDanBao() {
		return mNeedDanBao;
	}

	public boolean isNeedQuanE() {
		return mNeedQuanE;
	}
}
