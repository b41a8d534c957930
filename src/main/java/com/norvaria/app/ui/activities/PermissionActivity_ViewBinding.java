/*
 * Attaches a debounced click listener to the permission request button, which forwards taps to
 * onClickBtnRequestPermission. unbind removes the listener again, and a second call throws.
 */
package com.norvaria.app.ui.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norvaria.app.R;

public class PermissionActivity_ViewBinding implements Unbinder {
  private PermissionActivity target;

  private View viewRequestButton;

  /**
   * Uses the decor view as search root, so the content view must be set first.
   */
  public PermissionActivity_ViewBinding(PermissionActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public PermissionActivity_ViewBinding(final PermissionActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.rl_request_button, "method 'onClickBtnRequestPermission'");
    viewRequestButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBtnRequestPermission();
      }
    });
  }

  @Override
  public void unbind() {
    PermissionActivity target = this.target;
    // A null target means unbind already ran; repeating it throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    viewRequestButton.setOnClickListener(null);
    viewRequestButton = null;
  }
}
