/*
 * Runs the main screen of a radio player. It has five swipeable pages (stations, songs,
 * recordings, news, settings) with tab buttons, a transport bar and pop-up menus for stations,
 * songs and recordings. Commands go out through static RadioHelper calls. State comes back
 * asynchronously through radioEventsListener, which updates the adapters, buttons, logo and
 * titles. Station and song data live in the shared RadioList instance, and the favorites list and
 * filtered song list are rebuilt from it. onCreate wires billing, ads, analytics, the pages and a
 * permission chain, and onStart/onStop pair the receiver registrations.
 */
package com.fenvino;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.appbrain.AppBrain;
import com.crittercism.app.Crittercism;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.fenvino.adapters.ChannelAdapter;
import com.fenvino.adapters.ChannelSetFavoriteListener;
import com.fenvino.adapters.EQUpdateListener;
import com.fenvino.adapters.RecordsAdapter;
import com.fenvino.adapters.SongSetFavoriteListener;
import com.fenvino.adapters.SongsAdapter;
import com.fenvino.ads.CustomAds;
import com.fenvino.alarm.AlarmReceiver;
import com.fenvino.data.RadioChannel;
import com.fenvino.data.RadioList;
import com.fenvino.data.RecordingFile;
import com.fenvino.data.SongItem;
import com.fenvino.playlist.PlaylistParser;
import com.fenvino.service.MediaButtonIntentReceiver;
import com.fenvino.service.RadioEventsListener;
import com.fenvino.service.RadioHelper;
import com.fenvino.utils.DownloadResult;
import com.fenvino.utils.FileDownloader;
import com.fenvino.utils.FileUtils;
import com.fenvino.utils.LogHelper;
import com.fenvino.utils.RequestCompleteListener;
import com.fenvino.utils.ToolbarColorizeHelper;
import com.fenvino.utils.ViewUtils;
import com.fenvino.views.ChannelView;
import com.fenvino.views.NewsView;
import com.fenvino.views.SettingsView;
import com.fenvino.views.SongsView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.ResponseCodes;
import org.solovyev.android.checkout.Sku;

/**
 * Most view fields below are null until onCreate has run ButterKnife.bind and bindControls, so
 * nothing that touches them may run earlier.
 */
public class RadioActivity extends AppCompatActivity {

    /**
     * Tag for log(); inDebug decides whether log() writes anything at all.
     */
    static String TAG = "RadioActivity";
    static boolean inDebug = true;
    /**
     * Both arrays are indexed by the VIEW_* constants, so their length of 5 must match the number
     * of pages; ViewPagerAdapter takes its page count from views.length.
     */
    Button[] tabButtons = new Button[5];
    ViewGroup[] views = new ViewGroup[5];
    private AdView adView;
    ImageView ivAdView;
    HorizontalScrollView hsvTabs;
    /**
     * Request codes for the permission chain; they must differ from each other and from 0, because
     * askNextPermission treats 0 as the start and each code as the step that just finished.
     */
    private final static int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1000;
    private final static int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1001;
    private final static int PERMISSIONS_REQUEST_READ_PHONE_STATE = 1002;
    /**
     * Maximum age, in milliseconds, of an "off" message in the launch intent for onCreate to obey
     * it and exit.
     */
    private static final int OFF_TIMER_TIMEOUT = 1000;

    @BindView(R.id.btnRec)
    ImageButton btnRecord;
    @BindView(R.id.btnStop)
    ImageButton btnStop;
    @BindView(R.id.btnPlay)
    ImageButton btnPlay;
    @BindView(R.id.btnPrev)
    ImageButton btnPrev;
    @BindView(R.id.btnNext)
    ImageButton btnNext;
    @BindView(R.id.btnRandom)
    ImageButton btnRandom;

    /**
     * Shows the logo of the current or connecting station, with selected or plain circle options
     * depending on whether it plays.
     */
    @BindView(R.id.ivFAB)
    ImageView ivFAB;

    TextView tvTrackTitle;
    TextView tvStationTitle;

    /**
     * Sleep timer lengths in seconds, picked by the position of the tapped entry in
     * R.array.sleep_timer, so both must keep the same order and count; e.g. the fourth entry gives
     * 2700 s, shown as 45 minutes.
     */
    private final int[] sleepTimerTimes = {900, 1200, 1800, 2700, 3600, 5400, 7200};
    private static final String PREFS_PLAYLIST_VERSION = "playlist_version";
    private static final String PREFS_FEEDS_VERSION = "feeds_version";
    /**
     * True while a sleep alarm is set; showSleepDialog offers a cancel button only when it is
     * true.
     */
    private static final String PREFS_NEED_TIMER = "timer";
    /**
     * Last version code for which the what's-new dialog was shown.
     */
    private static final String PREFS_APP_VERSION = "version";
    private static final String PREFS_APP_RATED = "appRated";
    /**
     * Stored native library version, compared against AppSetup.LIB_VERSION by
     * checkNativeLibsVersion.
     */
    private static final String PREFS_LIB_VERSION = "libVersion";
    /**
     * Page indices: position in views, tabButtons and the ViewPager all use these same numbers.
     */
    private static final int VIEW_CHANNELS = 0;
    private static final int VIEW_SONGS = 1;
    private static final int VIEW_RECORDS = 2;
    private static final int VIEW_NEWS = 3;
    private static final int VIEW_SETTINGS = 4;

    /**
     * Index of the page whose tab is highlighted, kept in step by selectButton.
     */
    private int currentView = VIEW_CHANNELS;
    SharedPreferences prefs;
    ListView lvChannels;

    /**
     * Instance used for register/unregister of radio events; playback commands use RadioHelper's
     * static methods instead.
     */
    RadioHelper radioHelper;
    RadioList radioList;
    Handler handler;

    RecordsAdapter recordsAdapter;
    SongsAdapter songsAdapter;
    ChannelAdapter channelAdapter;
    ChannelAdapter favoritesAdapter;
    ViewPager vpPager;
    /**
     * Kept in the same order as recordsAdapter, because the record list click handlers look up
     * recordsFiles by the clicked position.
     */
    ArrayList<RecordingFile> recordsFiles = new ArrayList<>();
    ArrayList<RadioChannel> favorites = new ArrayList<>();
    /**
     * Stream URL being recorded, or empty when no recording runs; set and cleared by the recording
     * events.
     */
    String recordingUrl = "";
    /**
     * Last station played or reported by the radio events; null until one is known, which
     * playChannel and startRecording both tolerate.
     */
    RadioChannel currentChannel;

    // data for in-app billing
    private static final String DONATE_ID_AD = "donate_ad";
    /**
     * Created in the constructor because Checkout.forActivity needs the activity instance; started
     * in billingSetup and stopped in onDestroy.
     */
    @Nonnull
    protected final ActivityCheckout checkout;
    /**
     * Assigned in billingSetup; isPurchased reads it to decide on the donate menu item and on ads.
     */
    @Nonnull
    protected Inventory inventory;

