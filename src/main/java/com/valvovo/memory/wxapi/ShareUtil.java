/*
 * Sends content to WeChat through its SDK: a web page link with a downloaded thumbnail, a
 * generated card image, or a login authorization request. Every method first creates and registers
 * a new API object in the shared static wxApi, checks that WeChat is installed, then builds a
 * request and calls sendReq. For remote images the request is built and sent inside a
 * DownLoadImage callback, so nothing goes out until the bitmap is delivered. WXEntryActivity later
 * reuses wxApi to receive WeChat's reply.
 */
package com.valvovo.memory.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.valvovo.memory.net.Img;
import com.valvovo.memory.tools.DownLoadImage;
import com.valvovo.memory.tools.Tools;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class ShareUtil {
	
	/**
	 * Replaced on every share or login call; WXEntryActivity reads it when WeChat calls back, so
	 * the reply is handled by whichever instance the latest call created.
	 */
	public static IWXAPI wxApi;
	
	/**
	 * 分享网页
	 * @param context
	 * @param title
	 * @param descri
	 * @param share_url
	 * @param pic_url
	 * @param type 0分享到会话；1分享到朋友圈
	 */
	public static  void share(
			final Context context,
			final String title,
			final String descri,
			final String share_url,
			final String pic_url,
			final int type){
		
		wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
		wxApi.registerApp("YOUR_WECHAT_APP_ID");

		// When WeChat is missing only a toast is shown and no request is built or sent.
		if(!wxApi.isWXAppInstalled()){
			Toast.makeText(context, "未安装微信！",Toast.LENGTH_SHORT).show();
		}else {

			// Request and message are final because the anonymous bitmap callback below fills them
			// in after this method has returned.
			final SendMessageToWX.Req req = new SendMessageToWX.Req();
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = share_url;
			final WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = descri;	

			new DownLoadImage(pic_url).loadBitmap(new DownLoadImage.BitmapCallBack() {

				public void getBitmap(Bitmap bitmap) {
					
					 // The downloaded bitmap is scaled with 128 by 128 arguments before being
					 // turned into the thumbnail bytes.
					 Bitmap b = Tools.zoomImage(bitmap, 128.00,128.00);
					msg.thumbData = Tools.bmpToByteArray(b, true);

					// The current time in milliseconds, as a string, tags this request.
					req.transaction = String.valueOf(System.currentTimeMillis());
					req.message = msg;
					// The caller's type goes into scene unchecked, so it must be one of the values
					// the doc comment lists.
					req.scene = type;

					Log.d("here:", "ok");
					wxApi.sendReq(req);
				}
			});		
		}	
	}
	
	
	/**
	 * 分享名片
	 * @param context
	 * @param pic_url
	 * @param class_name
	 * @param lemma_name
	 * @param frag_conntent
	 * @param ctime
	 * @param type 0分享到会话；1分享到朋友圈
	 */
	public static void SharePic(final Context context,
			final String pic_url,
			final String class_name,
			final String lemma_name,
			final String frag_conntent,
			final String ctime,
			final int type){
		
		wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
		wxApi.registerApp("YOUR_WECHAT_APP_ID"); 	
		
		if (!wxApi.isWXAppInstalled()) {
			Toast.makeText(context, "未安装微信！",Toast.LENGTH_SHORT).show();
		} else {	
			// Any path beginning with "http" (which also covers "https") is downloaded through the
			// callback; anything else is read as a local file with Img.loadImgFromLocal on the
			// calling thread, and both branches build the same image message.
			if (pic_url.startsWith("http")) {
				new DownLoadImage(pic_url).loadBitmap(new DownLoadImage.BitmapCallBack() {

					public void getBitmap(Bitmap bitmap) {

						// 创建图片对象
						Bitmap thumbBmp = Tools.CreateFragCard(bitmap, class_name, lemma_name, frag_conntent, ctime);
						WXImageObject imgObj = new WXImageObject(thumbBmp);
						WXMediaMessage msg_image = new WXMediaMessage();
						msg_image.mediaObject = imgObj;
						//计算缩略图 thumbData是WXMediaMessage 自带的字段
						Bitmap bmp = Tools.zoomImage(thumbBmp, 128.00, 128.00);
						byte[] bytes = Tools.bmpToByteArray(bmp, true);
						msg_image.thumbData = bytes;
						// Recycling comes only after both the image object and the thumbnail have
						// been built from thumbBmp, so it must stay after them.
						thumbBmp.recycle();

						// Unlike the web page share, no transaction string is set on this request.
						SendMessageToWX.Req req_image = new SendMessageToWX.Req();
						req_image.message = msg_image;
						req_image.scene = type;
						wxApi.sendReq(req_image);

					}
				});
			}
			else {

				Bitmap bitmap = Img.loadImgFromLocal(pic_url);

				// 创建图片对象
				bitmap = Tools.CreateFragCard(bitmap, class_name, lemma_name, frag_conntent, ctime);
				WXImageObject imgObj = new WXImageObject(bitmap);
				WXMediaMessage msg_image = new WXMediaMessage();
				msg_image.mediaObject = imgObj;
				//计算缩略图 thumbData是WXMediaMessage 自带的字段
				Bitmap bmp = Tools.zoomImage(bitmap, 128.00, 128.00);
				byte[] bytes = Tools.bmpToByteArray(bmp, true);
				msg_image.thumbData = bytes;
				// Same ordering as the remote branch: the card bitmap is recycled only after the
				// image object and thumbnail bytes are made from it.
				bitmap.recycle();

				SendMessageToWX.Req req_image = new SendMessageToWX.Req();
				req_image.message = msg_image;
				req_image.scene = type;
				wxApi.sendReq(req_image);
			}	
		}	
	}


	/**
	 * 微信授权
	 * @param context
	 */
	public static void wxLogin(Context context) {
		wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
		wxApi.registerApp("YOUR_WECHAT_APP_ID"); 

		if (!wxApi.isWXAppInstalled()) {
			Toast.makeText(context, "未安装微信！",Toast.LENGTH_SHORT).show();
		} else {
			// onResp in WXEntryActivity treats a successful reply as a login only while
			// LoginActivity.isWXLogin is true, so that flag must be set before this request is
			// sent.
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "wechat_sdk_demo";
			wxApi.sendReq(req);
		}
	}



}
