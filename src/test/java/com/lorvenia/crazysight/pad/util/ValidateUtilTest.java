/*
 * Fixes ValidateUtil's two format checks with literal strings. A mobile number passes as eleven
 * digits starting with 1. An ID card passes with fifteen or eighteen characters, where an
 * eighteenth X is allowed.
 */
package com.lorvenia.crazysight.pad.util;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ValidateUtilTest {
	@Test
	public void mobileNumbersAreElevenDigitsFromOne() {
		assertTrue(ValidateUtil.validateNumber("13800138000"));
		// Each rejected case breaks one rule: a first digit of 2, ten digits, twelve digits, and a
		// letter at the end.
		assertFalse(ValidateUtil.validateNumber("23800138000"));
		assertFalse(ValidateUtil.validateNumber("1380013800"));
		assertFalse(ValidateUtil.validateNumber("138001380001"));
		assertFalse(ValidateUtil.validateNumber("1380013800a"));
	}

	@Test
	public void idCardsHaveFifteenOrEighteenCharacters() {
		assertTrue(ValidateUtil.validateCard("33010619900101123X"));
		assertTrue(ValidateUtil.validateCard("330106199001011234"));
		assertTrue(ValidateUtil.validateCard("330106900101123"));
		assertFalse(ValidateUtil.validateCard("3301061990010112"));
		// Y fails in the same last place where X passes, and sixteen characters fail.
		assertFalse(ValidateUtil.validateCard("33010619900101123Y"));
	}
}
