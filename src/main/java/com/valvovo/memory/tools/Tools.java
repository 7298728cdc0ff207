/*
 * Static helpers with no shared state: text cutting and time labels for display, the MD5 names
 * Img's cache uses, bitmap drawing and scaling for share cards and blurred backgrounds, map bounds
 * for a list of positions, and counting and sorting over the server's JSON arrays.
 * getStringRealCut feeds CreateFragCard; the rest stand alone.
 */
package com.valvovo.memory.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工具方法
 */
public class Tools {

	/**
	 * 32 lower-case hex digits, or null when it cannot be computed
	 */
	public static String stringToMD5(String str) {
		try {
			// A null str throws inside the try and so also gives null.
			byte[] hash = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			// BigInteger(1, hash) reads the digest as a positive number, and %032x pads it back to
			// 32 digits when it starts with zero bytes.
			return String.format("%032x", new BigInteger(1, hash));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Cuts str to len display units (a character above 0xFF takes 2) and marks the cut with "...";
	 * null gives "".
	 */
	public static String getStringRealCut(String str, int len) {
		if (str == null) {
			return "";
		}
		int units = 0;
		for (int i = 0; i < str.length(); i++) {
			// With len 5, "ab中文" counts 1, 2, 4, 6; the limit is passed at index 3, giving
			// "ab中...". An empty str comes back as it is, and a len of 0 turns any non-empty str
			// into "...".
			units += str.charAt(i) > 0xFF ? 2 : 1;
			if (units > len) {
				return str.substring(0, i) + "...";
			}
		}
		return str;
	}

	/**
	 * The number in num plus n; num itself when it holds no number
	 */
	public static String stringAdd(String num, int n) {
		try {
			// Overflow wraps: "2147483647" plus 1 gives "-2147483648"; a null num also throws
			// NumberFormatException and comes back as null.
			return String.valueOf(Integer.parseInt(num) + n);
		} catch (NumberFormatException e) {
			return num;
		}
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" to how long ago it was; after 30 days the date itself. Text that does
	 * not parse comes back unchanged.
	 */
	public static String getTimeGap(String time) {
		try {
			// Whole minutes between now and the time, read in the device's time zone; a future
			// time gives a negative count and so "刚刚". Example: 150 minutes ago gives "2小时前".
			long min = (System.currentTimeMillis()
					- new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime()) / 60000;
			if (min < 1) {
				return "刚刚";
			} else if (min < 60) {
				return min + "分钟前";
			} else if (min < 24 * 60) {
				return min / 60 + "小时前";
			} else if (min < 30 * 24 * 60) {
				return min / (24 * 60) + "天前";
			}
			// The first 10 characters, the yyyy-MM-dd part for text in the documented form; a
			// string too short throws, and the catch returns it whole.
			return time.substring(0, 10);
		} catch (Exception e) {
			return time;
		}
	}

	/**
	 * 分享用的卡片: the picture 600 px wide on top, below it on white the class and lemma, the
	 * content and the time.
	 */
	public static Bitmap CreateFragCard(Bitmap pic, String class_name, String lemma_name,
			String content, String ctime) {
		int w = 600;
		// Picture height scaled to the 600 px width keeping its ratio: a 40x30 picture gives 450,
		// so the card is 600x670.
		int ph = w * pic.getHeight() / pic.getWidth();
		// The 220 px strip below holds three text lines with baselines 60, 120 and 180 px under
		// the picture.
		Bitmap card = Bitmap.createBitmap(w, ph + 220, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(card);
		canvas.drawColor(Color.WHITE);
		// A null source rect takes the whole picture and scales it into the top area.
		canvas.drawBitmap(pic, null, new Rect(0, 0, w, ph), null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(32);
		// Class and lemma are cut to 10 and 20 units separately before being joined with " · ".
		canvas.drawText(getStringRealCut(class_name, 10) + " · " + getStringRealCut(lemma_name, 20),
				30, ph + 60, paint);
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(26);
		canvas.drawText(getStringRealCut(content, 38), 30, ph + 120, paint);
		paint.setColor(Color.GRAY);
		canvas.drawText(getStringRealCut(ctime, 19), 30, ph + 180, paint);
		return card;
	}

	public static Bitmap zoomImage(Bitmap bitmap, double newWidth, double newHeight) {
		// The doubles are truncated, so 99.9 becomes 99.
		return Bitmap.createScaledBitmap(bitmap, (int) newWidth, (int) newHeight, true);
	}

	/**
	 * JPEG bytes of bmp, recycling it when needRecycle
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG has no alpha channel, so any transparency is not kept.
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		if (needRecycle) {
			// The bytes are already in out, so recycling here is safe for the result; the caller
			// must not draw bmp afterwards.
			bmp.recycle();
		}
		return out.toByteArray();
	}

	/**
	 * A blurred copy (shrunk to an eighth, then stretched back with filtering); bmp is left as it is.
	 */
	public static Bitmap convertToBlur(Bitmap bmp, Context context) {
		// Math.max keeps each side at least 1 px, so a picture under 8 px still scales; 400x300
		// goes through 50x37.
		Bitmap small = Bitmap.createScaledBitmap(bmp, Math.max(1, bmp.getWidth() / 8),
				Math.max(1, bmp.getHeight() / 8), true);
		// Stretching back with filtering spreads each small pixel over about 8x8, which makes the
		// blur.
		return Bitmap.createScaledBitmap(small, bmp.getWidth(), bmp.getHeight(), true);
	}

	/**
	 * Bounds holding the "lati"/"longi" of every map (Frag.getUserAllFrag's list)
	 */
	public static LatLngBounds getLatLngBounds(List<Map<String, String>> pos) {
		// Starts from the opposite extremes so the first position sets all four edges; an empty
		// list leaves south at 90 above north at -90.
		double s = 90, w = 180, n = -90, e = -180;
		for (Map<String, String> p : pos) {
			// A missing key throws NullPointerException and a non-numeric value
			// NumberFormatException.
			double lati = Double.parseDouble(p.get("lati"));
			double longi = Double.parseDouble(p.get("longi"));
			s = Math.min(s, lati);
			n = Math.max(n, lati);
			w = Math.min(w, longi);
			e = Math.max(e, longi);
		}
		return new LatLngBounds(new LatLng(s, w), new LatLng(n, e));
	}

	/**
	 * Lemma tiles among count children of the square's grid: each page of 8 lemmas adds 10 views,
	 * a class card before the 5th and the 8th lemma.
	 */
	public static int getRealLemmaCount(int count) {
		int rest = count % 10;
		// Each full group of 10 views holds 8 lemmas; in a partial group the 5th and 9th views are
		// class cards. 23 views give 16 + 3 = 19; 27 give 16 + 7 - 1 = 22.
		return count / 10 * 8 + rest - (rest > 4 ? 1 : 0) - (rest > 8 ? 1 : 0);
	}

	/**
	 * The objects of arr by "count", highest first; null for null
	 */
	public static JSONArray sortJsonArrByCount(JSONArray arr) {
		if (arr == null) {
			return null;
		}
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < arr.length(); i++) {
			list.add(arr.optJSONObject(i));
		}
		// Collections.sort is stable, so objects with equal counts keep their order; entries that
		// are not objects are null in list.
		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				// A missing count sorts as 0.
				return b.optInt("count") - a.optInt("count");
			}
		});
		// A new array; arr itself is left in its order.
		return new JSONArray(list);
	}

	/**
	 * Sum of the objects' "count", -1 when one has none
	 */
	public static int getFragCountSum(JSONArray arr) {
		int sum = 0;
		try {
			// getInt also takes numeric strings; a missing or non-numeric count turns the whole
			// result into -1, and an empty array gives 0.
			for (int i = 0; i < arr.length(); i++) {
				sum += arr.getJSONObject(i).getInt("count");
			}
		} catch (JSONException e) {
			return -1;
		}
		return sum;
	}
}
