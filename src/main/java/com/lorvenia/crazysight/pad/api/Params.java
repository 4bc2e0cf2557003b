/*
 * Builds HTTP request parameters that always start with the stored session_id from
 * ProfileConstant. It adds location helpers and int and long overloads that store their values as
 * strings, plus a lookup that reads back the value stored under a key.
 */
package com.lorvenia.crazysight.pad.api;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.loopj.android.http.RequestParams;
import com.lorvenia.crazysight.pad.util.ProfileConstant;

import org.apache.http.message.BasicNameValuePair;

import java.util.List;

public class Params extends RequestParams {
    private Context mContext;
    public Params(Context context) {
        super();
        mContext = context;
        setupSession();
    }

    private void setupSession() {
        this.put("session_id", ProfileConstant.getInstance(mContext).getSessionid());
    }

    /**
     * Uses a live location fix; both overloads write the same coord_type value of "4".
     */
    public void putLoc(BDLocation loc) {
        this.put("lat", String.valueOf(loc.getLatitude()));
        this.put("lng", String.valueOf(loc.getLongitude()));
        this.put("coord_type", "4");
    }

    /**
     * Uses the latitude and longitude saved in ProfileConstant instead of a fresh fix.
     */
    public void putLoc(Context context) {
        this.put("lat", String.valueOf(ProfileConstant.getInstance(context).getLat()));
        this.put("lng", String.valueOf(ProfileConstant.getInstance(context).getLng()));
        this.put("coord_type", "4");
    }

    public void put(String key, int value) {
        this.put(key, String.valueOf(value));
    }

    public void put(String key, long value) {
        this.put(key, String.valueOf(value));
    }

    /**
     * Scans the parameter list in order and returns the first matching value, so with duplicate
     * keys the earliest entry wins. It returns null when the key is absent.
     */
    public String get(String k) {
        String result = null;
        List<BasicNameValuePair> paramList = this.getParamsList();
        for (BasicNameValuePair pair: paramList) {
            if (pair.getName().equals(k)) {
                result = pair.getValue();
                break;
            }
        }
        return result;
    }
}
