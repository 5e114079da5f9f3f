/*
 * Shows the images in ImageRepository.images as a full-screen swipe pager with a banner ad, and
 * passes the image on screen to the crop or edit screen. onCreate builds an ImageLoader sized from
 * the screen and creates the pager adapter with the list's size at that moment. It then opens the
 * pager at the "extra_image" position and writes the caller's bucket and position to preferences,
 * for ImageGridActivity to restore. Edit and crop both store the current page's content URI under
 * the shared URI key first, since neither intent carries the image.
 */
package jp.co.lanrano.android.app.quick.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.TryRoom;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import app.crop.AppUtils;
import gallery.ImageFragment;
import app.crop.IntegerIds;
import app.crop.LayoutIds;
import app.crop.ResIds;
import app.crop.ResourceIds;

import model.ImageRepository;

import ads.AdManager;
import util.ImageLoader;
import util.ImageLoaderConfigs;

import prefs.AppPrefs;

public class ImageDetailActivity extends FragmentActivity implements View.OnClickListener{

	private AdView adView;
	private boolean showAds = true;
	private int adOpenCount = 0;
	private int bucketId;
	private String bucketName;
	private int imagePosition;
	private int fromActivity;
	private ImageLoader imageLoader;
	private ImagePagerAdapter pagerAdapter;
	private ViewPager viewPager;
	/**
	 * Set only in openCrop, just before the crop screen starts; onDestroy finishes whatever it
	 * holds and then nulls it.
	 */
	public static Activity detailActivity;
	
	
	/**
	 * Builds one ImageFragment per page on demand from the shared image list; only the page on
	 * screen is resumed, because of BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Fixed at construction, so the image list must not shrink while the pager shows it, or
		 * getItem would index past its end.
		 */
		private final int count;

		public ImagePagerAdapter(FragmentManager fragmentManager, int count) {
			super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
			this.count = count;

		}

