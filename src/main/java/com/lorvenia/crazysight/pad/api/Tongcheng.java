/*
 * Turns numeric payment-mode and order status codes into Chinese display labels. The order label
 * comes from either the order status or the pay status, depending on which state the order is in.
 */
package com.lorvenia.crazysight.pad.api;

import com.lorvenia.crazysight.pad.model.Order;

public class Tongcheng {
    public static final int PMODE_SIGHT = 0;
    public static final int PMODE_ONLINE = 1;
    public static final int PMODE_OTHER = 2;


    /**
     * Any code outside 0 to 2 yields a fixed "unknown payment" label instead of an empty string.
     */
    public static String getPModeString(int p) {
        String ret = "";
        switch (p)
        {
            case PMODE_SIGHT:
                ret = "现场支付";
                break;
            case PMODE_ONLINE:
                ret = "在线支付";
                break;
            case PMODE_OTHER:
                ret = "其他支付";
                break;
            default:
                ret = "未知支付";
                break;
        }

        return ret;
    }

    /**
     * Returns an empty string for a null order.
     */
    public static String getOrderStatusString(Order order) {
        if (order == null) {
            return "";
        }
        String orderStatusStr = "";
        // Unpaid orders (pay status 0) and cancelled ones (order status 2) are labelled from the
        // order status. All others are labelled from the pay status. For example, pay status 2
        // with order status 1 gives the paid label, while pay status 0 with order status 1 gives
        // the order-placed label.
        if(order.getCurrentPayStatus() == 0 || order.getOrderStatus() == 2){
            if(order.getOrderStatus() == 1){
                orderStatusStr = "下单成功";
            }else if(order.getOrderStatus() == 7){
                orderStatusStr = "出票中";
            }else if(order.getOrderStatus() == 8){
                orderStatusStr = "取消中";
            }else if(order.getOrderStatus() == 2){
                orderStatusStr = "已取消";
            }else if(order.getOrderStatus() == 3){
                orderStatusStr = "已游玩";
            }else if(order.getOrderStatus() == 4){
                orderStatusStr = "未游玩";
            }
        }else{
            if(order.getCurrentPayStatus() == 1){
                orderStatusStr = "待支付";
            }else if(order.getCurrentPayStatus() == 2){
                orderStatusStr = "已支付";
            }else if(order.getCurrentPayStatus() == 3){
                orderStatusStr = "已支付部分";
            }else if(order.getCurrentPayStatus() == 4){
                orderStatusStr = "已退款";
            }
        }

        return orderStatusStr;
    }
}
