/*
 * Full-screen image pager. onCreate reads the address list and start page from the intent, sets up
 * the process-wide ImageLoader once, and hands the list to an inner adapter that builds one page
 * per address. Each page loads its image asynchronously and shows a progress view until the load
 * ends in any way. The current page survives recreation through onSaveInstanceState, and the next
 * onCreate prefers it over the intent's position. toUri lets local files and web addresses go
 * through the same loader.
 */
package com.neusoft.imagebrowser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.neusoft.agiledroid.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * 图片浏览: 左右翻页查看 IMAGES_URL 中的图片 (http 地址或本地文件), 从 IMAGE_POSITION 开始
 */
public class ImagePagerActivity extends Activity {

	public static final String IMAGES_URL = "com.neusoft.imagebrowser.IMAGES_URL";
	public static final String IMAGE_POSITION = "com.neusoft.imagebrowser.IMAGE_POSITION";

	private ViewPager pager;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_image_pager);

		String[] images = getIntent().getStringArrayExtra(IMAGES_URL);
		// A missing extra becomes an empty list, so getCount and the position clamp below still
		// work.
		if (images == null) {
			images = new String[0];
		}
		int position = getIntent().getIntExtra(IMAGE_POSITION, 0);
		// After a rotation or process restore, the saved page wins over the one the intent asked
		// for.
		if (savedInstanceState != null) {
			position = savedInstanceState.getInt(IMAGE_POSITION, position);
		}

		ImageLoader imageLoader = ImageLoader.getInstance();
		// The loader is a singleton, so init only runs when no other screen has already done it.
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}
		// RGB_565 uses two bytes per pixel instead of ARGB_8888's four, and EXACTLY decodes close
		// to the view size, which keeps large photos within memory.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error)
				.resetViewBeforeLoading(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.build();

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter(images));
		// Clamps to 0..length-1: position 7 with 3 images gives 2; with no images length-1 is -1,
		// so max(0, …) gives 0.
		pager.setCurrentItem(Math.max(0, Math.min(position, images.length - 1)));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(IMAGE_POSITION, pager.getCurrentItem());
	}

	/** 本地文件路径补上 file:// 前缀, 其余地址原样交给 ImageLoader */
	static String toUri(String address) {
		if (address != null && address.startsWith("/")) {
			return "file://" + address;
		}
		return address;
	}

	private class ImagePagerAdapter extends PagerAdapter {

		private final String[] images;
		private final LayoutInflater inflater;

		ImagePagerAdapter(String[] images) {
			this.images = images;
			this.inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View imageLayout = inflater.inflate(R.layout.item_pager_image, container, false);
			ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
			// Final so that the listener's callbacks, which run later, can hide this page's own
			// spinner.
			final View loading = imageLayout.findViewById(R.id.loading);
			ImageLoader.getInstance().displayImage(toUri(images[position]), imageView, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							loading.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							loading.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							loading.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							loading.setVisibility(View.GONE);
						}
					});
			// The page view itself is the key returned to the pager; isViewFromObject compares it
			// by identity and destroyItem removes it.
			container.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
