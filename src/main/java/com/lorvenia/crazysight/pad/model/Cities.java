/*
 * Holds a begin_key and a list of cities, each with its id and name and its province's id and
 * name.
 */
package com.lorvenia.crazysight.pad.model;

import java.util.List;

public class Cities extends Bean {

	public String begin_key;
	public List<City> city_list;

	public class City {

		public long city_id;
		public String city_name;
		public long province_id;
		public String province_name;
	}

}
