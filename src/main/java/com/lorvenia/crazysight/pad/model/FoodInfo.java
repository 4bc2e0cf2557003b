/*
 * Holds a food's name and image as public fields, with no logic.
 */
package com.lorvenia.crazysight.pad.model;

public class FoodInfo extends Bean {


    public String food_name;
    public String food_image;
}
