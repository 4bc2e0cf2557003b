/*
 * Lists the server endpoints, each paired with the path it targets and a method string. execute
 * and forumExecute append an api suffix to that path and log the resulting URL. They then send the
 * request through MBRestClient as a GET or a POST, passing 0 or 1 as the last argument
 * respectively. Only execute also stamps the response handler with the request name, a start
 * record and the parameter text before sending.
 */
package com.lorvenia.crazysight.pad.enums;

import com.loopj.android.http.RequestParams;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.http.MBRestClient;
import com.lorvenia.crazysight.pad.util.MB;

public enum HTTPREQ {
    //base apis
    CONFIG("/other/common/config/", "get"),
    HOLIDAY("/other/common/check_holiday/", "get"),
    CITY_LIST("/district/list/allcity/", "get"),
    PROVINCE_LIST("/district/list/province/", "get"),
    SERVICE_LOG("/monitor/client/log/", "get"),
    LOCATION("/other/common/location/", "get"),
    LOCATION_BY_IP("other/common/ip_location/", "get"),

    //user
    REGISTER_USER("/user/common/register", "post"),
    USER_LOGIN("/user/common/simple_login", "post"),
    USER_LOGOUT("/user/common/logout", "post"),
    BIND_THIRDPARTY("/user/common/auth_bind", "post"),
    THIRDPARTY_LOGIN("/user/common/auth_login", "post"),
    BIND_PUSH("/user/common/bind_push", "post"),
    USER_FAVORITE_STORE("/user/favorite/restaurant", "post"),
    USER_FAVORITE_SIGHT("/user/favorite/sight", "post"),
    UPDATE_USER_INFO("/user/common/update", "post"),
    GET_VERIFY_MSG("/user/common/send_verify_msg_to_phone", "post"),
    RESET_PASSWORD("/user/common/reset_password", "post"),

    //sight
    SIGHT_BANNER("/operate/new_banner/index", "get"),
    SEARCH_SIGHT("/sight/list/search_keyword/", "get"),
    NEARBY_SIGHT("/sight/list/nearby/", "get"),
    PROVINCE_HOT_SIGHT("/sight/list/province_hot/", "get"),
    SIGHT_THEME("/theme/list/city/", "get"),
    SIGHT_SUGGEST("/sight/list/suggest/", "get"),
    SIGHT_TICKET("/sight/list/ticket/", "get"),
    SIGHT_DETAIL("/sight/common/detail/", "get"),
    SIGHT_DETAIL_INFO("/sight/common/detail_info/", "get"),
    SIGHT_COMMENT("/sight/list/comment/", "get"),
    FAVORITE_SIGHT("/sight/list/favorite", "get"),
    SIGHT_FAV_STATUS("/sight/common/fav_status/", "get"),
    SIGHT_SUGGEST_DEFAULT("/sight/list/suggest_default/", "get"),
    SIGHT_BY_THEME("/sight/list/city_theme/", "get"),
    TTICKET_CAL("/sight/list/price_calendar/", "get"),

    //order
    SUBMIT_SIGHT_ORDER("/order/sight/submit", "post"),
    CANCEL_ORDER("/order/sight/cancel", "post"),
    ORDER_NEW_DETAIL("/order/sight/new_detail/", "get"),
    ORDER_DETAIL("/order/sight/detail/", "get"),
    ORDER_LIST("/order/list/sight/", "get"),
    ORDER_LIST_NEW("/order/list/new_sight/", "get"),
    HOTEL_ORDER_DETAIL("/order/hotel/detail/", "get"),
    HOTEL_ORDER_LIST("/order/list/hotel/", "get"),
    HOTEL_ORDER_LIST_NEW("/order/list/new_hotel/", "get"),
    CANCEL_HOTEL_ORDER("/order/hotel/cancel", "post"),
    ORDER_PAY_URL("/order/sight/alipay_url/", "get"),