		@Override
		public Fragment getItem(int position) {
			Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                      ImageRepository.images.get(position).getId());
            return ImageFragment.newInstance(uri.toString()); 
		}

		@Override
		public int getCount() {
			return count;
		}
	}
	
	
	/**
	 * A fromActivity of 0 clears the saved-state flag. Any other value, including -1 when the
	 * extra is missing, sets the flag and stores the bucket id, name and position for
	 * ImageGridActivity.restoreSavedState; commit writes synchronously.
	 */
	private void saveState(){
		SharedPreferences.Editor editor =  AppPrefs.getPreferences(getApplicationContext()).edit();
		if (fromActivity == 0){
			editor.putBoolean(getString(ResourceIds.savedStateFlagKey), false);
		}else{
			editor.putBoolean(getString(ResourceIds.savedStateFlagKey), true);
			editor.putInt(getString(ResourceIds.savedBucketIdKey), bucketId);
			editor.putString(getString(ResourceIds.savedBucketNameKey), bucketName);
			editor.putInt(getString(ResourceIds.savedPositionKey), imagePosition);
		}
		editor.commit();
	}

	private void saveSelectedImageUri(){
		// Uses the pager's current page, not imagePosition, so the URI follows any swiping since
		// launch.
		int position = viewPager.getCurrentItem();
		String imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ImageRepository.images.get(position).getId()).toString();
		// A failed preference write is swallowed, and the previously stored URI stays in place.
		try{
			Resources res = getResources();
			SharedPreferences.Editor editor = AppPrefs.getPreferences(getApplicationContext()).edit();
			editor.putString(res.getString(ResourceIds.sharedUriPrefKey), imageUri); 
			editor.commit();
		}catch(Exception e){
		}
	}
	
	private void openCrop(){
		Intent intent = new Intent(getApplicationContext(), ACrop.class);
		intent.putExtra("from_activity", fromActivity);
		// This activity stays open behind the crop screen, and the static field keeps it
		// reachable.
		ImageDetailActivity.detailActivity = this;
		startActivity(intent);
	}

	private void openEdit(){
		Intent intent = new Intent(getApplicationContext(), AEdit.class);
		// When opened from the grid (fromActivity 1), the grid activity is finished as well; the
		// catch covers activeActivity being null.
		if (fromActivity == 1){
			try{
				ImageGridActivity.activeActivity.finish();
			}catch(Exception e){}
		}
		startActivity(intent);
		finish();
	}
	
	private void bindClickListeners() {
		
		findViewById(ResIds.editButton).setOnClickListener(this); //edit
		findViewById(ResIds.closeButton).setOnClickListener(this); //close
		findViewById(ResIds.cropButton).setOnClickListener(this); //crop
		
	}
	

	
	/**
	 * Returns without loading when AppUtils.isAdAllowed refuses for the current time. onAdOpened
	 * counts opens and turns showAds off when the count reaches maxAdOpenCount or the after-open
	 * check fails. The next onAdClosed then drops the ad view and empties the container.
	 */
	private void loadBannerAd(final RelativeLayout container, String adId){
	    
		showAds = AppUtils.isAdAllowed(getApplicationContext(), System.currentTimeMillis());
		if (!showAds) return;
		
		adView.setAdUnitId(adId);
		
	   	adView.setAdSize(buildAdSize());
	    
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	    AdListener listener = new AdListener() {
	        @Override
	        public void onAdFailedToLoad(LoadAdError error){
	        	super.onAdFailedToLoad(error);
	        }
	        
	        @Override
	        public void onAdClicked(){
	        }
	        
	        @Override
	        public void onAdClosed() {
	            // showAds can only have become false here through onAdOpened, so teardown happens
	            // only after an open that ended ads.
	            if (!showAds) {
	            	if (adView != null){
	            		adView.removeAllViews();
	            		adView = null;
	            	}
	            	container.removeAllViews();
	            }
	        }

	        @Override
	        public void onAdOpened(){
	        	++adOpenCount;
	        	showAds = AppUtils.isAdAllowedAfterOpen(getApplicationContext(), System.currentTimeMillis());
	        	if(adOpenCount >= getResources().getInteger(IntegerIds.maxAdOpenCount)) {
	        		showAds = false;
	        	}
	        }
	    };

	    adView.setAdListener(listener);

	    TryRoom.DianePie();
	}
	
	private AdSize buildAdSize(){
		final DisplayMetrics dm = AppUtils.INSTANCE.getDisplayMetrics(this);
		// Converts pixels to dp by dividing by density; for example, 1080 px at density 3.0 gives
		// 360 dp for the anchored adaptive banner.
		final int adWidth = (int)(dm.widthPixels / dm.density);
	    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth); 
	}

	
	private void setupBannerAd(final RelativeLayout sizeHolder,final RelativeLayout container,String adId){
		// Returns early, leaving adView null, when AdManager reports that ads cannot be requested;
		// the lifecycle methods check for null.
		if (!AdManager.getInstance(getApplicationContext()).getCanRequestAds()) return;
	    
	    final DisplayMetrics dm = getResources().getDisplayMetrics();
		// The banner height in dp is scaled to pixels, for example 50 × 2.0 = 100 px. The space is
		// reserved even if loadBannerAd then declines to load.
		final  int adHeight = (int)(AppUtils.getBannerHeight(getApplicationContext()) * dm.density); 
	    
	    final ViewGroup.LayoutParams lp = sizeHolder.getLayoutParams();
		lp.height = adHeight;
		sizeHolder.setLayoutParams(lp);
		
		adView = new AdView(this);
		
	    container.addView(adView);
	    
	    loadBannerAd(container, adId);
	}

	/**
	 * Returns the loader created in onCreate, which is null before onCreate runs.
	 */
	public ImageLoader getImageLoader() {
		return imageLoader;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ResIds.editButton){
			saveSelectedImageUri();
			openEdit();
		}else if(id == ResIds.closeButton){
			finish();
		}else if(id == ResIds.cropButton){
			saveSelectedImageUri();
			openCrop();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activityImageDetail);
		
		// From API 30 the insets controller hides only the status bar; older versions use the
		// fullscreen window flag.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
			getWindow().getInsetsController().hide( WindowInsets.Type.statusBars() );
		}else{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		final RelativeLayout adSpace = findViewById(ResIds.detailAdSpace);
		final RelativeLayout adContainer = findViewById(ResIds.adContainer);
		
		setupBannerAd(adSpace, adContainer, getString(ResourceIds.adUnitIdDetail));
		
		final int screenWidth = AppUtils.INSTANCE.getScreenWidth(this);
		final int screenHeight = AppUtils.INSTANCE.getScreenHeight(this);
		final int longSide = Math.max(screenWidth, screenHeight);
		final int shortSide = Math.min(screenWidth, screenHeight);
		
		// Mid-sized screens use two thirds of the longer side instead of half
		int layoutSize = longSide/2;
		// A 720×1280 screen has a short side of 720, inside (480, 720], so layoutSize = (1280/3)*2
		// = 426*2 = 852. A 1080×1920 screen falls outside that range and keeps 1920/2 = 960.
		if (shortSide > 480 && shortSide <= 720){
			layoutSize = (longSide/3) * 2; 
		}
		
		final ImageLoaderConfigs.ImageLoaderConfig config = new ImageLoaderConfigs.ImageLoaderConfig(this, "images");
		config.setMemoryCacheRatio(0.25f);
		imageLoader = new ImageLoader(this, layoutSize);
		imageLoader.addImageCache(getSupportFragmentManager(), config);
		imageLoader.setFlingEnabled(false);
		// The count is read once here; the adapter does not follow later changes to the list.
		pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), ImageRepository.images.size());
		viewPager = findViewById(ResIds.imagePager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setPageMargin(0);
		// Keeps two pages on each side of the current one.
		viewPager.setOffscreenPageLimit(2);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// This local value (extra_image) chooses the first page shown, and -1 leaves the pager at
		// page 0. The field of the same name comes from position_image and is only saved for the
		// grid.
		final int imagePosition = getIntent().getIntExtra("extra_image", -1);
		bucketId = getIntent().getIntExtra("bucket_id", -1);
		bucketName = getIntent().getStringExtra("bucket_name"); 
		this.imagePosition = getIntent().getIntExtra("position_image", -1);
		fromActivity = getIntent().getIntExtra("from_activity", -1);
		
		if(imagePosition != -1) {
			viewPager.setCurrentItem(imagePosition);
		}

		bindClickListeners();
		// Must run after the extras are read, or the defaults would be saved instead.
		saveState();
	}
	
	@Override
	protected void onDestroy() {
		// Pending loads are cancelled before the loader is released.
		imageLoader.cancelPending();
		imageLoader.release();
		try{
			// Finishes the activity held by the static field, if any, and then clears the
			// reference.
			if (ImageDetailActivity.detailActivity != null){
				ImageDetailActivity.detailActivity.finish();
			}
		}catch(Exception e){
			
		}
		ImageDetailActivity.detailActivity = null;
		if(adView != null) {
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {

		// Loads are paused and flushed while the activity is in the background; onResume unpauses
		// them.
		imageLoader.setPaused(true);
		imageLoader.flush();
		
		if(adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		imageLoader.setPaused(false);

		if(adView != null) {
			adView.resume();
		}
	}
	
	
	
}
