/*
 * Holds a province and a city, each by id and name, as public fields.
 */
package com.lorvenia.crazysight.pad.model;

public class LocationInfo extends Bean {
    public int provinceId;
    public int cityId;
    public String provinceName;
    public String cityName;
}
