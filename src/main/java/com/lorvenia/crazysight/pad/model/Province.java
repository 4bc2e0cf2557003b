/*
 * Holds a province's display name and numeric id as plain public fields.
 */
package com.lorvenia.crazysight.pad.model;

public class Province extends Bean {
	public String name;
	public long id;
}
