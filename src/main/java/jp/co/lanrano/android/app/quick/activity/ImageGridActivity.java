/*
 * Hosts the bucket list and, once a bucket is picked, that bucket's image grid in one fragment
 * container, with a banner ad above. viewState records which of the two is showing, and it decides
 * where the back button and back key go: from the list to ATop, from a grid back to the list. On
 * first creation the list is added, and if ImageDetailActivity set the saved-state flag, the saved
 * bucket's grid is pushed immediately at the saved position. Returning to the list clears that
 * flag.
 */
package jp.co.lanrano.android.app.quick.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.TryRoom;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import app.crop.AppUtils;
import app.crop.BucketImagesFragment;
import app.crop.BucketListFragment;
import app.crop.IntegerIds;
import app.crop.LayoutIds;
import app.crop.ResIds;
import app.crop.ResourceIds;

import ads.AdManager;

import prefs.AppPrefs;

public class ImageGridActivity extends FragmentActivity implements BucketListFragment.BucketSelectListener, View.OnClickListener{

	private AdView adView;
	private final int stateTop = 1;
	private final int stateGrid = 2;
	/**
	 * Starts at the list (stateTop = 1); stateGrid = 2 means a bucket's grid is showing.
	 */
	private int viewState = stateTop;
	private boolean showAds = true;
	private int adOpenCount = 0;
	private int bucketId;
	private String bucketName;
	private int savedPosition = 0;
	/**
	 * Set at the end of a successful onCreate so ImageDetailActivity can finish this screen.
	 * onDestroy clears it only while it still points to this instance, so a newer instance's
	 * reference survives an older one's destruction.
	 */
	public static Activity activeActivity;
	
	/**
	 * Runs when the fragment setup in onCreate throws. It stores a fixed fallback value under the
	 * shared URI key, opens the crop screen with no extras and finishes; a failed preference write
	 * is swallowed and the crop screen still opens.
	 */
	private void launchCropFallback(){
			try {
				final SharedPreferences.Editor editor =  AppPrefs.getPreferences(getApplicationContext()).edit();
				editor.putString(getResources().getString(ResourceIds.sharedUriPrefKey), getResources().getString(ResourceIds.fallbackUriValue));
				editor.commit();
			} catch (Exception ex) {
				ex.getMessage();
			}
            final Intent intent = new Intent(getApplicationContext(), ACrop.class);
            startActivity(intent);
            finish();
	}
	

	/**
	 * Returns the saved flag. bucketId falls back to its current value, the name to "" and the
	 * position to 0. An exception returns false, but fields read before the failure keep their new
	 * values.
	 */
	private boolean restoreSavedState(){
		boolean restore = false;
		try{
			final SharedPreferences preferences = AppPrefs.getPreferences(getApplicationContext());
			restore = preferences.getBoolean(getString(ResourceIds.savedStateFlagKey), false);
			bucketId = preferences.getInt(getString(ResourceIds.savedBucketIdKey), bucketId);
			bucketName = preferences.getString(getString(ResourceIds.savedBucketNameKey), "");
			savedPosition = preferences.getInt(getString(ResourceIds.savedPositionKey), 0);
		}catch (Exception e){
			e.getMessage();
		}
		return restore;
	}
	
	private AdSize buildAdSize(){
		final DisplayMetrics dm = AppUtils.INSTANCE.getDisplayMetrics(this);
		// Width in dp is pixels divided by density; for example, 720 px at 2.0 gives 360 dp.
		final int adWidth = (int)(dm.widthPixels / dm.density);
	    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}
	
	private void bindCloseButton(){
			findViewById(ResIds.gridBackButton).setOnClickListener(this);
	}
	
