/*
 * Looks up UpdateInfoActivity's version text and feature list, and sends taps on the update-now
 * container to onClickBtnUpdateNow. A view that is missing from the layout makes construction fail
 * with the given field or method description. unbind reverses the binding once and throws if it is
 * called again.
 */
package com.norvaria.app.ui.activities;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norvaria.app.R;

public class UpdateInfoActivity_ViewBinding implements Unbinder {
  private UpdateInfoActivity target;

  /**
   * This is the only reference to the clicked container. It is kept so that unbind can detach the
   * listener.
   */
  private View updateNowContainerView;

  public UpdateInfoActivity_ViewBinding(UpdateInfoActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public UpdateInfoActivity_ViewBinding(final UpdateInfoActivity target, View source) {
    this.target = target;

    target.mVersionsTv = Utils.findRequiredViewAsType(source, R.id.version_to_version, "field 'mVersionsTv'", TextView.class);
    target.mFeaturesRecyclerView = Utils.findRequiredViewAsType(source, R.id.features_list, "field 'mFeaturesRecyclerView'", RecyclerView.class);
    View view;
    // No field is set from this lookup. The view exists here only to carry the click handler.
    view = Utils.findRequiredView(source, R.id.update_now_container, "method 'onClickBtnUpdateNow'");
    updateNowContainerView = view;
    // The debouncing stops a quick double tap from saving the preferences, logging the event and
    // launching the next screen twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBtnUpdateNow();
      }
    });
  }

  @Override
  public void unbind() {
    UpdateInfoActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mVersionsTv = null;
    target.mFeaturesRecyclerView = null;

    // Detaching the listener keeps a late tap from calling into an activity whose bindings are
    // gone.
    updateNowContainerView.setOnClickListener(null);
    updateNowContainerView = null;
  }
}
