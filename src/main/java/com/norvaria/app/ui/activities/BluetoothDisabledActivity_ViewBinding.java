/*
 * Binds BluetoothDisabledActivity to its layout. The two-argument constructor stores three
 * required views in the activity's fields and puts a debounced click listener on the button that
 * calls onTurnOnBtnClicked. unbind clears those fields and the listener and can succeed only once.
 */
package com.norvaria.app.ui.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norvaria.app.R;

public class BluetoothDisabledActivity_ViewBinding implements Unbinder {
  private BluetoothDisabledActivity target;

  private View turnBtButtonView;

  public BluetoothDisabledActivity_ViewBinding(BluetoothDisabledActivity target) {
    // Using the decor view as the root means the activity's layout must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public BluetoothDisabledActivity_ViewBinding(final BluetoothDisabledActivity target, View source) {
    this.target = target;

    View view;
    target.mMainImage = Utils.findRequiredViewAsType(source, R.id.bt_disabled_main_image, "field 'mMainImage'", ImageView.class);
    target.mMainTitle = Utils.findRequiredViewAsType(source, R.id.bt_disabled_title, "field 'mMainTitle'", TextView.class);
    target.mBtnTxt = Utils.findRequiredViewAsType(source, R.id.bt_disabled_turn_bt_text, "field 'mBtnTxt'", TextView.class);
    // A required lookup throws if the id is missing, and the string names the member that needed
    // it.
    view = Utils.findRequiredView(source, R.id.bt_disabled_turn_bt_button, "method 'onTurnOnBtnClicked'");
    turnBtButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onTurnOnBtnClicked();
      }
    });
  }

  @Override
  public void unbind() {
    BluetoothDisabledActivity target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMainImage = null;
    target.mMainTitle = null;
    target.mBtnTxt = null;

    // Removing the listener drops the anonymous class's captured reference to the activity.
    turnBtButtonView.setOnClickListener(null);
    turnBtButtonView = null;
  }
}