    /**
     * Set again by onCreate and onNewIntent, and cleared by the first checkAutostart call, so
     * autostart is tried at most once per launch or new intent.
     */
    private boolean needCheckAutostart = true;
    /**
     * When true, the station list shows only favorites, the song list only favorite songs, and
     * prev/next/random pick from favorites.
     */
    private boolean favoriteMode = false;

    CustomAds customAds;
    String localeLang;


    private static final String CATEGORY_PLAY = "Play station";
    private static final String CATEGORY_ADD_TOFAVS = "Fav station";

    Tracker tracker;
    InterstitialAd mInterstitialAd;
    /**
     * Counts playChannel calls made in this activity instance; the interstitial is tried when it
     * reaches 5.
     */
    private int clickedStation = 0;
    public RadioActivity() {
        // The checkout is bound to the app-wide Checkout held by MyApp.
        checkout = Checkout.forActivity(this, MyApp.get().getCheckout());
    }

    /**
     * Forwards equalizer changes from the settings page to the playback side through RadioHelper.
     */
    EQUpdateListener eqUpdateListener = new EQUpdateListener() {
        @Override
        public void onChangeEQ(int pos, float value) {
            RadioHelper.changeEQ(RadioActivity.this, pos, value);
        }

        @Override
        public void onEQEnabled(boolean val) {
            RadioHelper.setEnableEQ(RadioActivity.this, val);
        }
    };

