/*
 * Adds an alipay_url field to the fields inherited from Order.
 */
package com.lorvenia.crazysight.pad.model;

public class OrderDetail extends Order {

    public String alipay_url;
}
