/*
 * Connects a MainActivity to its views by looking each one up by id under a source view. The
 * source defaults to the window's decor view. Eight text, image and pager fields are assigned on
 * the activity, and debounced click listeners are attached to three containers, forwarding taps to
 * the activity's handler methods. The containers are kept in fields so unbind can detach their
 * listeners later. unbind clears the activity fields and may only run once.
 */
package com.norvaria.app.ui.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norvaria.app.R;
import com.norvaria.app.ui.views.NonSwipeableViewPager;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * Kept only so unbind can remove the click listener set on this container.
   */
  private View viewDeviceNameContainer;

  private View viewVuContainer;

  private View viewEqContainer;

  /**
   * Searches the decor view, so the activity's content view must already be set when this runs, or
   * the required lookups fail.
   */
  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails when the id is absent or the view has another type; the quoted
    // text names the field in that failure message.
    target.mDeviceNameTv = Utils.findRequiredViewAsType(source, R.id.device_name, "field 'mDeviceNameTv'", TextView.class);
    target.mBatteryLevelTv = Utils.findRequiredViewAsType(source, R.id.battery_level, "field 'mBatteryLevelTv'", TextView.class);
    target.mDeviceFwTv = Utils.findRequiredViewAsType(source, R.id.fw_version, "field 'mDeviceFwTv'", TextView.class);
    target.mEqTv = Utils.findRequiredViewAsType(source, R.id.eq_text, "field 'mEqTv'", TextView.class);
    target.mVuTv = Utils.findRequiredViewAsType(source, R.id.vu_text, "field 'mVuTv'", TextView.class);
    target.mEqImg = Utils.findRequiredViewAsType(source, R.id.eq_img, "field 'mEqImg'", ImageView.class);
    target.mVuImg = Utils.findRequiredViewAsType(source, R.id.vu_img, "field 'mVuImg'", ImageView.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mViewPager'", NonSwipeableViewPager.class);
    view = Utils.findRequiredView(source, R.id.device_name_container, "method 'onClickChangeName'");
    viewDeviceNameContainer = view;
    // The debouncing listener ignores a tap that arrives before it has re-enabled itself, so a
    // quick double tap calls onClickChangeName once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickChangeName();
      }
    });
    view = Utils.findRequiredView(source, R.id.vu_container, "method 'onVuBtnClicked'");
    viewVuContainer = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVuBtnClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.eq_container, "method 'onEqBtnClicked'");
    viewEqContainer = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEqBtnClicked();
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // target is the only marker of a live binding, so a second unbind throws instead of clearing
    // nulls again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDeviceNameTv = null;
    target.mBatteryLevelTv = null;
    target.mDeviceFwTv = null;
    target.mEqTv = null;
    target.mVuTv = null;
    target.mEqImg = null;
    target.mVuImg = null;
    target.mViewPager = null;

    // Each listener holds the activity, so it is detached before the view reference is dropped to
    // stop the view keeping the activity reachable.
    viewDeviceNameContainer.setOnClickListener(null);
    viewDeviceNameContainer = null;
    viewVuContainer.setOnClickListener(null);
    viewVuContainer = null;
    viewEqContainer.setOnClickListener(null);
    viewEqContainer = null;
  }
}
