/*
 * Base for the model classes, giving each one a toString built by reflection from its fields.
 */
package com.lorvenia.crazysight.pad.model;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class Bean {

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

}