    //store
    SIGHT_NEARBY_STORE("/restaurant/list/nearby/", "get"),
    STORE_DETAIL("/restaurant/common/detail/", "get"),
    FAVORITE_STORE("/restaurant/list/favorite/", "get"),
    STORE_FOOD_LIST("/restaurant/list/food/", "get"),
    STORE_FAV_STATUS("/restaurant/common/fav_status/", "get"),

    //Group
    FORUM_BANNER("/baade/group/banner/list/", "get"),
    GROUP_LIST("/baade/group/category/list/", "get"),
    GROUP_TOPIC_LIST("/baade/group/topic/list/", "get"),
    TOPIC_DETAIL("/baade/group/topic/detail/", "get"),
    NEW_TOPIC("/baade/group/topic/add", "post"),
    DELETE_TOPIC("/baade/group/topic/delete", "post"),
    COMMENT_LIST("/baade/group/comment/list/", "get"),
    MESSAGE_LIST("/baade/group/message/list/", "get"),
    ADD_COMMENT("/baade/group/comment/add", "post"),

    //hotel
    HOTEL_LIST_NEARBY("/hotel/list/nearby/", "get"),
    HOTEL_LIST_BY_COORD("/hotel/list/by_coord/", "get"),
    HOTEL_DETAIL("/hotel/common/detail/", "get"),
    HOTEL_ROOM_INFO("/hotel/common/room_info/", "get"),
    HOTEL_COMMENT("/hotel/common/comment/", "get"),
    BANK_LIST("/hotel/list/cards", "get"),
    HOTEL_SUBMIT("/order/hotel/submit", "post"),

    //faq
    FEEDBACK_ASK_LIST("/faq/topic/list/", "get"),
    ADD_FEEDBACK_ASK_LIST("/faq/topic/add", "post"),
    FEEDBACK_DETAIL("/faq/topic/detail/", "get"),
    FEEDBACK_COMMENT_LIST("/faq/comment/list/", "get"),
    ADD_FEEDBACK_COMMENT("/faq/comment/add", "post") ;

    /**
     * Path prefix; the api argument is joined directly onto it with no separator added, so
     * SIGHT_DETAIL with "123" requests "/sight/common/detail/123".
     */
    String base;
    /**
     * Only the exact string "get" selects a GET; any other value is sent as a POST.
     */
    String reqtype;
    HTTPREQ(String url, String type) {
        base = url;
        reqtype = type;
    }

    /**
     * The handler receives its request name and begin record before the request is sent, so they
     * are already set when the response arrives. A null params object is recorded as placeholder
     * text rather than left unset.
     */
    public void execute(String api, RequestParams params, MBJsonHttpResponseHandler handler) {
        MB.print(this.name() + "-url", base + api);
        handler.setHttpReq(this.name());
        handler.recordReqBegin();
        if (params != null) {
            MB.print(this.name() + "-param", params.toString());
            handler.setParams(params.toString());
        } else {
            handler.setParams("params is null");
        }
        if (reqtype.equals("get")) {
            MBRestClient.get(base + api, params, handler, 0);
            if (params != null) {
                // Logged after the request is issued. The line is the path, suffix and params text
                // run together, for logging only.
                MB.print(this.name() +"-api", base+api+params.toString());
            }
        } else {
            MBRestClient.post(base + api, params, handler, 0);
        }
    }

    /**
     * Unlike execute, this path never calls setHttpReq, recordReqBegin or setParams on the
     * handler, so none of those values are set for forum requests. Null params appear as "null" in
     * the debug log.
     */
    public void forumExecute(String api, RequestParams params, MBJsonHttpResponseHandler handler) {
        MB.print(this.name() + "-url", base + api);
        if (reqtype.equals("get")) {
            MB.d("loge", "get, params: " + params);
            MBRestClient.get(base + api, params, handler, 1);
            if (params != null) {
                MB.print(this.name() +"-api", base+api+params.toString());
            }
        } else {
            MB.d("loge", "post, params: " + params);
            MBRestClient.post(base + api, params, handler, 1);
        }
    }
}