    /**
     * Favorite toggles from a station row update the favorites list, then refresh the full list so
     * its favorite marks redraw.
     */
    ChannelSetFavoriteListener setFavListener = new ChannelSetFavoriteListener() {
        @Override
        public void setFavorite(RadioChannel channel, boolean isFavorite) {
            if (isFavorite) {
                addToFavorites(channel);
            } else {
                removeFromFavorites(channel);
            }
            channelAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Favorite toggles on a song change the shared SongItem in place and persist the song list at
     * once.
     */
    SongSetFavoriteListener setFavSongListener = new SongSetFavoriteListener() {
        @Override
        public void setFavorite(SongItem song, boolean isFavorite) {
            song.isFavorite = isFavorite;
            radioList.saveSongs();
            songsAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        // The layout must be set before ButterKnife.bind and any findViewById below.
        setContentView(R.layout.main);

        ButterKnife.bind(this);
        // Crash reporting starts first so failures in the rest of setup are captured.
        Crittercism.init(this, AppSetup.get().crittercismId);
        // Language code sent as the label of analytics events for plays and favorites.
        localeLang = getResources().getConfiguration().locale.getLanguage();

        tracker = MyApp.get().getTracker();
        tracker.enableAdvertisingIdCollection(true);

        tracker.setScreenName(getString(R.string.app_name));
        tracker.send(new HitBuilders.AppViewBuilder().build());
        GoogleAnalytics.getInstance(getBaseContext()).dispatchLocalHits();

        // prefs must be assigned here, before checkNativeLibsVersion, the off-message check and
        // showWhatsNewDialog read it.
        prefs = getSharedPreferences("AnimeRadio", MODE_PRIVATE);

        adView = (AdView) findViewById(R.id.admobBanner);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ad_interstitial_id));


        ivAdView = (ImageView) findViewById(R.id.ivAdView);
        // Created before billingSetup because the inventory callback ends in checkBanner, which
        // uses customAds and adView.
        customAds = new CustomAds(this, "ads_config.json", ivAdView, tracker);

        billingSetup();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Runs before RadioHelper is created, so any stale native libraries are removed before
        // playback code starts.
        checkNativeLibsVersion();

        // The adapters built in bindControls wrap radioList.channels directly, so radioList must
        // be set first.
        radioList = RadioList.getInstance();
        handler = new Handler();

        // Events reach radioEventsListener only after radioHelper.register() in onStart.
        radioHelper = new RadioHelper(this, radioEventsListener);

        // Makes hardware volume keys change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        bindControls();

        if (getIntent().getExtras() != null) {
            String message = getIntent().getExtras().getString("message");
            // Sleep timer exit: a fresh "off" message clears the timer flag and closes the app;
            // e.g. a message stamped 300 ms ago exits, while one stamped 5 s ago is ignored and
            // startup continues.
            if (message != null && message.equalsIgnoreCase("off")) {
                long time = getIntent().getExtras().getLong("time");
                if (System.currentTimeMillis() - time < OFF_TIMER_TIMEOUT) {
                    prefs.edit().putBoolean(PREFS_NEED_TIMER, false).commit();
                    exitApp();
                    // Returning here skips the dialogs, playlist handling and permission requests
                    // below.
                    return;
                }
            }
        }
        // With loading set to true, the dialog appears only when the app's version code is higher
        // than the stored one.
        showWhatsNewDialog(true);

        if (getIntent().getData() != null && getIntent().getScheme() != null) {
            String playlistUrl = getIntent().getScheme() + ":" + getIntent().getData().getSchemeSpecificPart();
            log("open file " + playlistUrl);
            Toast.makeText(this, getString(R.string.open_file) + " " + playlistUrl, Toast.LENGTH_SHORT).show();
            // Schemes containing "file" are read from the local path; any scheme containing
            // "http", including https, is downloaded first; other schemes only get the toast.
            if (getIntent().getScheme().contains("file")) {
                loadPlaylist(getIntent().getData().getSchemeSpecificPart());
            } else if (getIntent().getScheme().contains("http")) {
                downloadPlaylist(playlistUrl);
            }
        }

        needCheckAutostart = true;

        // Starts the chain of runtime permission requests for storage and phone state.
        checkPermissions();
    }

    private void billingSetup() {
        // The checkout must be started before a purchase flow or inventory is created from it.
        checkout.start();
        checkout.createPurchaseFlow(new PurchaseListener());

        // Loading is asynchronous; InventoryLoadedListener gets the result and then decides
        // whether ads show.
        inventory = checkout.loadInventory();
        inventory.whenLoaded(new InventoryLoadedListener());
    }

    /**
     * Wipes the dataDir "libs" folder once, when the stored version is below
     * AppSetup.LIB_VERSION. A fresh install reads 0.
     */
    private void checkNativeLibsVersion() {
        int libVersion = prefs.getInt(PREFS_LIB_VERSION, 0);
        if (AppSetup.LIB_VERSION > libVersion) {
            log("Delete old libs");
            FileUtils.deleteFile(getApplicationInfo().dataDir + "/libs");
            // Storing the new version makes the wipe run once per LIB_VERSION bump; e.g. stored 2
            // and LIB_VERSION 3 deletes and stores 3, and the next launch skips it.
            prefs.edit().putInt(PREFS_LIB_VERSION, AppSetup.LIB_VERSION).commit();
        }
    }

    public static void log(String text) {
        if (inDebug && text != null)
            Log.i(TAG, text);
    }

    /**
     * Downloads to a fixed cache file, which each download overwrites, then parses it on the UI
     * thread since parsing ends in dialogs.
     */
    private void downloadPlaylist(String url) {
        FileDownloader.downloadAsync(url, getCacheDir() + "/playlist", new RequestCompleteListener() {
            @Override
            public void onRequestComplete(String url, final DownloadResult result) {
                if (result == DownloadResult.OK) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadPlaylist(getCacheDir() + "/playlist");
                        }
                    });
                } else {
                    log("Playlist downloading error: " + result);
                }
            }
        });
    }

    private void loadPlaylist(String filename) {
        try {
            // A read or parse failure shows an error toast, and no dialog appears.
            ArrayList<RadioChannel> newChannels = PlaylistParser.getRadioChannels(FileUtils.readFile(filename));
            log("found " + newChannels.size());
            // Starts the chain of add-station dialogs at the first parsed entry.
            addStreamDialogs(newChannels, 0);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.playlist_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows one add-station dialog per parsed entry, in order: each dismissal opens the next one.
     * E.g. with 3 entries the chain runs i = 0, 1, 2, and at i = 3 it returns; an empty list shows
     * nothing.
     */
    private void addStreamDialogs(final ArrayList<RadioChannel> newChannels, final int i) {
        if (newChannels.size() == 0 || i > newChannels.size() - 1)
            return;

        // newChannel is true, so the positive button adds a new station with the prefilled values
        // rather than editing an existing one.
        AlertDialog dialog = addStreamDialog(newChannels.get(i), true);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                addStreamDialogs(newChannels, i + 1);
            }
        });
    }

    private void bindControls() {
        // Pages must exist before the pager adapter and the list lookups below read views[].
        createPageViews();

        hsvTabs = (HorizontalScrollView) findViewById(R.id.hsvTabs);
        vpPager = (ViewPager) findViewById(R.id.vpPager);
        ViewPagerAdapter mPagerAdapter = new ViewPagerAdapter();
        vpPager.setAdapter(mPagerAdapter);
        // Keeps the tab highlight in sync when the user swipes between pages.
        vpPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectButton(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Each tab button moves the pager; the resulting page change then highlights the tab
        // through onPageSelected.
        tabButtons[VIEW_CHANNELS] = (Button) findViewById(R.id.btnRadio);
        tabButtons[VIEW_CHANNELS].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vpPager.setCurrentItem(VIEW_CHANNELS);
            }
        });
        tabButtons[VIEW_SONGS] = (Button) findViewById(R.id.btnSongs);
        tabButtons[VIEW_SONGS].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vpPager.setCurrentItem(VIEW_SONGS);
            }
        });
        tabButtons[VIEW_RECORDS] = (Button) findViewById(R.id.btnRecords);
        tabButtons[VIEW_RECORDS].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vpPager.setCurrentItem(VIEW_RECORDS);
            }
        });
        tabButtons[VIEW_NEWS] = (Button) findViewById(R.id.btnNews);
        tabButtons[VIEW_NEWS].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vpPager.setCurrentItem(VIEW_NEWS);
            }
        });
        tabButtons[VIEW_SETTINGS] = (Button) findViewById(R.id.btnSettings);
        tabButtons[VIEW_SETTINGS].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vpPager.setCurrentItem(VIEW_SETTINGS);
            }
        });


        // The song list adapter starts empty and is filled by loadSongList.
        ListView lvItems = ((SongsView) views[VIEW_SONGS]).lvItems;
        songsAdapter = new SongsAdapter(this, setFavSongListener, new ArrayList<SongItem>());
        lvItems.setAdapter(songsAdapter);
        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                songClick(songsAdapter.getItem(position));
            }
        });

        // With both flags false, images keep loading during scrolls and flings.
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false, false);

        lvChannels = ((ChannelView) views[VIEW_CHANNELS]).lvItems;
        // Both adapters share setFavListener; lvChannels shows one of them at a time depending on
        // favoriteMode.
        channelAdapter = new ChannelAdapter(this, setFavListener, radioList.channels);
        favoritesAdapter = new ChannelAdapter(this, setFavListener, favorites);
        lvChannels.setOnScrollListener(listener);
        lvChannels.setAdapter(channelAdapter);
        lvChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the list's current adapter, so a click resolves to the right station in
                // both full and favorites mode.
                playChannel((RadioChannel) lvChannels.getAdapter().getItem(position));
            }
        });
        lvChannels.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showChannelMenu((RadioChannel) lvChannels.getAdapter().getItem(position));
                return true; // doesn't open context menu
            }
        });

        // The recordings page reuses the song page layout class.
        ListView lvRecords = ((SongsView) views[VIEW_RECORDS]).lvItems;
        recordsAdapter = new RecordsAdapter(this, new ArrayList<RecordingFile>());
        lvRecords.setAdapter(recordsAdapter);
        lvRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // playFile prefixes the recording directory itself, so only the bare file name is
                // passed.
                playFile(recordsFiles.get(position).filename);
            }
        });
        lvRecords.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The menu deletes by full path, so the recording directory is prepended here.
                showRecordMenu(AppSetup.RECORDING_DIR + recordsFiles.get(position).filename);
                return true; // doesn't open context menu
            }
        });

        // Every transport icon is tinted with the accent colour before display.
        btnRecord.setImageDrawable(ViewUtils.coloriseDrawable(getResources().getDrawable(R.drawable.ic_control_rec), getResources().getColor(R.color.colorAccent)));
        btnStop.setImageDrawable(ViewUtils.coloriseDrawable(getResources().getDrawable(R.drawable.ic_control_stop), getResources().getColor(R.color.colorAccent)));
        btnPlay.setImageDrawable(ViewUtils.coloriseDrawable(getResources().getDrawable(R.drawable.ic_control_play), getResources().getColor(R.color.colorAccent)));
        btnPrev.setImageDrawable(ViewUtils.coloriseDrawable(getResources().getDrawable(R.drawable.ic_control_prev), getResources().getColor(R.color.colorAccent)));
        btnNext.setImageDrawable(ViewUtils.coloriseDrawable(getResources().getDrawable(R.drawable.ic_control_next), getResources().getColor(R.color.colorAccent)));
        btnRandom.setImageDrawable(ViewUtils.coloriseDrawable(getResources().getDrawable(R.drawable.ic_control_rnd), getResources().getColor(R.color.colorAccent)));

        // Tapping the title area opens the song menu for the first entry of the song history, if
        // there is any.
        findViewById(R.id.llTexts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (radioList.songList.size() > 0) {
                    songClick(radioList.songList.get(0));
                }
            }
        });
        tvTrackTitle = (TextView) findViewById(R.id.tvTrackTitle);
        // A TextView marquee only scrolls while the view is selected.
        tvTrackTitle.setSelected(true);
        tvStationTitle = (TextView) findViewById(R.id.tvStationTitle);

        // Runs after the adapters exist, because these calls fill recordsAdapter and
        // favoritesAdapter.
        loadRecords();
        updateFavorites();
        selectButton(VIEW_CHANNELS);
    }

    private void createPageViews() {
        // Views are created once and kept for the activity's life; the pager only attaches and
        // detaches them.
        views[VIEW_CHANNELS] = new ChannelView(this);
        views[VIEW_SONGS] = new SongsView(this);
        views[VIEW_RECORDS] = new SongsView(this);
        views[VIEW_NEWS] = new NewsView(this);
        views[VIEW_SETTINGS] = new SettingsView(this, eqUpdateListener);
    }

    /**
     * Lists the recording directory on a background thread, newest first. If the directory is
     * missing or unreadable, listFiles gives null and the current list stays as it is.
     */
    private void loadRecords() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File recDir = new File(AppSetup.RECORDING_DIR);
                if (recDir.listFiles() != null) {
                    final ArrayList<RecordingFile> files = new ArrayList<>();
                    File[] rFiles = recDir.listFiles();
                    Arrays.sort(rFiles, new Comparator<File>() {
                        @Override
                        public int compare(File lhs, File rhs) {
                            // Descending by modification time, e.g. lhs at 2000 and rhs at 1000
                            // gives -1, so the newer file comes first.
                            return lhs.lastModified() > rhs.lastModified() ? -1 : (lhs.lastModified() < rhs.lastModified() ? 1 : 0);
                        }
                    });
                    for (File file : rFiles) {
                        files.add(new RecordingFile(file.getName(), new Date(file.lastModified())));
                    }
                    // recordsFiles and the adapter are only touched on the UI thread, by copying the
                    // freshly built list.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recordsFiles.clear();
                            recordsFiles.addAll(files);
                            recordsAdapter.clear();
                            for (RecordingFile file : recordsFiles) {
                                recordsAdapter.add(file);
                            }
                            recordsAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Refills the song adapter from radioList.songList 100 ms later on the main-thread handler,
     * keeping only favorite songs in favorite mode.
     */
    private void loadSongList() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                songsAdapter.clear();
                for (int i = 0; i < radioList.songList.size(); i++) {
                    if (favoriteMode) {
                        if (radioList.songList.get(i).isFavorite) {
                            songsAdapter.add(radioList.songList.get(i));
                        }
                    } else {
                        songsAdapter.add(radioList.songList.get(i));
                    }
                }

                songsAdapter.notifyDataSetChanged();
            }
        }, 100);
    }

    /**
     * Highlights tab i alone and scrolls the tab strip so that tab's left edge is in view.
     */
    protected void selectButton(int i) {
        currentView = i;
        resetButtons();
        tabButtons[i].setSelected(true);
        hsvTabs.smoothScrollTo(tabButtons[i].getLeft(), 0);
    }

    private void resetButtons() {
        for (int i = 0; i < tabButtons.length; i++) {
            tabButtons[i].setSelected(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Tints the toolbar icons after the menu items exist.
        ToolbarColorizeHelper.colorizeToolbar((Toolbar) findViewById(R.id.toolbar), getResources().getColor(R.color.main), this);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The donate item shows only when in-app purchases are enabled and the donation is not yet
        // owned.
        menu.findItem(R.id.item_donate_ad).setVisible(AppSetup.get().enableIap && !isPurchased(DONATE_ID_AD));
        if (favoriteMode) {
            menu.findItem(R.id.item_favorites).setIcon(R.drawable.ic_action_action_favorite);
        } else {
            menu.findItem(R.id.item_favorites).setIcon(R.drawable.ic_action_action_favorite_outline);
        }
        // Support and promo items are hidden when their URL is not configured.
        if (AppSetup.get().vkUrl == null) {
            menu.findItem(R.id.item_vk_support).setVisible(false);
        }
        if (AppSetup.get().facebookUrl == null) {
            menu.findItem(R.id.item_fb_support).setVisible(false);
        }
        if (AppSetup.get().promoUrl == null) {
            menu.findItem(R.id.item_promo).setVisible(false);
        } else {
            Drawable promoIcon = getResources().getDrawable(R.drawable.ic_action_promo);
            promoIcon.setColorFilter(getResources().getColor(R.color.main), PorterDuff.Mode.MULTIPLY);
        }
        return true;
    }

    /**
     * Returns true for the first group of items; the favorites toggle and the link items leave
     * processed false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        int id = item.getItemId();
        if (id == R.id.item_exit) {
            exitApp();
            processed = true;
        } else if (id == R.id.item_rate) {
            rateApp();
            processed = true;
        } else if (id == R.id.item_add) {
            addStreamDialog(null, false);
            processed = true;
        } else if (id == R.id.item_donate_ad) {
            purchaseItem(DONATE_ID_AD);
            processed = true;
        } else if (id == R.id.item_whats_new) {
            showWhatsNewDialog(false);
            processed = true;
        } else if (id == R.id.item_share) {
            shareDialog(getString(R.string.share_app_text).replaceAll("@link@", AppSetup.APP_FULL_URL));
            processed = true;
        } else if (id == R.id.item_sleep) {
            showSleepDialog();
            processed = true;
        } else if (id == R.id.item_more_apps) {
            gotoSite("https://maker-page.example/more");
            processed = true;
        } else if (id == R.id.item_favorites) {
            // Toggling favorite mode: invalidating the menu reruns onPrepareOptionsMenu to swap
            // the heart icon, then the station list adapter is swapped and the song list
            // refiltered.
            favoriteMode = !favoriteMode;
            invalidateOptionsMenu();

            if (favoriteMode) {
                lvChannels.setAdapter(favoritesAdapter);
            } else {
                lvChannels.setAdapter(channelAdapter);
            }
            loadSongList();
        } else if (id == R.id.item_vk_support) {
            gotoSite(AppSetup.get().vkUrl);
        } else if (id == R.id.item_fb_support) {
            gotoSite(AppSetup.get().facebookUrl);
        } else if (id == R.id.item_promo) {
            gotoSite(AppSetup.get().promoUrl);
        }

        return processed;
    }

    /**
     * The cancel button is added only while the timer flag is set; picking a list entry sets or
     * replaces the alarm.
     */
    protected void showSleepDialog() {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setTitle(R.string.sleep_timer);
        build.setItems(R.array.sleep_timer, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setupOffAlarm(sleepTimerTimes[which]);
            }
        });
        build.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (prefs.getBoolean(PREFS_NEED_TIMER, false)) {
            build.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    cancelTimer();
                    dialogInterface.dismiss();
                }
            });
        }

        AlertDialog dialog = build.create();
        dialog.show();
    }

    /**
     * Builds the same broadcast PendingIntent as setupOffAlarm (same receiver, request code 0),
     * which is what lets AlarmManager find and cancel it; the timer flag is cleared whether or not
     * an alarm was pending.
     */
    private void cancelTimer() {
        Intent intentAlarm = new Intent(this, AlarmReceiver.class);
        intentAlarm.putExtra("message", "off");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        manager.cancel(pendingIntent);

        prefs.edit().putBoolean(PREFS_NEED_TIMER, false).commit();

        Toast.makeText(this, R.string.cancel_timer, Toast.LENGTH_SHORT).show();
    }

    /**
     * Schedules the off broadcast that many seconds from now with RTC_WAKEUP, so it fires even
     * when the device sleeps; any earlier alarm with the same intent is cancelled first. E.g. 1800
     * gives a toast of 30 minutes.
     */
    private void setupOffAlarm(int seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, seconds);

        Intent intentAlarm = new Intent(this, AlarmReceiver.class);
        intentAlarm.putExtra("message", "off");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        manager.cancel(pendingIntent);
        manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

        prefs.edit().putBoolean(PREFS_NEED_TIMER, true).commit();

        Toast.makeText(this, getString(R.string.set_timer) + " " + seconds / 60 + " " + getString(R.string.minutes), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the release notes, either on demand (loading false) or at startup when the version
     * code grew. A failed version lookup leaves version 0, so the startup dialog does not show. On
     * a first install the stored value is 0, so the dialog shows on first launch.
     */
    private void showWhatsNewDialog(boolean loading) {
        int oldVersion = prefs.getInt(PREFS_APP_VERSION, 0);
        int version = 0;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (!loading || version > oldVersion) {
            // Image caches are cleared when upgrading from a stored version below 101.
            if (version > oldVersion && oldVersion < 101) {
                ImageLoader.getInstance().clearDiskCache();
                ImageLoader.getInstance().clearMemoryCache();
            }
            SpannableString news = new SpannableString(getString(R.string.new_message));
            Linkify.addLinks(news, Linkify.ALL);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.new_title);
            builder.setMessage(news);
            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            builder.setNegativeButton(R.string.rate, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    rateApp();
                }
            });
            builder.setNeutralButton(R.string.more, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    gotoSite("https://maker-page.example/pro");
                }
            });
            // The message view is looked up only after show(), since it exists only then, and
            // given a movement method so its links respond to taps.
            AlertDialog dialog = builder.show();
            View messageView = dialog.findViewById(android.R.id.message);
            if (messageView instanceof TextView) {
                ((TextView) messageView).setMovementMethod(LinkMovementMethod.getInstance());
            }
            // Storing the version keeps the startup dialog from showing again until the next
            // upgrade.
            prefs.edit().putInt(PREFS_APP_VERSION, version).commit();
        }
    }

    /**
     * Opens the store page and records that the user was sent to rate the app.
     */
    private void rateApp() {
        gotoSite(AppSetup.APP_URL);
        prefs.edit().putBoolean(PREFS_APP_RATED, true).commit();
    }


    /**
     * Waits until billing is ready, then starts an in-app purchase of the donation item; the
     * result goes to the PurchaseListener created in billingSetup.
     */
    private void purchaseItem(String item) {
        checkout.whenReady(new Checkout.ListenerAdapter() {
            @Override
            public void onReady(@Nonnull BillingRequests requests) {
                requests.purchase("inapp", DONATE_ID_AD, null, checkout.getPurchaseFlow());
            }
        });
    }

    /**
     * False while the inventory is missing or has no products, so ads and the donate item stay on
     * until the inventory loads.
     */
    private boolean isPurchased(String id) {
        boolean res = false;
        if (inventory != null && inventory.getProducts().size() != 0) {
            Inventory.Product products = inventory.getProducts().get("inapp");
            res = products.isPurchased(id);
        }
        return res;
    }

    /**
     * A null station is ignored. Otherwise it starts the stream, remembers the station, sends an
     * analytics event and counts the play; the interstitial shows only when the count equals 5 and
     * an ad has loaded.
     */
    private void playChannel(RadioChannel channel) {
        if (channel != null) {
            RadioHelper.playStream(this, channel.stream, channel.title);
            currentChannel = channel;

            if (tracker!=null){
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(CATEGORY_PLAY)
                        .setAction(channel.title)
                        .setLabel(localeLang)
                        .build());
            }

            clickedStation++;
            if (clickedStation == 5 && mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
        }
    }

    /**
     * Used by prev, next and random so the list follows the newly played station.
     */
    private void playAndScrollStation(RadioChannel channel) {
        if (channel != null) {
            playChannel(channel);
            scrollToStation(channel);
        }
    }

    /**
     * The position comes from whichever adapter is showing, matching what lvChannels displays.
     */
    private void scrollToStation(RadioChannel playingStation) {
        int position;
        if (favoriteMode) {
            position = favoritesAdapter.getPosition(playingStation);
        } else {
            position = channelAdapter.getPosition(playingStation);
        }
        lvChannels.smoothScrollToPosition(position);
    }

    /**
     * Favorites are rebuilt too, since the deleted station may have been one of them.
     */
    protected void deleteChannel(RadioChannel channel) {
        radioList.removeChannel(channel);
        radioList.save();
        updateFavorites();
        channelAdapter.notifyDataSetChanged();
    }

    /**
     * Edits a station in place; an empty title or URL leaves it unchanged with no message.
     */
    protected void updateChannel(RadioChannel channel, String title, String url, String type) {
        if (!title.equalsIgnoreCase("") && !url.equalsIgnoreCase("")) {
            channel.title = title;
            channel.stream = url;
            channel.type = type;
            radioList.save();

            updateFavorites();
            channelAdapter.notifyDataSetChanged();
            Toast.makeText(this, getString(R.string.added) + " " + channel.title, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds a station only when both title and URL are non-empty; an empty field does nothing.
     */
    protected void addChannel(String title, String url, String type) {
        if (!title.equalsIgnoreCase("") && !url.equalsIgnoreCase("")) {
            radioList.addChannel(title, url, type);

            channelAdapter.notifyDataSetChanged();
            Toast.makeText(this, getString(R.string.added) + " " + title, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds the favorites adapter from radioList.channels in their list order, keeping only
     * stations flagged as favorite.
     */
    private void updateFavorites() {
        favoritesAdapter.clear();
        for (int i = 0; i < radioList.channels.size(); i++) {
            if (radioList.channels.get(i).isFavorite) {
                favoritesAdapter.add(radioList.channels.get(i));
            }
        }
        favoritesAdapter.notifyDataSetChanged();
    }

    /**
     * The flag is set on the shared RadioChannel object, so both adapters show the change after
     * the rebuild.
     */
    protected void addToFavorites(RadioChannel channel) {
        channel.isFavorite = true;
        updateFavorites();
        radioList.saveFavorites();

        if (tracker!=null){
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(CATEGORY_ADD_TOFAVS)
                    .setAction(channel.title)
                    .setLabel(localeLang)
                    .build());
        }
    }

    protected void removeFromFavorites(RadioChannel channel) {
        channel.isFavorite = false;
        updateFavorites();
        radioList.saveFavorites();
    }


    /**
     * Records the current station to a file named from title, current time in milliseconds and
     * stream type; e.g. title "Rock/Pop", time 12345 and type "mp3" give "Rock_Pop 12345.mp3" in
     * the recording directory. Nothing happens before a station is known.
     */
    private void startRecording() {
        if (currentChannel != null) {
            String fileName = AppSetup.RECORDING_DIR + safeFileName(currentChannel.title) + " " + System.currentTimeMillis() + "." + currentChannel.type;

            // Makes sure the target directory exists before recording starts.
            FileUtils.checkDir(fileName);
            RadioHelper.recordStream(this, currentChannel.stream, fileName);
        }
    }

    /**
     * Replaces each "/" with "_" so a title cannot add directory levels to the recording path.
     */
    public static String safeFileName(String text) {
        return text.replaceAll("/", "_");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent, and autostart is armed again
        // for the next status report.
        this.setIntent(intent);
        needCheckAutostart = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On SDK 16 and below, for one exact manufacturer string, the menu key press is consumed
        // here and handled on key up instead.
        if (keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT <= 16 && Build.MANUFACTURER.compareTo("LGE") == 0)
            return true;

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean res = false;
        // For that same case, key up opens the options menu directly and reports the key as
        // handled.
        if (keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT <= 16 && Build.MANUFACTURER.compareTo("LGE") == 0) {
            res = true;
            openOptionsMenu();
        } else {
            res = super.onKeyUp(keyCode, event);
        }
        return res;
    }

    /**
     * Picks one of three menus by priority: favorite first, then custom, then built-in, so a
     * custom station that is a favorite gets the favorite menu. The case numbers must match the
     * order of entries in each string array.
     */
    protected void showChannelMenu(final RadioChannel channel) {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setTitle(R.string.what);
        if (channel.isFavorite) {
            build.setItems(R.array.favorite_chanel_menu, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            removeFromFavorites(channel);
                            break;
                        case 1:
                            shareChannel(channel.title);
                            break;
                        case 2:
                            gotoSite(channel.site);
                            break;
                        case 3:
                            copyToClipboard(channel.stream);
                            break;
                    }
                }
            });
        } else if (channel.isCustom) {
            build.setItems(R.array.custom_chanel_menu, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            addToFavorites(channel);
                            break;
                        case 1:
                            shareChannel(channel.title);
                            break;
                        case 2:
                            addStreamDialog(channel, false);
                            break;
                        case 3:
                            deleteChannel(channel);
                            break;
                    }
                }
            });
        } else {
            build.setItems(R.array.chanel_menu, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            addToFavorites(channel);
                            break;
                        case 1:
                            shareChannel(channel.title);
                            break;
                        case 2:
                            gotoSite(channel.site);
                            break;
                        case 3:
                            copyToClipboard(channel.stream);
                            break;
                    }
                }
            });
        }
        AlertDialog dialog = build.create();
        dialog.show();
    }

    protected void shareChannel(String text) {
        // Fills the share text template with the station title and the app link.
        shareDialog(getString(R.string.share_station_text).replace("@station@", text).replaceAll("@link@", AppSetup.APP_FULL_URL));
    }

    /**
     * A null song is ignored; otherwise the menu acts on "title - track", e.g. "Artist - Song".
     */
    protected void songClick(SongItem songItem) {
        final String songName;
        if (songItem != null) {
            songName = songItem.title + " - " + songItem.track;
            AlertDialog.Builder build = new AlertDialog.Builder(this);
            build.setTitle(R.string.what);
            build.setItems(R.array.song_menu, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0:
                            webSearchSong(songName);
                            break;
                        case 1:
                            youtubeSearch(songName);
                            break;
                        case 2:
                            copyToClipboard(songName);
                            break;
                        case 3:
                            shareSong(songName);
                            break;
                    }
                }
            });
            AlertDialog dialog = build.create();
            dialog.show();
        }
    }

    /**
     * Sends a search to the YouTube app only; Uri.encode escapes the text for the fallback web
     * address.
     */
    private void youtubeSearch(String text) {
        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.setPackage("com.google.android.youtube");
        intent.putExtra(SearchManager.QUERY, text);
        try {
            startActivity(intent);
        } catch (Exception e) {
            // If YouTube is not installed use a web search
            gotoSite("http://www.youtube.com/results?lclk=video&search_query=" + Uri.encode(text));
        }
    }

    /**
     * Any failure to start a web search ends in a toast.
     */
    private void webSearchSong(String text) {
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
        intent.putExtra(SearchManager.QUERY, text);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.search_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the share text template with the song name and the app link.
     */
    protected void shareSong(String text) {
        shareDialog(getString(R.string.share_song_text).replace("@song@", text).replaceAll("@link@", AppSetup.APP_FULL_URL));
    }

    /**
     * Wraps a plain-text send intent in a chooser so the user picks the target app each time.
     */
    private void shareDialog(String text) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.share_with));
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_with)));
    }

    /**
     * Puts the text on the clipboard and names it in a toast.
     */
    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setText(text);
        Toast.makeText(this, text + " " + getString(R.string.copied), Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds and shows the station form. With data null the form is empty and saving adds; with
     * data and newChannel false saving edits that station; with data and newChannel true the form
     * is prefilled but saving adds. The shown dialog is returned so callers can attach a dismiss
     * listener.
     */
    private AlertDialog addStreamDialog(final RadioChannel data, final boolean newChannel) {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setTitle(R.string.stream_dialog);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.add_channel, null);
        build.setView(view);

        if (data != null) {
            ((EditText) view.findViewById(R.id.etDisplayName)).setText(data.title);
            ((EditText) view.findViewById(R.id.etStreamUrl)).setText(data.stream);
            // Any type other than "mp3" selects the AAC option.
            if (data.type.equalsIgnoreCase("mp3")) {
                ((RadioButton) view.findViewById(R.id.rgMp3)).setChecked(true);
            } else {
                ((RadioButton) view.findViewById(R.id.rgAac)).setChecked(true);
            }
        }

        build.setPositiveButton(R.string.btn_add, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String displayName = ((EditText) view.findViewById(R.id.etDisplayName)).getText().toString().trim();
                String streamUrl = ((EditText) view.findViewById(R.id.etStreamUrl)).getText().toString().trim();
                // The type is "aac" unless the MP3 option is checked.
                String type = "aac";
                if (((RadioButton) view.findViewById(R.id.rgMp3)).isChecked()) {
                    type = "mp3";
                }
                if (data != null && !newChannel) {
                    updateChannel(data, displayName, streamUrl, type);
                } else {
                    addChannel(displayName, streamUrl, type);
                }
            }
        });

        build.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });


        return build.show();
    }

    /**
     * Stops recording and playback before finishing, so nothing keeps running after this exit.
     */
    private void exitApp() {
        RadioHelper.stopRecording(this);
        RadioHelper.stopPlayback(this);

        finish();
    }

    /**
     * Opens the address in a viewer app; any failure, such as a malformed or missing address, ends
     * in a toast.
     */
    protected void gotoSite(String url) {
        try {
            Uri uriUrl = Uri.parse(url);
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            startActivity(launchBrowser);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.search_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hands the recording to whichever app handles audio, as a file URI under the recording
     * directory.
     */
    protected void playFile(String file) {
        Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
        Uri data = Uri.fromFile(new File(AppSetup.RECORDING_DIR + file));
        myIntent.setDataAndType(data, "audio/*");
        try {
            startActivity(myIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.search_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The only handled entry is 0: delete the file, then reload the list so it disappears.
     */
    protected void showRecordMenu(final String fileName) {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setTitle(R.string.what);
        build.setItems(R.array.recordings_menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        FileUtils.deleteFile(fileName);
                        loadRecords();
                        break;
                }
            }
        });
        AlertDialog dialog = build.create();
        dialog.show();

    }


    @OnClick(R.id.btnPlay)
    public void btnPlayClick(View v) {
        // Replays the last known station; with none known it does nothing.
        playChannel(currentChannel);
    }

    @OnClick(R.id.btnPrev)
    public void btnPrevClick(View v) {
        // The previous station is taken from the favorites or the full list, depending on
        // favoriteMode.
        playAndScrollStation(radioList.getPrevChannel(currentChannel, favoriteMode));
    }

    @OnClick(R.id.btnNext)
    public void btnNextClick(View v) {
        playAndScrollStation(radioList.getNextChannel(currentChannel, favoriteMode));
    }

    @OnClick(R.id.btnRec)
    public void btnRecClick(View v) {
        startRecording();
    }

    /**
     * Stops playback only; a recording in progress is left to its own controls.
     */
    @OnClick(R.id.btnStop)
    public void btnStopClick(View v) {
        RadioHelper.stopPlayback(this);
    }

    @OnClick(R.id.btnRandom)
    public void onBtnRandomClick(View view) {
        // The current station is passed in too, for RadioList's choice of the random station.
        playAndScrollStation(radioList.getRandomChannel(favoriteMode, currentChannel));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The checkout must see activity results to finish a purchase flow.
        checkout.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops billing and hides custom ads when the activity goes away.
        checkout.stop();
        customAds.hide();
    }

    /**
     * Receives playback and recording events through radioHelper while it is registered, and
     * reflects each one in the buttons, list rows, logo and titles.
     */
    RadioEventsListener radioEventsListener = new RadioEventsListener() {
        @Override
        public void onLastStatus(boolean playing, boolean recording,
                                 String playbackUrl, String recordFilename,
                                 String recordUrl, String playbackTitle, String playbackTrack) {
            // Full status snapshot: sets record and play markers on both adapters, the current
            // station, the titles and the logo, then gives autostart its single chance.
            RadioChannel playbackChannel = radioList.getChannelByUrl(playbackUrl);
            btnRecord.setSelected(recording);
            channelAdapter.setRecording(recording, radioList.getChannelByUrl(recordUrl).id);
            favoritesAdapter.setRecording(recording, radioList.getChannelByUrl(recordUrl).id);
            channelAdapter.setPlaying(playing, playbackChannel.id);
            favoritesAdapter.setPlaying(playing, playbackChannel.id);

            currentChannel = radioList.getChannelByUrl(playbackUrl);
            updateSongName(playbackChannel.title, playbackTrack);

            // A playing station gets the stop button and the selected logo style; otherwise the
            // play button and the plain style.
            if (playing) {
                btnPlay.setVisibility(View.GONE);
                btnStop.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(playbackChannel.logo, ivFAB, MyApp.get().circleSelectedDisplayOptions);
            } else {
                btnPlay.setVisibility(View.VISIBLE);
                btnStop.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage(playbackChannel.logo, ivFAB, MyApp.get().circleDisplayOptions);
            }

            // Autostart runs here because only now is it known whether something already plays and
            // which station was last used.
            checkAutostart(playing);
        }

        @Override
        public void onSongInfo(String url, String title, String track) {
            updateSongName(title, track);
        }

        @Override
        public void onStartConnecting(String url, String title) {
            // Marks the station as connecting in both lists and shows a connecting message in
            // place of the track.
            RadioChannel playbackChannel = radioList.getChannelByUrl(url);
            channelAdapter.setConnecting(playbackChannel.id);
            favoritesAdapter.setConnecting(playbackChannel.id);
            updateSongName(playbackChannel.title, getString(R.string.connecting_to_stream));

            ImageLoader.getInstance().displayImage(playbackChannel.logo, ivFAB, MyApp.get().circleDisplayOptions);
        }

        @Override
        public void onBuffering(long percent) {
            // A null title keeps the current station title, since updateSongName skips empty
            // titles; e.g. 40 gives the connecting text plus " 40%".
            updateSongName(null, getString(R.string.connecting_to_stream) + " " + percent + "%");
        }

        @Override
        public void onStartPlayback(String url, String title) {
            btnPlay.setVisibility(View.GONE);
            btnStop.setVisibility(View.VISIBLE);
            // The station is looked up by stream URL so play, prev and next continue from the one
            // actually playing.
            currentChannel = radioList.getChannelByUrl(url);
            channelAdapter.setPlaying(true, currentChannel.id);
            favoritesAdapter.setPlaying(true, currentChannel.id);
            ImageLoader.getInstance().displayImage(currentChannel.logo, ivFAB, MyApp.get().circleSelectedDisplayOptions);
        }

        @Override
        public void onStartRecording(String url, String filename) {
            // Remembers the recorded URL and marks that station as recording in both lists.
            recordingUrl = url;
            btnRecord.setSelected(true);
            channelAdapter.setRecording(true, radioList.getChannelByUrl(url).id);
            favoritesAdapter.setRecording(true, radioList.getChannelByUrl(url).id);
        }

        @Override
        public void onStopPlayback(String url, String title, boolean wrongLink) {
            btnPlay.setVisibility(View.VISIBLE);
            btnStop.setVisibility(View.GONE);
            // With playing false, no row is marked as playing.
            channelAdapter.setPlaying(false, 0);
            favoritesAdapter.setPlaying(false, 0);

            updateSongName(title, "");
        }

        @Override
        public void onStopRecording(String url, String filename, boolean hasError) {
            recordingUrl = "";
            btnRecord.setSelected(false);
            // The list is reloaded so the finished recording file shows up.
            loadRecords();
            channelAdapter.setRecording(false, radioList.getChannelByUrl(url).id);
            favoritesAdapter.setRecording(false, radioList.getChannelByUrl(url).id);
        }
    };

    /**
     * Undoes the registrations made in onStart; any exception, such as unregistering a receiver
     * that is not registered, is ignored.
     */
    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        try {
            radioHelper.unregister();
            unregisterReceiver(volumeListener);
        } catch (Exception e) {

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);

        // Radio events flow only between this call and onStop.
        radioHelper.register();

        IntentFilter volumeFilter = new IntentFilter();
        // System broadcast that fires on volume changes; the settings page then refreshes its
        // volume display.
        volumeFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(volumeListener, volumeFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the song list each time the screen returns, then registers this activity for
        // media button events.
        loadSongList();
        MediaButtonIntentReceiver.registerListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. An empty title keeps the shown
     * station title. The track text and song list change only when the new track differs, ignoring
     * case; an empty track shows the default song text. E.g. shown "Song A" and new "song a"
     * causes no update.
     */
    private void updateSongName(final String title, final String track) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(title)) {
                    tvStationTitle.setText(title);
                }
                if (!tvTrackTitle.getText().toString().equalsIgnoreCase(track)) {
                    if (!TextUtils.isEmpty(track)) {
                        tvTrackTitle.setText(track);
                    } else {
                        tvTrackTitle.setText(getString(R.string.default_song));
                    }

                    loadSongList();
                }
            }
        });
    }

    /**
     * Refreshes the volume display on the settings page whenever the system volume changes.
     */
    BroadcastReceiver volumeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((SettingsView) views[VIEW_SETTINGS]).updateVolume();
        }
    };

    private void checkPermissions() {
        // 0 starts the permission chain
        askNextPermission(0);
    }

    /**
     * Permission chain: 0 asks for write storage, the write result asks for read storage, and the
     * read result asks for phone state. Any other code ends the chain. The chain advances from
     * onRequestPermissionsResult, or at once past a permission that is already granted. If the
     * rationale dialog is closed without OK, no result arrives and the later permissions are not
     * asked from here.
     */
    private void askNextPermission(int requestCode) {
        // The read-storage step reuses the write-storage explanation text.
        switch (requestCode) {
            case 0:
                checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, getString(R.string.permission_write_external_storage_explanation));
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE, getString(R.string.permission_write_external_storage_explanation));
                break;
            case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                checkPermission(Manifest.permission.READ_PHONE_STATE, PERMISSIONS_REQUEST_READ_PHONE_STATE, getString(R.string.permission_read_phone_state_explanation));
                break;
            default:
                break;
        }

    }

    /**
     * An already granted permission moves the chain on at once with this step's code. Otherwise
     * the rationale dialog, when the platform asks for one, requests the permission on OK; else
     * the request goes out directly.
     */
    private void checkPermission(final String permission, final int requestCode, String explanationText) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                LogHelper.e(TAG, "shouldShowRequestPermissionRationale");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(explanationText);
                // Add the buttons
                builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(RadioActivity.this, new String[]{permission}, requestCode);
                        dialog.cancel();
                    }
                });
                builder.show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            askNextPermission(requestCode);
        }
    }

    /**
     * An empty result array, as after a cancelled request, counts as denied. A storage grant
     * reloads the recordings, since they may have been unreadable before. The chain then moves on
     * whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.permission_write_external_storage_denied, Toast.LENGTH_LONG).show();
                }
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadRecords();
                }
                break;
            case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadRecords();
                }

                break;
            case PERMISSIONS_REQUEST_READ_PHONE_STATE:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.permission_phone_state_denied, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
        askNextPermission(requestCode);
    }

    /**
     * Shorthand for the ordinary banner check.
     */
    private void checkBanner() {
        checkBanner(false);
    }

    private void checkBanner(boolean specialAd) {
        // Refreshes the menu first, so the donate item follows the current purchase state.
        invalidateOptionsMenu();
        // Ads show only when the donation is neither purchased nor flagged in prefs and ads are
        // enabled; custom ads take priority over the banner.
        if (!isPurchased(DONATE_ID_AD) && !prefs.getBoolean(DONATE_ID_AD, false) && AppSetup.get().enableAds) {
            if (customAds.haveCustomAds()) {
                adView.setVisibility(View.GONE);
                customAds.show();
            } else {
                log("No custom ads, load admob");
                customAds.hide();
                adView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                adView.loadAd(adRequest);
                // The interstitial loaded here is the one playChannel may show on the fifth play.
                requestNewInterstitial();
            }
        } else {
            adView.setVisibility(View.GONE);
            customAds.hide();
        }

    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);

    }

    /**
     * Consumes the one-time flag; starts the last station only when the autostart setting is on
     * and nothing plays yet.
     */
    private void checkAutostart(boolean playing) {
        if (needCheckAutostart) {
            needCheckAutostart = false;
            if (prefs.getBoolean("autostart", false) && !playing) {
                log("autostart");
                playChannel(currentChannel);
            }
        }
    }

    /**
     * Default listener whose error handler does nothing.
     */
    private abstract class BaseRequestListener<R> implements RequestListener<R> {

        @Override
        public void onError(int response, @Nonnull Exception e) {

        }
    }

    private class PurchaseListener extends BaseRequestListener<Purchase> {

        /**
         * Reloads the inventory so the next checkBanner sees the purchase and hides ads, then
         * thanks the user.
         */
        private void onPurchased() {
            inventory.load().whenLoaded(new InventoryLoadedListener());
            Toast.makeText(RadioActivity.this, R.string.thank_you, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSuccess(@Nonnull Purchase purchase) {
            onPurchased();
        }

        @Override
        public void onError(int response, @Nonnull Exception e) {
            // it will be BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED if user has already bought this item but
            // the server has not received notification about it yet
            if (response == ResponseCodes.ITEM_ALREADY_OWNED) {
                // An already-owned item is handled like a new purchase.
                onPurchased();
            } else {
                super.onError(response, e);
            }
        }
    }

    private class InventoryLoadedListener implements Inventory.Listener {
        @Override
        public void onLoaded(@Nonnull Inventory.Products products) {
            // Reads the in-app products from the loaded inventory.
            final Inventory.Product product = products.get(ProductTypes.IN_APP);
            if (product.supported) {
                // billing is supported, checking purchases and subscriptions
                for (Sku sku : product.getSkus()) {
                    final Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
                    if (sku.id.equalsIgnoreCase(DONATE_ID_AD) && purchase != null) {
                    }
                }
            }
            // Runs after every inventory load, so the ad and menu state follow the latest purchase
            // data.
            checkBanner();
        }
    }

    /* ============ pagerAdapter ============= */

    class ViewPagerAdapter extends PagerAdapter {

        /**
         * One page per entry in views, so five pages.
         */
        @Override
        public int getCount() {
            return views.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each position maps to one view kept for the activity's life: it is attached here and
            // detached in destroyItem, and isViewFromObject matches by identity.
            container.addView(views[position]);
            return views[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ViewGroup) object);
        }
    }

    @Override
    public void onBackPressed() {
        // After super, isFinishing tells whether back closed the activity; only then, and only
        // when ads apply, may an exit interstitial be shown.
        super.onBackPressed();

        if (isFinishing() && !isPurchased(DONATE_ID_AD) && !prefs.getBoolean(DONATE_ID_AD, false) && AppSetup.get().enableAds) {
            AppBrain.getAds().maybeShowInterstitial(this);
        }
    }

}
