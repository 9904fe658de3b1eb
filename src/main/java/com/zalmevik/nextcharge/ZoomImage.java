/*
 * Shows a set of photos in a full-screen swipe pager with a "n / total" counter and a date label.
 * The "hashmap" intent extra supplies the start position, the date strings and the image URLs.
 * Each page loads its image with Picasso, and pinch zoom is attached once the image arrives. A tap
 * on a photo or the back key returns to MainActivity.
 */
package com.zalmevik.nextcharge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.imagezoom.ImageAttacher;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Pinch to zoom into image
 */
public class ZoomImage extends Activity {

	int xdpi;
	int ydpi;
	HashMap<String, Object> hashmap;
	TextView numberPhoto;
	TextView dateText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                       WindowManager.LayoutParams.FLAG_FULLSCREEN);
										
		setContentView(R.layout.zoom);
		GlobalVar gv = ((GlobalVar)getApplication());

		gv.setRefresh(false);
		
		DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics( dm );
	    xdpi = (int) dm.xdpi;
        ydpi = (int) dm.ydpi;
	
		 ViewPager mViewPager = findViewById(R.id.view_pager);

		Intent intent = this.getIntent();
	    hashmap = (HashMap<String, Object>) intent.getSerializableExtra("hashmap");
		// The extra must hold "position", "photodate" and "urls"; a missing position fails on
		// unboxing.
		int position = (Integer) hashmap.get("position");
		String[] photodate = (String[]) hashmap.get("photodate");
		// The counter total comes from the date array, while the pager's page count comes from the
		// url array.
		final int numberPhotos = photodate.length;
		numberPhoto = findViewById(R.id.numberPhoto);
		dateText = findViewById(R.id.dateText);

		// Position 0 with 5 dates shows "1 / 5".
		numberPhoto.setText(String.valueOf(position+1)+" / "+numberPhotos);
		Date date = null;

		// When the first date entry is the Street View label, the counter is hidden and that label
		// is shown instead of a date.
		if (!photodate[0].equals("Google Street View")) {

			// Dates matching "yyyy-MM-dd HH:mm:ss" are shown as short date and time in the device
			// locale; any other text is shown as it is.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				date = format.parse(photodate[position]);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			final String dateString = date != null ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(date) : photodate[position];
			dateText.setText(dateString);

		}else{
			numberPhoto.setVisibility(View.INVISIBLE);
			dateText.setText("Google Street View");
		}

	        mViewPager.setAdapter(new ImagePagerAdapter());
		  // The adapter must be set first, because the pager has no pages to select before that.
		  mViewPager.setCurrentItem(position);

		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i2) {

			}

			@Override
			public void onPageSelected(int i) {
				numberPhoto.setText(String.valueOf(i+1)+" / "+numberPhotos);
				Date date = null;
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					date = format.parse(photodate[i]);
				} catch (ParseException e) {
					e.printStackTrace();
				}

			// As in onCreate, a date that does not parse (such as the Street View label) is shown as it is.
			final String dateString = date != null ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(date) : photodate[i];
				dateText.setText(dateString);

			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});

	  
		  
	}

	@Override
    public void onBackPressed()
    {
		
		// Back doesn't call super; it closes this activity and brings MainActivity to the front,
		// reusing an open instance.
		Intent intent = new Intent(ZoomImage.this,
		MainActivity.class);

		// Closing all the Activities
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Back to MainActivity
		finish();
		startActivity(intent);
		
	 }

	private class ImagePagerAdapter extends PagerAdapter {

		/**
		 * These arrays are read when the adapter is created, so hashmap must already be set in
		 * onCreate, as it is before setAdapter.
		 */
		private String[] url = (String[]) ZoomImage.this.hashmap.get("urls");
		private String photodate[] = (String[]) ZoomImage.this.hashmap.get("photodate");
		
	

		@Override
		public int getCount() {
			return url.length;
		}



		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final ImageView imageView = new ImageView(ZoomImage.this);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

			Picasso.with(ZoomImage.this).load(url[position]).placeholder(R.drawable.camera_loading).into(imageView, new Callback() {
			@Override
			public void onSuccess() {
				// Zoom is attached only after a successful load; on error the placeholder stays
				// and can't be zoomed.
				usingSimpleImage(imageView);
			}
				@Override
				public void onError() {
				}
			});

			container.addView(imageView, 0);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((ImageView) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so identity is the
			// match.
			return view == object;
		}

	}

	public void usingSimpleImage(ImageView imageView) {
		ImageAttacher attacher = new ImageAttacher(imageView);
	// The zoom limits are static fields of ImageAttacher, so they are class-wide rather than tied
	// to this attacher.
	ImageAttacher.MAX_ZOOM = 5.0f;
    ImageAttacher.MIN_ZOOM = 1.0f;
		ImageAttacher.OnMatrixChangedListener matrixChangeListener = new MatrixChangeListener();
		attacher.setOnMatrixChangeListener(matrixChangeListener);
		ImageAttacher.OnPhotoTapListener photoTapListener = new PhotoTapListener();
		attacher.setOnPhotoTapListener(photoTapListener);
		}

		/**
		 * A tap on the photo leaves the viewer the same way back does, closing it and bringing
		 * MainActivity to the front.
		 */
		private class PhotoTapListener implements ImageAttacher.OnPhotoTapListener {

		@Override
		public void onPhotoTap(View view, float x, float y) {
		Intent intent = new Intent(ZoomImage.this, MainActivity.class);
			// Closing all the Activities
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			finish();
			startActivity(intent);
		}
		}

		private class MatrixChangeListener implements ImageAttacher.OnMatrixChangedListener {

		@Override
		public void onMatrixChanged(RectF rect) {
		
		}


}
}
