/*
 * Settings panel that reads and writes the "AnimeRadio" preferences: reconnect attempts, music
 * volume through AudioManager, pause on unplug, autostart, player choice, a ten-band equalizer and
 * a proxy. The constructor inflates settings_view, lets ButterKnife bind the proxy fields and then
 * calls bindUI, which gives each control its stored value and a listener. Equalizer bands are
 * saved as eq_param_N and forwarded to the EQUpdateListener while eq_enabled is on. Where a
 * listener is attached before the stored value is applied, loading runs that listener, which
 * writes the value back and may notify the EQUpdateListener.
 */
package com.fenvino.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import com.fenvino.R;
import com.fenvino.adapters.EQUpdateListener;

public class SettingsView extends RelativeLayout {

    /**
     * Total span of equalizer gain; a band runs from -eqGainRange/2 to +eqGainRange/2, that is -15
     * to +15, over seekbar progress 0 to 100.
     */
    private final float eqGainRange = 30;

    SharedPreferences prefs;
    AudioManager audioManager;
    /**
     * Receives onEQEnabled and onChangeEQ, and can be called during construction when loading
     * stored equalizer state fires the listeners.
     */
    EQUpdateListener eqUpdateListener;

    @BindView(R.id.etProxyServer)
    EditText etProxyServer;
    @BindView(R.id.cbUseProxy)
    CheckBox cbUseProxy;

