package com.lorvenia.crazysight.pad.util;

public class ValidateUtil {
	/**
	 * A mainland mobile number: 11 digits starting with 1.
	 */
	public static boolean validateNumber(String number) {
		// matches() must cover the whole string, so "123456789012" fails. A null number throws.
		return number.matches("1\\d{10}");
	}

	/**
	 * A resident ID card number: 15 digits, or 17 digits and a digit or X. None (null) is not one.
	 */
	public static boolean validateCard(String card) {
		return card != null && card.matches("\\d{15}|\\d{17}[\\dXx]");
	}
}
