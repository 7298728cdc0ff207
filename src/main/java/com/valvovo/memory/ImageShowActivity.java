/*
 * Shows a card image built from a downloaded picture. The activity reads the picture URL and four
 * text extras from its launching intent, then starts a download. When the bitmap arrives, the
 * callback composes the card from the bitmap and the texts and puts it in the layout's image view.
 */
package com.valvovo.memory;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.valvovo.memory.tools.DownLoadImage;
import com.valvovo.memory.tools.Tools;

public class ImageShowActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_show);
		String pic_url = getIntent().getStringExtra("pic_url");
		// These extras are final so the anonymous callback below can capture them.
		final String class_name = getIntent().getStringExtra("class_name");
		final String lemma_name = getIntent().getStringExtra("lemma_name");
		final String frag_conntent = getIntent().getStringExtra("frag_conntent");
		final String ctime = getIntent().getStringExtra("ctime");
		DownLoadImage downLoadImage = new DownLoadImage(pic_url);
		downLoadImage.loadBitmap(new DownLoadImage.BitmapCallBack() {
			
			@Override
			public void getBitmap(Bitmap bitmap) {
				Bitmap bit = Tools.CreateFragCard(bitmap, class_name, lemma_name, frag_conntent, ctime);
		        ((ImageView)findViewById(R.id.imageView1)).setImageBitmap(bit);
			}
		});
	}
}