    /**
     * updateListener is stored before bindUI runs, so equalizer callbacks fired while loading
     * already find it set.
     */
    public SettingsView(final Context context, final EQUpdateListener updateListener) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.settings_view, this);

        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // Must run before bindUI, which uses cbUseProxy and etProxyServer; binding also attaches
        // the cbUseProxy listener that calls onUseProxyChecked.
        ButterKnife.bind(this, this);
        eqUpdateListener = updateListener;

        // Every preference read and write in this view goes to this file, so prefs must be set
        // before bindUI.
        prefs = context.getSharedPreferences("AnimeRadio", Context.MODE_PRIVATE);

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        bindUI();
    }

    /**
     * The listeners go on the ten band seekbars before loadEQ runs, so each stored value that
     * moves a seekbar passes through eqChangeListener. There it is rounded to the progress grid
     * and saved back, and it is sent on if eq_enabled is set. Example: a stored 0.1 gives progress
     * round(50.33) = 50, which is saved back as 0.
     */
    private void bindEQ() {
        ((SeekBar) findViewById(R.id.sb32)).setOnSeekBarChangeListener(eqChangeListener);
        ((SeekBar) findViewById(R.id.sb64)).setOnSeekBarChangeListener(eqChangeListener);
        ((SeekBar) findViewById(R.id.sb125)).setOnSeekBarChangeListener(eqChangeListener);
        ((SeekBar) findViewById(R.id.sb250)).setOnSeekBarChangeListener(eqChangeListener);
        ((SeekBar) findViewById(R.id.sb500)).setOnSeekBarChangeListener(eqChangeListener);
        ((SeekBar) findViewById(R.id.sb1000)).setOnSeekBarChangeListener(eqChangeListener);
        ((SeekBar) findViewById(R.id.sb2000)).setOnSeekBarChangeListener(eqChangeListener);
        ((SeekBar) findViewById(R.id.sb4000)).setOnSeekBarChangeListener(eqChangeListener);
        ((SeekBar) findViewById(R.id.sb8000)).setOnSeekBarChangeListener(eqChangeListener);
        ((SeekBar) findViewById(R.id.sb16000)).setOnSeekBarChangeListener(eqChangeListener);

        loadEQ();

        findViewById(R.id.btnReset).setOnClickListener(btnResetClickListener);

        ((CheckBox) findViewById(R.id.cbEqualizer)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // This listener is attached before the stored eq_enabled is applied below, so
                // loading calls it whenever the stored state differs from the layout's. That
                // writes the value back and calls onEQEnabled.
                prefs.edit().putBoolean("eq_enabled", isChecked).commit();
                eqUpdateListener.onEQEnabled(isChecked);
            }
        });

        // check
        ((CheckBox) findViewById(R.id.cbEqualizer)).setChecked(prefs.getBoolean("eq_enabled", true));
    }

    /**
     * Controls whose listener comes first (reconnect seekbar, player radios, equalizer) run that
     * listener while loading. Controls whose listener comes after (volume, unplug and autostart
     * boxes, proxy text) load without triggering anything.
     */
    private void bindUI() {

        ((SeekBar) findViewById(R.id.sbReconnectAttemps)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                // Saved only when the user lets go, so the setProgress below that loads the stored
                // value (default 5) updates the label without writing.
                prefs.edit().putInt("reconnect_attemps", seekBar.getProgress()).commit();
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {}

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                ((TextView) findViewById(R.id.tvReconnectAttamps)).setText(getContext().getString(R.string.reconnect_attemps)
                        + " " + progress);

            }
        });

        // update seekbar
        ((SeekBar) findViewById(R.id.sbReconnectAttemps)).setProgress(prefs.getInt("reconnect_attemps", 5));

        // volume
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        SeekBar sbVolume = (SeekBar) findViewById(R.id.sbVolume);
        // The max is set before the progress because a SeekBar clamps progress to its current max;
        // in the reverse order, a volume above the layout's max would be cut.
        sbVolume.setMax(maxVolume);
        sbVolume.setProgress(currentVolume);
        sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {}

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {}

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Attached after the initial setProgress, so opening the panel does not change the
                // volume. Any later progress change calls this, including one from updateVolume.
                // Flags 0 means no system volume UI is shown.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        });

        // pause if headphones unplugged
        CheckBox cb = (CheckBox) findViewById(R.id.cbStopPlaybackUnplugged);
        // The stored state is applied before the listener, so loading does not write back; the
        // default is true.
        cb.setChecked(prefs.getBoolean("stopIfUnplugged", true));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                prefs.edit().putBoolean("stopIfUnplugged", isChecked).commit();
            }
        });

        // autostart
        cb = (CheckBox) findViewById(R.id.cbAutostartLastRadio);
        // Same order as above; autostart defaults to false.
        cb.setChecked(prefs.getBoolean("autostart", false));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                prefs.edit().putBoolean("autostart", isChecked).commit();
            }
        });

        ((RadioButton) findViewById(R.id.rbBASS)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

                // A button being unchecked also calls this with false, which is ignored. Both
                // radio listeners are attached before the stored choice is applied below, so
                // loading sets the llEqualizer visibility. It also rewrites use_default_player
                // whenever that changes a button's state.
                if (isChecked) {
                    showEQ();
                    prefs.edit().putBoolean("use_default_player", false).commit();
                }
            }
        });

        ((RadioButton) findViewById(R.id.rbDefaultPlayer)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

                // The default player hides the equalizer, while BASS shows it.
                if (isChecked) {
                    hideEQ();
                    prefs.edit().putBoolean("use_default_player", true).commit();
                }
            }
        });

        // turn on
        if (prefs.getBoolean("use_default_player", false))
            ((RadioButton) findViewById(R.id.rbDefaultPlayer)).setChecked(true);
        else
            ((RadioButton) findViewById(R.id.rbBASS)).setChecked(true);

        // bind EQ
        bindEQ();

        // bind proxy settings
        cbUseProxy.setChecked(prefs.getBoolean("use_proxy", false));
        // setText comes before the TextWatcher is added, so loading does not save the text back; a
        // missing key gives an empty field.
        etProxyServer.setText(prefs.getString("proxy_server", ""));

        etProxyServer.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

            @Override
            public void afterTextChanged(final Editable s) {

                // Each edit, even a single typed character, commits the whole current text.
                prefs.edit().putString("proxy_server", s.toString()).commit();
            }
        });
    }

    /**
     * Progress 50 maps to 0.5 * 30 - 15 = 0, so each band's listener saves 0 and, while eq_enabled
     * is on, sends 0. A band already at 50 fires nothing.
     */
    private void resetEQ() {
        ((SeekBar) findViewById(R.id.sb32)).setProgress(50);
        ((SeekBar) findViewById(R.id.sb64)).setProgress(50);
        ((SeekBar) findViewById(R.id.sb125)).setProgress(50);
        ((SeekBar) findViewById(R.id.sb250)).setProgress(50);
        ((SeekBar) findViewById(R.id.sb500)).setProgress(50);
        ((SeekBar) findViewById(R.id.sb1000)).setProgress(50);
        ((SeekBar) findViewById(R.id.sb2000)).setProgress(50);
        ((SeekBar) findViewById(R.id.sb4000)).setProgress(50);
        ((SeekBar) findViewById(R.id.sb8000)).setProgress(50);
        ((SeekBar) findViewById(R.id.sb16000)).setProgress(50);
    }

    /**
     * GONE also frees the space the equalizer block took in the layout.
     */
    protected void hideEQ() {
        findViewById(R.id.llEqualizer).setVisibility(View.GONE);
    }

    /**
     * Field initializers run after super() and before the rest of the constructor, so this and
     * eqChangeListener exist when the constructor's bindUI attaches them.
     */
    OnClickListener btnResetClickListener = new OnClickListener() {

        @Override
        public void onClick(final View v) {
            resetEQ();
        }
    };

    // maps seekbar progress 0..100 to a gain of -15..+15 for the band stored in the seekbar tag
    SeekBar.OnSeekBarChangeListener eqChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {}

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {}

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {

            // Each band seekbar's tag must be a String holding an integer, or the cast or parseInt
            // throws. That integer names the key eq_param_N and the band passed to onChangeEQ.
            int param = Integer.parseInt((String) seekBar.getTag());
            // Example: progress 75 gives 0.75 * 30 - 15 = 7.5, and progress 0 gives -15.
            float value = (progress / 100f) * eqGainRange - (eqGainRange / 2);

            // Saved even while the equalizer is disabled, so later loadEQ calls find it; only the
            // live update below is skipped.
            prefs.edit().putFloat("eq_param_" + param, value).commit();

            if (prefs.getBoolean("eq_enabled", true))
                eqUpdateListener.onChangeEQ(param, value);
        }
    };

    /**
     * Inverse of eqChangeListener: gain g becomes (g + 15) / 30 * 100, rounded. For example 0
     * gives 50, 15 gives 100 and -15 gives 0. Bands with nothing saved start at 0 gain.
     */
    public void loadEQ() {

        ((SeekBar) findViewById(R.id.sb32)).setProgress(Math.round(((prefs.getFloat("eq_param_0", 0) + (eqGainRange / 2)) / eqGainRange) * 100));
        ((SeekBar) findViewById(R.id.sb64)).setProgress(Math.round(((prefs.getFloat("eq_param_1", 0) + (eqGainRange / 2)) / eqGainRange) * 100));
        ((SeekBar) findViewById(R.id.sb125)).setProgress(Math.round(((prefs.getFloat("eq_param_2", 0) + (eqGainRange / 2)) / eqGainRange) * 100));
        ((SeekBar) findViewById(R.id.sb250)).setProgress(Math.round(((prefs.getFloat("eq_param_3", 0) + (eqGainRange / 2)) / eqGainRange) * 100));
        ((SeekBar) findViewById(R.id.sb500)).setProgress(Math.round(((prefs.getFloat("eq_param_4", 0) + (eqGainRange / 2)) / eqGainRange) * 100));
        ((SeekBar) findViewById(R.id.sb1000)).setProgress(Math.round(((prefs.getFloat("eq_param_5", 0) + (eqGainRange / 2)) / eqGainRange) * 100));
        ((SeekBar) findViewById(R.id.sb2000)).setProgress(Math.round(((prefs.getFloat("eq_param_6", 0) + (eqGainRange / 2)) / eqGainRange) * 100));
        ((SeekBar) findViewById(R.id.sb4000)).setProgress(Math.round(((prefs.getFloat("eq_param_7", 0) + (eqGainRange / 2)) / eqGainRange) * 100));
        ((SeekBar) findViewById(R.id.sb8000)).setProgress(Math.round(((prefs.getFloat("eq_param_8", 0) + (eqGainRange / 2)) / eqGainRange) * 100));
        ((SeekBar) findViewById(R.id.sb16000)).setProgress(Math.round(((prefs.getFloat("eq_param_9", 0) + (eqGainRange / 2)) / eqGainRange) * 100));
    }

    /**
     * Counterpart of hideEQ, used when BASS is chosen.
     */
    protected void showEQ() {
        findViewById(R.id.llEqualizer).setVisibility(View.VISIBLE);
    }

    /**
     * Re-reads the music stream's max and current volume. Since the volume listener is attached, a
     * progress change here calls setStreamVolume with the value just read.
     */
    public void updateVolume() {
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        SeekBar sbVolume = (SeekBar) findViewById(R.id.sbVolume);
        sbVolume.setMax(maxVolume);
        sbVolume.setProgress(currentVolume);
    }

    /**
     * Called through the listener that SettingsView_ViewBinding puts on cbUseProxy. This includes
     * the time bindUI applies the stored use_proxy and that changes the box.
     */
    @OnCheckedChanged(R.id.cbUseProxy)
    public void onUseProxyChecked(final CheckBox checkBox, final boolean isChecked) {
        prefs.edit().putBoolean("use_proxy", isChecked).commit();
    }
}
