/*
 * Builds a fresh ImageView for a page when the pager asks and removes it when the pager drops that
 * page. The view itself is the page's key object, which isViewFromObject compares by identity.
 */
package com.ralririo.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vips.ralririo.R;

/**
 * The pages of the demo slideshow, one image each.
 */
public class ImagePagerAdapter extends PagerAdapter {

	private final int[] images = { R.drawable.demo_1, R.drawable.demo_2, R.drawable.demo_3, R.drawable.demo_4 };
	private final Context context;

	public ImagePagerAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return images.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageResource(images[position]);
		container.addView(imageView, 0);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// object is the ImageView that instantiateItem returned for this position.
		container.removeView((View) object);
	}
}
