// Stand-in for the WeChat SDK's WXImageObject: a shared picture, kept as PNG bytes (callers recycle
// the bitmap).
package com.tencent.mm.sdk.modelmsg;

import java.io.ByteArrayOutputStream;

import android.graphics.Bitmap;

public class WXImageObject implements WXMediaMessage.IMediaObject {

	/**
	 * No imagePath field or size check, unlike the SDK.
	 */
	public byte[] imageData;

	public WXImageObject(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		imageData = out.toByteArray();
	}

	@Override
	public String toString() {
		return "image " + imageData.length + " bytes";
	}
}