	private void loadBannerAd(final RelativeLayout container, String adId){
	    
		// Ad loading and open counting work as in ImageDetailActivity: after enough opens, or a
		// refused after-open check, the next close removes the banner.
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
	
	private void setupBannerAd(final RelativeLayout sizeHolder,final RelativeLayout container,String adId){
		// Returns early, leaving adView null, when ads cannot be requested; the banner space is
		// sized before any load.
		if (!AdManager.getInstance(getApplicationContext()).getCanRequestAds()) return;
	    
	    
	    final DisplayMetrics dm = getResources().getDisplayMetrics();
		final int adHeight = (int)(AppUtils.getBannerHeight(getApplicationContext()) * dm.density); 
	    final ViewGroup.LayoutParams lp = sizeHolder.getLayoutParams();
		lp.height = adHeight;
		sizeHolder.setLayoutParams(lp);
		
		adView = new AdView(this);
		
	    container.addView(adView);
	    
	    loadBannerAd(container, adId);
	}
	
	int selectedBucketId;
	String selectedBucketName;
	@Override
	public void onBucketSelected(int id, String name) {
		
		selectedBucketId = id;
		selectedBucketName = name;
		
		viewState = stateGrid;
		final TextView tv = findViewById(ResIds.gridTitle);
		tv.setText(name);
		
		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final BucketImagesFragment frag_images = BucketImagesFragment.newInstance(id, name, false, 0, 1);
        ft.replace(ResIds.gridFragmentContainer, frag_images);
        ft.addToBackStack(null);
        ft.commit();
	}
	
	/**
	 * Clears the saved-state flag so the next fresh creation opens on the list instead of
	 * reopening this bucket.
	 */
	public void returnToBucketList(){
		viewState = stateTop;
		TextView textView = findViewById(ResIds.gridTitle);
		textView.setText(getString(ResourceIds.defaultTitle));
		getSupportFragmentManager().popBackStack();
		SharedPreferences.Editor editor =  AppPrefs.getPreferences(getApplicationContext()).edit();
		editor.putBoolean(getString(ResourceIds.savedStateFlagKey), false);
		editor.commit();
		
	}
	
	public void openTopActivity(){
		Intent intent = new Intent(getApplicationContext(), ATop.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (viewState == stateTop){
			if (id == ResIds.gridBackButton){
				openTopActivity();
			}
		}else if (viewState == stateGrid){
			if (id == ResIds.gridBackButton){
				returnToBucketList();
			}
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activityImageGrid);
		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
			getWindow().getInsetsController().hide( WindowInsets.Type.statusBars() );
		}else{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		final RelativeLayout adSpace = findViewById(ResIds.gridAdSpace);
		final RelativeLayout adContainer = findViewById(ResIds.adContainer);
		
		setupBannerAd(adSpace, adContainer, getString(ResourceIds.adUnitIdGrid));
		
		try{
			// A null tag lookup means a first creation. After recreation the fragment manager has
			// already restored the list and any grid, so nothing is added and only viewState is
			// recovered from the back stack count.
			if (getSupportFragmentManager().findFragmentByTag("ImageGridActivity") == null) {
		        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		        ft.add(ResIds.gridFragmentContainer, new BucketListFragment(), "ImageGridActivity");
		        ft.commit();
		        // Restores after the list is added, so the grid replaces it on the back stack and
		        // back returns to the list.
		        boolean restored = restoreSavedState();
		        if (restored){
			        viewState = stateGrid;
					final TextView tv = findViewById(ResIds.gridTitle);
					tv.setText(bucketName);
					final FragmentTransaction ft2 = getSupportFragmentManager().beginTransaction();
			        final BucketImagesFragment frag_images = BucketImagesFragment.newInstance(bucketId, bucketName, false, savedPosition, 1);
			        ft2.replace(ResIds.gridFragmentContainer, frag_images);
			        ft2.addToBackStack(null);
			        ft2.commit();
		        }
			} else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				viewState = stateGrid; // recreated over a bucket's grid
			}
		}catch(Exception e){
			launchCropFallback();
        	return;
		}
		bindCloseButton();
		ImageGridActivity.activeActivity = this;
		
	}

	@Override
	protected void onDestroy() {
		try{
			// Acts only while the static field still refers to this instance.
			if (ImageGridActivity.activeActivity == this){
				ImageGridActivity.activeActivity.finish();
			}
		}catch(Exception e){
		}
		if (ImageGridActivity.activeActivity == this) ImageGridActivity.activeActivity = null;
		if(adView != null) {
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed in both states by returning true, so the default back handling
		// never runs; other keys return false.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (viewState == stateTop){
				openTopActivity();
			}else if (viewState == stateGrid){
				returnToBucketList();
			}
            return true;
        }
        return false;
	}

	@Override
	protected void onPause() {
		// adView is null when ads were never set up, or after a close removed it.
		if(adView != null) {
			adView.pause();
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
		if(adView != null) {
			adView.resume();
		}
	}

}
