/*
 * Stand-in for the WeChat SDK's share message.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
	public String title;
	public String description;
	public byte[] thumbData;
	public WXWebpageObject mediaObject;

	/**
	 * In the WeChat SDK mediaObject takes any IMediaObject; this stub accepts only
	 * WXWebpageObject.
	 */
	public WXMediaMessage(WXWebpageObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
