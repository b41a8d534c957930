/*
 * Wires the tutorial screen's pager, skip button, next label and page indicator into the
 * activity's fields, and routes taps on the skip and next containers to the activity's handlers.
 * The one-argument constructor looks every view up from the window's decor view, so it only works
 * after the activity has set its content view. The two clicked views are kept here so that unbind
 * can detach their listeners. unbind may run once: it clears target first, so a second call
 * throws.
 */
package com.norvaria.app.ui.activities;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norvaria.app.R;

import me.relex.circleindicator.CircleIndicator;

public class TutorialActivity_ViewBinding implements Unbinder {
  private TutorialActivity target;

  /**
   * Held only so that unbind can remove this view's click listener. The activity's mSkipBtn field
   * is cleared separately.
   */
  private View skipButtonView;

  private View nextButtonView;

  public TutorialActivity_ViewBinding(TutorialActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public TutorialActivity_ViewBinding(final TutorialActivity target, View source) {
    this.target = target;

    target.mPager = Utils.findRequiredViewAsType(source, R.id.vp_tutorial, "field 'mPager'", ViewPager.class);
    View view;
    // The view is fetched untyped because it serves both the field and the click handler, and then
    // cast below. A missing view fails with the description naming both.
    view = Utils.findRequiredView(source, R.id.ll_skip_button, "field 'mSkipBtn' and method 'onClickBtnSkip'");
    target.mSkipBtn = Utils.castView(view, R.id.ll_skip_button, "field 'mSkipBtn'", LinearLayout.class);
    skipButtonView = view;
    // The debouncing listener drops a tap that arrives while an earlier one is still being
    // handled, so a double tap does not run onClickBtnSkip twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBtnSkip();
      }
    });
    target.mNextTx = Utils.findRequiredViewAsType(source, R.id.tv_next, "field 'mNextTx'", TextView.class);
    target.mCircleIndicator = Utils.findRequiredViewAsType(source, R.id.ci_indicator, "field 'mCircleIndicator'", CircleIndicator.class);
    // This view is bound only for its click. The activity has no field for it, so nextButtonView
    // is the only reference unbind can use.
    view = Utils.findRequiredView(source, R.id.ll_next_button, "method 'onClickBtnNext'");
    nextButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBtnNext();
      }
    });
  }

  @Override
  public void unbind() {
    TutorialActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPager = null;
    target.mSkipBtn = null;
    target.mNextTx = null;
    target.mCircleIndicator = null;

    // Removing the listeners means a tap after unbind no longer calls into the activity whose
    // fields were just cleared.
    skipButtonView.setOnClickListener(null);
    skipButtonView = null;
    nextButtonView.setOnClickListener(null);
    nextButtonView = null;
  }
}
