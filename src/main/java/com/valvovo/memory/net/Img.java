/*
 * Keeps network pictures in a file cache keyed by the MD5 of their URL, decodes files at a reduced
 * size, and calls the upload and default-picture endpoints. loadImageFromNetwork checks the cache,
 * lets HttpReq.getPic fill it on a miss, then decodes through loadImgFromLocal, which asks
 * computeSampleSize for the sampling. The size and clear methods work on the same directory that
 * cacheDir builds. The network methods block, so callers such as DownLoadImage run them off the
 * main thread.
 */
package com.valvovo.memory.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.valvovo.memory.tools.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 图片: 网络图片缓存在 <外部存储>/com.valvovo.memory/cache/img/<URL的MD5>, 上传, 默认图片
 */
public class Img {

	private static String cacheDir() {
		// Ends in a slash so a file name can be appended directly.
		return Environment.getExternalStorageDirectory().getPath() + "/" + API.APP_HOMEDIR + "/cache/img/";
	}

	public static void makeImgCacheDir() {
		new File(cacheDir()).mkdirs();
	}

	/**
	 * The cached copy of url, downloaded into the cache first when there is none; null on failure
	 */
	public static Bitmap loadImageFromNetwork(String url) {
		String path = cacheDir() + Tools.stringToMD5(url);
		// Only the file's existence is checked, so any file already at this path is decoded
		// without downloading again.
		if (!new File(path).exists()) {
			// The directory may have been cleared or never made; mkdirs just returns false when it
			// already exists.
			makeImgCacheDir();
			if (HttpReq.getPic(url, path) == null) {
				return null;
			}
		}
		return loadImgFromLocal(path);
	}

	/**
	 * Decodes a picture file, sampled down to about a million pixels at most
	 */
	public static Bitmap loadImgFromLocal(String path) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		// The first pass reads only the width and height into op, without allocating pixels.
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, op);
		// Example: a 4000x3000 picture has 12 million pixels; size 2 leaves 3 million, size 4
		// leaves 750,000, so 4 is used.
		op.inSampleSize = computeSampleSize(op, -1, 1000 * 1000);
		op.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, op);
	}

	/**
	 * The power of 2 to sample a picture of options' bounds by so that it has at most
	 * maxNumOfPixels pixels (-1: no limit) while its shorter side stays at least minSideLength
	 * (-1: no limit)
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int w = options.outWidth;
		int h = options.outHeight;
		int size = 1;
		// The long cast keeps the product of large sides from overflowing int; a maxNumOfPixels of
		// -1 stops the loop at once, giving 1, and a minSideLength of -1 never stops it.
		while (maxNumOfPixels > 0 && (long) (w / size) * (h / size) > maxNumOfPixels
				&& Math.min(w, h) / (size * 2) >= minSideLength) {
			size *= 2;
		}
		return size;
	}

	/**
	 * Size of the picture cache in MB, e.g. "1.25"
	 */
	public static String getImgCacheSize() {
		long size = 0;
		File[] files = new File(cacheDir()).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			size += files[i].length();
		}
		// 1048576 bytes per MB, so 1310720 bytes give "1.25"; a missing directory gives "0.00".
		return String.format("%.2f", size / 1048576.0);
	}

	public static void clearImgCache() {
		File[] files = new File(cacheDir()).listFiles();
		// listFiles gives null when the directory is missing or unreadable, and then nothing is
		// deleted.
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}

	/**
	 * POSTs the file's bytes; the name the server gives the picture ({"result":"true","image":NAME}),
	 * else null
	 */
	public static String doFileUpload(String path) {
		try {
			HttpPost request = new HttpPost(API.API_BASE + API.API_UPLOADIMG);
			// The request body is the raw file bytes, not a multipart form.
			request.setEntity(new FileEntity(new File(path)));
			JSONObject json = new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(request).getEntity()));
			// Any other result, a missing image key (getString throws), or a network or parse
			// failure all end in null through the catch.
			return json.optString("result").equals("true") ? json.getString("image") : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Names of the default pictures for a lemma, null when they cannot be had
	 */
	public static List<String> getDefaultImg(String lemma_id) {
		JSONArray json = HttpReq.getJsonArrayFromUrl(API.API_BASE + API.API_DEFAULTIMG + "?lemma_id=" + lemma_id);
		// A null array is passed on as null; an empty one gives an empty list.
		if (json == null) {
			return null;
		}
		List<String> ret = new ArrayList<String>();
		for (int i = 0; i < json.length(); i++) {
			// Entries that are not strings are added in their text form.
			ret.add(json.optString(i));
		}
		return ret;
	}
}
