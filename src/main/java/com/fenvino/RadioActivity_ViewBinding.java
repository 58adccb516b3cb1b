/*
 * Connects RadioActivity's transport buttons and ivFAB to the views of its layout, and releases
 * them again. The constructor looks up each required view by id in source, casts it, and assigns
 * it to the target's field. It also keeps its own reference and installs a click listener that
 * forwards to the target's handler method. unbind() reverses all of this and may be called only
 * once per binding.
 */
package com.fenvino;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.fenvino.base.R;

public class RadioActivity_ViewBinding<T extends RadioActivity> implements Unbinder {
  /**
   * Set in the constructor and cleared by unbind(). A null value means the bindings were already
   * released.
   */
  protected T target;

  /**
   * These private copies let unbind() still reach the views to detach listeners after the target's
   * fields have been nulled.
   */
  private View boundBtnPlay;

  private View boundBtnStop;

  private View boundBtnRec;

  private View boundBtnNext;

  private View boundBtnPrev;

  private View boundBtnRandom;

  @UiThread
  public RadioActivity_ViewBinding(T target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing from source. The description string names the
    // field and method for that error.
    view = Utils.findRequiredView(source, R.id.btnPlay, "field 'btnPlay' and method 'btnPlayClick'");
    target.btnPlay = Utils.castView(view, R.id.btnPlay, "field 'btnPlay'", ImageButton.class);
    boundBtnPlay = view;
    // The debouncing listener drops rapid repeat clicks, so the handler runs once per burst of
    // taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnPlayClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnStop, "field 'btnStop' and method 'btnStopClick'");
    target.btnStop = Utils.castView(view, R.id.btnStop, "field 'btnStop'", ImageButton.class);
    boundBtnStop = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnStopClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnRec, "field 'btnRecord' and method 'btnRecClick'");
    target.btnRecord = Utils.castView(view, R.id.btnRec, "field 'btnRecord'", ImageButton.class);
    boundBtnRec = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnRecClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnNext, "field 'btnNext' and method 'btnNextClick'");
    target.btnNext = Utils.castView(view, R.id.btnNext, "field 'btnNext'", ImageButton.class);
    boundBtnNext = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnNextClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnPrev, "field 'btnPrev' and method 'btnPrevClick'");
    target.btnPrev = Utils.castView(view, R.id.btnPrev, "field 'btnPrev'", ImageButton.class);
    boundBtnPrev = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnPrevClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnRandom, "field 'btnRandom' and method 'onBtnRandomClick'");
    target.btnRandom = Utils.castView(view, R.id.btnRandom, "field 'btnRandom'", ImageButton.class);
    boundBtnRandom = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnRandomClick(p0);
      }
    });
    // ivFAB gets no listener, so it needs no private copy.
    target.ivFAB = Utils.findRequiredViewAsType(source, R.id.ivFAB, "field 'ivFAB'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind() fails here instead of calling setOnClickListener on views already set to
    // null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.btnPlay = null;
    target.btnStop = null;
    target.btnRecord = null;
    target.btnNext = null;
    target.btnPrev = null;
    target.btnRandom = null;
    target.ivFAB = null;

    // Removing listeners ensures the views no longer reference the target through the forwarding
    // closures.
    boundBtnPlay.setOnClickListener(null);
    boundBtnPlay = null;
    boundBtnStop.setOnClickListener(null);
    boundBtnStop = null;
    boundBtnRec.setOnClickListener(null);
    boundBtnRec = null;
    boundBtnNext.setOnClickListener(null);
    boundBtnNext = null;
    boundBtnPrev.setOnClickListener(null);
    boundBtnPrev = null;
    boundBtnRandom.setOnClickListener(null);
    boundBtnRandom = null;

    this.target = null;
  }
}
