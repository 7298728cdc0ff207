package uk.co.senab.photoview.main;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valvovo.memory.R;
import com.valvovo.memory.net.Img;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageDetailFragment extends Fragment {
	private String mImageUrl; 
	private ImageView mImageView;
	private PhotoViewAttacher mAttacher;
	private ProgressBar progressBar;
	public Bitmap mBitmap;
	
	/**
	 * Stores the URL under "url" in the arguments bundle, which the framework restores when the
	 * fragment is re-created, rather than in a field.
	 */
	public static ImageDetailFragment newInstance(String imageUrl) {
		final ImageDetailFragment f = new ImageDetailFragment();

		final Bundle args = new Bundle();
		args.putString("url", imageUrl);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageUrl = getArguments() != null ? getArguments().getString("url") : null;
				
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.z_image_detail_fragment, container, false);		
		mImageView = (ImageView) v.findViewById(R.id.image);
		mAttacher = new PhotoViewAttacher(mImageView);
		mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
			
			@Override
			public void onPhotoTap(View view, float x, float y) {
				// A tap anywhere on the photo closes the whole host activity, not just this
				// fragment.
				getActivity().finish();
			}
		});		
		progressBar = (ProgressBar)v.findViewById(R.id.loading);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		BitmapFactory.Options op = new BitmapFactory.Options();
		
		// 如果加载的是本地图片的话,计算缩略图
	    if(mImageUrl.startsWith("file://")){
	    	
	    	// 只寻边
			op.inJustDecodeBounds = true;
					
			BitmapFactory.decodeFile(mImageUrl.substring(7), op);
			// As inSampleSize, a result of 2 decodes the image at half its width and height, a
			// quarter of the pixels.
			op.inSampleSize = Img.computeSampleSize(op, -1, 250000);
			// Reset so the same options, passed to the loader below, decode real pixels; for
			// non-file URLs op keeps its defaults.
			op.inJustDecodeBounds = false;
				
	   }
	
		// RGB_565 uses two bytes per pixel instead of four, and the image is cached on disk but
		// not in memory.
		DisplayImageOptions opt = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.blocks)              
				.showImageOnFail(R.drawable.blocks)                   
				.cacheInMemory(false)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.decodingOptions(op)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.build();	
		
		ImageLoader.getInstance().displayImage(mImageUrl, mImageView, opt,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						progressBar.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						String message = null;
						switch (failReason.getType()) {
						case IO_ERROR:
							message = "IO错误";
							break;
						case DECODING_ERROR:
							message = "解码错误";
							break;
						case NETWORK_DENIED:
							message = "网络拒绝";
							break;
						case OUT_OF_MEMORY:
							message = "内存溢出";
							break;
						case UNKNOWN:
							message = "未知错误";
							break;
						}
						Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
						progressBar.setVisibility(View.GONE);
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						mBitmap = loadedImage;
						progressBar.setVisibility(View.GONE);
						// The attacher is told the drawable changed so zoom and scaling are
						// recomputed for the newly loaded image.
						mAttacher.update();						
					}							
				});			
	}
	
}
