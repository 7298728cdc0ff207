// Stand-in for the WeChat SDK's SendMessageToWX: a share request (scene 0 a chat, 1 Moments).
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {

	/**
	 * Lacks the SDK's WXSceneSession and WXSceneTimeline constants.
	 */
	public static class Req extends BaseReq {
		public WXMediaMessage message;
		public int scene;

		@Override
		public String toString() {
			return "SendMessageToWX scene=" + scene + " title=" + message.title + " object=" + message.mediaObject;
		}
	}
}
