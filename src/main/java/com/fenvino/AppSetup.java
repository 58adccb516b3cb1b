/*
 * Loads app-wide settings once from the bundled asset app_setup.xml and exposes them through a
 * lazily created singleton. get() builds the instance on first use, and the constructor runs
 * load(), which registers one start-element listener per child of the root "app" element and then
 * parses the text. Each listener copies that element's attributes into the public fields. Any read
 * or parse failure is printed and swallowed, so fields not yet set keep their defaults or stay
 * null.
 */
package com.fenvino;

import android.os.Environment;
import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.fenvino.utils.FileUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.xml.sax.Attributes;

public class AppSetup {
    public static final int LIB_VERSION = 2;
    public static final String PREF_EQ_PARAM = "eq_param_";
    public static final String PREF_EQ_ENABLED = "eq_enabled";
    public static final String PREF_AUTOSTART = "autostart";
    public static final String PREF_PROXY_SERVER = "proxy_server";
    public static final String PREF_USE_DEFAULT_PLAYER = "use_default_player";
    public static final String PREF_CONNECTIONS_ATTEMPTS = "reconnect_attemps";
    public static final String PREF_USE_PROXY = "use_proxy";
    public static final String PREF_STOP_WHEN_UNPLUGGED = "stopIfUnplugged";
    public static final String PREFS_NAME = "radio90s";
    public static final String PREFS_GENDER = "gender";
    public static final String PREFS_AGE = "age";

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, one day, which still fits in an int.
     */
    public static final int UPDATE_INTERVAL = 24 * 3600 * 1000; // milliseconds
    /**
     * Static initializers run in textual order, so this calls get() and parses the XML during
     * class initialization, before any later static field is set.
     */
    public static final String RECORDING_DIR = Environment.getExternalStorageDirectory() + "/" + AppSetup.get().recordDir + "/";
    public static final String APP_URL = "http://forum.example/index.php?showtopic=1&view=findpost&p=1?" + MyApp.get().getPackageName();
    public static final String AMAZON_APP_URL = "http://station.example Новинка Качай приглогай друзьям Автор: author.example     " + MyApp.get().getPackageName();
    public static final String MORE_APPS_AMAZON_URL = "http://station.example Новинка Качай приглогай друзьям Автор: author.example     " + MyApp.get().getPackageName() + "&showAll=1";
    public static final String MORE_APPS_URL ="http://forum.example/index.php?showtopic=1&view=findpost&p=1" ;
    public static final String APP_FULL_URL = "http://station.example Новинка Качай приглогай друзьям Автор: station.example    " + MyApp.get().getPackageName();

    public String vkUrl = null;
    public String facebookUrl = null;
    public String promoUrl = null;
    public boolean enableAds = true;
    public boolean enableIap = true;

    // No initializer: RECORDING_DIR above already creates the instance during class init
    private static AppSetup instance;
    public String recordDir;

    public String billingPublicKey;
    public String playlistUrl;
    public String versionUrl;
    public String crittercismId;

    /**
     * Failures from reading the asset reach this catch, so construction always completes and
     * callers never see the exception.
     */
    private AppSetup() {
        try {
            load();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The lock makes concurrent first calls share one instance. Later calls return it without
     * loading again.
     */
    public static synchronized AppSetup get() {
        if (instance == null) instance = new AppSetup();
        return instance;
    }

    /**
     * Parse errors are caught inside, while asset read errors propagate to the constructor.
     */
    private void load() throws UnsupportedEncodingException, IOException {

        String xml = FileUtils.readAssetTextFile(MyApp.get(), "app_setup.xml");

        // Listeners fire only for these direct children of "app". If an element repeats, the last
        // one overwrites the fields.
        RootElement root = new RootElement("app");

        Element billing = root.getChild("billing");
        billing.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                billingPublicKey = attributes.getValue("key");
            }
        });

        Element crittercism = root.getChild("crittercism");
        crittercism.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                crittercismId = attributes.getValue("id");
            }
        });

        Element paths = root.getChild("paths");
        paths.setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attributes) {
                // getValue returns null for a missing attribute, so a "paths" element without
                // "records" leaves recordDir null.
                recordDir = attributes.getValue("records");
                vkUrl = attributes.getValue("vkUrl");
                facebookUrl = attributes.getValue("facebookUrl");
                promoUrl = attributes.getValue("promoUrl");
            }
        });

        Element files = root.getChild("files");
        files.setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attributes) {
                playlistUrl = attributes.getValue("playlist");
                versionUrl = attributes.getValue("version");
            }
        });
        Element extras = root.getChild("config");
        extras.setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attributes) {

                // Boolean.valueOf is true only for "true", ignoring case. If "config" is present
                // but lacks an attribute, the true default becomes false. If "config" is absent,
                // both flags stay true.
                enableAds = Boolean.valueOf(attributes.getValue("enableAds"));
                enableIap = Boolean.valueOf(attributes.getValue("enableIap"));
            }
        });

        // Listeners fire during this call, so fields set before a mid-document error are kept.
        try {
            Xml.parse(xml, root.getContentHandler());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
