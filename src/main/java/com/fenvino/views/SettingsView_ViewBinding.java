/*
 * Connects SettingsView's etProxyServer and cbUseProxy fields to views found by id under source.
 * It routes cbUseProxy check changes to target.onUseProxyChecked. The constructor looks up and
 * casts both views, failing with a message naming the field if one is missing or of the wrong
 * type. unbind reverses this: it nulls the fields, removes the listener and clears target, so a
 * second call throws.
 */
package com.fenvino.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenvino.base.R;

public class SettingsView_ViewBinding<T extends SettingsView> implements Unbinder {
  protected T target;

  private View cbUseProxyView;

  @UiThread
  public SettingsView_ViewBinding(T target, View source) {
    this.target = target;

    target.etProxyServer = Utils.findRequiredViewAsType(source, R.id.etProxyServer, "field 'etProxyServer'", EditText.class);
    View view;
    // The description string goes into the error thrown when the id is missing, naming both the
    // field and the method that depend on it.
    view = Utils.findRequiredView(source, R.id.cbUseProxy, "field 'cbUseProxy' and method 'onUseProxyChecked'");
    target.cbUseProxy = Utils.castView(view, R.id.cbUseProxy, "field 'cbUseProxy'", CheckBox.class);
    // Kept separately so unbind can still remove the listener after the target's field has been
    // nulled.
    cbUseProxyView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(
        CompoundButton button,
        boolean checked
      ) {
        // The CompoundButton passed to the callback is cast to CheckBox to match
        // onUseProxyChecked's parameter.
        target.onUseProxyChecked(Utils.<CheckBox>castParam(button, "onCheckedChanged", 0, "onUseProxyChecked", 0), checked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target marks bindings already cleared, so calling unbind twice throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.etProxyServer = null;
    target.cbUseProxy = null;
    ((CompoundButton) cbUseProxyView).setOnCheckedChangeListener(null);
    cbUseProxyView = null;

    this.target = null;
  }
}
