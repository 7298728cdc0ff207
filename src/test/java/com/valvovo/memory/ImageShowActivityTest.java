/*
 * Starts the local server, uploads a 40x30 red picture and opens ImageShowActivity with the
 * picture's URL and the card texts; it then waits for the card and checks it has the size of one
 * built the way Tools.CreateFragCard builds it.
 */
package com.valvovo.memory;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.valvovo.memory.net.API;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageShowActivityTest {

	@Test
	public void showsTheCardMadeFromItsPictureAndTexts() {
		TestSupport.startServer();
		Intent in = new Intent().putExtra("pic_url", API.API_BASE_IMG + "/file/" + TestSupport.uploadPicture(Color.RED))
				.putExtra("class_name", "美食").putExtra("lemma_name", "烤鸭").putExtra("frag_conntent", "很香")
				.putExtra("ctime", "2024-01-02 03:04:05");
		final ImageView card = (ImageView) Robolectric.buildActivity(ImageShowActivity.class, in).setup().get().findViewById(R.id.imageView1);
		// The picture is downloaded in the background, so the drawable appears only after some
		// looper idles.
		TestSupport.waitFor(() -> card.getDrawable() != null);
		Bitmap shown = ((BitmapDrawable) card.getDrawable()).getBitmap();
		assertEquals(600, shown.getWidth());
		// 40x30 scaled to width 600 is 450 high, plus the 220 px text strip: 670.
		assertEquals(600 * 30 / 40 + 220, shown.getHeight());
	}
}
