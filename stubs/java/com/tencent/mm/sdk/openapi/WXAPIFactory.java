/*
 * Stand-in for the WeChat SDK's factory (the WeChat app is not rebuilt). Its API takes a share
 * request and prints what would be sent to WeChat.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				// This stub always answers true, while the WeChat SDK checks whether WeChat is
				// installed.
				return true;
			}

			@Override
			public boolean isWXAppSupportAPI() {
				return true;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				System.out.println("[WeChat] share to " + (req.scene == SendMessageToWX.Req.WXSceneTimeline ? "moments" : "friend")
						+ ": title=" + req.message.title + " description=" + req.message.description
						+ " link=" + ((WXWebpageObject) req.message.mediaObject).webpageUrl
						+ " thumb=" + (req.message.thumbData == null ? 0 : req.message.thumbData.length) + " bytes");
				return true;
			}
		};
	}
}
