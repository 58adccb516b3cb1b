/*
 * Loads a banner list from a JSON asset and rotates the banner images in an ImageView. Tapping
 * opens the current banner's url in the browser and, if a tracker is given, logs the tap as an
 * analytics event. show() starts the rotation on a Handler and hide() removes every pending step.
 * The current position lives in a static index shared by all instances.
 */
package com.fenvino.ads;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenvino.utils.DeviceUtils;
import com.fenvino.utils.FileUtils;

public class CustomAds {
	private static final String CATEGORY="Custom banner click";
	private final Context context;
	private final Handler handler=new Handler();
	private final ImageView adView;
	private final Tracker tracker;
	/**
	 * Static, so the index persists across instances and screens. The value -1 means no banner has
	 * been shown yet, so taps do nothing.
	 */
	private static int bannerIndex=-1;
	private AdsConfig adsConfig;
	
	
	public CustomAds(Context context, String configFilePath, ImageView adView, @Nullable Tracker tracker){
		this.context=context;
		this.adView=adView;
		this.tracker=tracker;
		try {
			// The click handler is attached only when the config parses. On failure, an empty
			// config leaves haveCustomAds returning false.
			adsConfig=new Gson().fromJson(FileUtils.readAssetTextFile(context, configFilePath), AdsConfig.class);
			adView.setOnClickListener(adsClickListener);
		} catch (Exception e) {
			e.printStackTrace();
			adsConfig=new AdsConfig();
		}
	}
	
	View.OnClickListener adsClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The tap is ignored unless a banner has been shown and the device language is one of
			// the targets.
			if(bannerIndex!=-1 && haveCustomAds()){
				DeviceUtils.openBrowser(context, adsConfig.banners[bannerIndex].url);
				if(tracker!=null)tracker.send(new HitBuilders.EventBuilder().setCategory(CATEGORY).setAction(adsConfig.banners[bannerIndex].url).setLabel(adsConfig.banners[bannerIndex].id).build());
			}
		}
	};
	
	private void showNextBanner(){
		bannerIndex++;
		// Wraps back to the first banner; for example, with 3 banners the index runs 0, 1, 2, 0.
		if(bannerIndex>adsConfig.banners.length-1) bannerIndex=0;
		handler.post(new Runnable() {
			@Override
			public void run() {
				ImageLoader.getInstance().displayImage(adsConfig.banners[bannerIndex].image, adView);
			}
		});
		// A single banner is shown once and not rescheduled. The delay is the banner's own
		// interval, or updateInterval when that is -1, which is 5000 ms by default.
		if(adsConfig.banners.length>1) handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showNextBanner();
			}
		}, adsConfig.banners[bannerIndex].interval!=-1?adsConfig.banners[bannerIndex].interval:adsConfig.updateInterval);
	}
	
	/**
	 * Return true if have custom ads for current locale.
	 */
	public boolean haveCustomAds(){
		if(adsConfig.banners.length==0) return false;
		// Only the language code, such as "en", is compared, case-insensitively, against each
		// target language.
		String locale=context.getResources().getConfiguration().locale.getLanguage();
		for(String lang:adsConfig.targetLangs){
			if(locale.equalsIgnoreCase(lang)) return true;
		}
		return false;
	}
	
	/**
	 * Also ends the rotation, so nothing runs for a hidden or closed screen.
	 */
	public void hide(){
		handler.removeCallbacksAndMessages(null);
		adView.setVisibility(View.GONE);
	}
	
	public void show(){
		// A rotation already running is replaced, not joined by a second one.
		handler.removeCallbacksAndMessages(null);
		adView.setVisibility(View.VISIBLE);
		showNextBanner();
	}
}
