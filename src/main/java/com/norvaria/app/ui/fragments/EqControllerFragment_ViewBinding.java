/*
 * Connects the views of the equalizer layout to the fragment's fields and routes taps on the
 * enable container to onClickBtnEqEnabling. The constructor looks up every view by id in the
 * inflated root and fails at once if a required view is missing or has the wrong type. unbind
 * undoes all of it: it clears every field, detaches the click listener and can run only once.
 */
package com.norvaria.app.ui.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jaygoo.widget.RangeSeekBar;
import com.norvaria.app.R;

public class EqControllerFragment_ViewBinding implements Unbinder {
  /**
   * Non-null only between construction and unbind; unbind uses it to detect a second call.
   */
  private EqControllerFragment target;

  /**
   * Kept so unbind can detach the click listener from the same view.
   */
  private View viewEqEnableContainer;

  public EqControllerFragment_ViewBinding(final EqControllerFragment target, View source) {
    this.target = target;

    View view;
    target.mEqChart = Utils.findRequiredViewAsType(source, R.id.equalizer_img, "field 'mEqChart'", ImageView.class);
    // A single lookup of eq_enable_container serves both the field and the click handler.
    view = Utils.findRequiredView(source, R.id.eq_enable_container, "field 'mEqEnableButton' and method 'onClickBtnEqEnabling'");
    target.mEqEnableButton = Utils.castView(view, R.id.eq_enable_container, "field 'mEqEnableButton'", RelativeLayout.class);
    viewEqEnableContainer = view;
    // DebouncingOnClickListener suppresses rapid repeated taps, so one burst of taps triggers a
    // single toggle.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBtnEqEnabling();
      }
    });
    target.mEqEnableText = Utils.findRequiredViewAsType(source, R.id.eq_enable_text, "field 'mEqEnableText'", TextView.class);
    target.mBand1SeekBar = Utils.findRequiredViewAsType(source, R.id.band1, "field 'mBand1SeekBar'", RangeSeekBar.class);
    target.mBand1GainValue = Utils.findRequiredViewAsType(source, R.id.band1_value, "field 'mBand1GainValue'", TextView.class);
    target.mBand2SeekBar = Utils.findRequiredViewAsType(source, R.id.band2, "field 'mBand2SeekBar'", RangeSeekBar.class);
    target.mBand2GainValue = Utils.findRequiredViewAsType(source, R.id.band2_value, "field 'mBand2GainValue'", TextView.class);
    target.mBand3SeekBar = Utils.findRequiredViewAsType(source, R.id.band3, "field 'mBand3SeekBar'", RangeSeekBar.class);
    target.mBand3GainValue = Utils.findRequiredViewAsType(source, R.id.band3_value, "field 'mBand3GainValue'", TextView.class);
    target.mBand4SeekBar = Utils.findRequiredViewAsType(source, R.id.band4, "field 'mBand4SeekBar'", RangeSeekBar.class);
    target.mBand4GainValue = Utils.findRequiredViewAsType(source, R.id.band4_value, "field 'mBand4GainValue'", TextView.class);
    target.mBand5SeekBar = Utils.findRequiredViewAsType(source, R.id.band5, "field 'mBand5SeekBar'", RangeSeekBar.class);
    target.mBand5GainValue = Utils.findRequiredViewAsType(source, R.id.band5_value, "field 'mBand5GainValue'", TextView.class);
  }

  @Override
  public void unbind() {
    EqControllerFragment target = this.target;
    // A second unbind throws instead of running on fields that are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEqChart = null;
    target.mEqEnableButton = null;
    target.mEqEnableText = null;
    target.mBand1SeekBar = null;
    target.mBand1GainValue = null;
    target.mBand2SeekBar = null;
    target.mBand2GainValue = null;
    target.mBand3SeekBar = null;
    target.mBand3GainValue = null;
    target.mBand4SeekBar = null;
    target.mBand4GainValue = null;
    target.mBand5SeekBar = null;
    target.mBand5GainValue = null;

    // Detaching the listener drops its captured reference to the fragment, so the view no longer
    // keeps it reachable.
    viewEqEnableContainer.setOnClickListener(null);
    viewEqEnableContainer = null;
  }
}
