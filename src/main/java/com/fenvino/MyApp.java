/*
 * Sets up process-wide services once when the application starts and hands them out through a
 * static instance. It configures the image loader with memory and disk caching, and builds two
 * circular display presets for station logos. It creates one Checkout on top of a Billing that
 * asks AppSetup for its public key only when Billing requests it. The analytics tracker is built
 * lazily on its first request.
 */
package com.fenvino;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.fenvino.base.R;

import java.util.Arrays;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Products;

/**
 * Holds the image loader setup, the analytics tracker and the application-wide Checkout.
 */
public class MyApp extends Application {

    /**
     * Assigned at the start of onCreate, so get() returns null until the application has been
     * created.
     */
    private static MyApp instance;

    public DisplayImageOptions circleDisplayOptions;
    public DisplayImageOptions circleSelectedDisplayOptions;

    private Tracker tracker;
    private Checkout checkout;

    public static MyApp get() {
	return instance;
    }

    @Override
    public void onCreate() {
	instance = this;
	super.onCreate();

	DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.build();
	// The memory cache is capped at 4 * 1024 * 1024 = 4,194,304 bytes. The options built here
	// apply to calls that pass no options of their own.
	ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
		.defaultDisplayImageOptions(defaultOptions)
		.memoryCacheSize(4 * 1024 * 1024)
		.build());

	// The plain preset has no ring. Both presets fall back to default_image when the URI is empty
	// or loading fails, which covers stations with no logo.
	circleDisplayOptions = circleOptions(new CircleBitmapDisplayer());
	// The selected logo gets a ring in the accent color.
	circleSelectedDisplayOptions = circleOptions(new CircleBitmapDisplayer(getResources().getColor(R.color.colorAccent),
		3 * getResources().getDisplayMetrics().density));

	Billing billing = new Billing(this, new Billing.DefaultConfiguration() {
	    @Nonnull
	    @Override
	    public String getPublicKey() {
		// The key is read each time Billing asks for it, not at this point, so AppSetup must hold
		// the key by the first billing request.
		return AppSetup.get().billingPublicKey;
	    }
	});
	// The only product this Checkout knows is the in-app item "donate_ad".
	checkout = Checkout.forApplication(billing, Products.create().add(ProductTypes.IN_APP, Arrays.asList("donate_ad")));
    }

    private DisplayImageOptions circleOptions(CircleBitmapDisplayer displayer) {
	return new DisplayImageOptions.Builder()
		.showImageOnFail(R.drawable.default_image)
		.showImageForEmptyUri(R.drawable.default_image)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.displayer(displayer)
		.build();
    }

    public synchronized Tracker getTracker() {
	// Synchronized, so concurrent first calls still build only one tracker.
	if (tracker == null) tracker = GoogleAnalytics.getInstance(this).newTracker("");
	return tracker;
    }

    public Checkout getCheckout() {
	return checkout;
    }
}
