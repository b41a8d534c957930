/*
 * Runs a four-page feature tutorial and gates entry into the app on terms acceptance and location
 * permission. On each resume, a user who has seen the tutorial goes straight to the permission
 * check. Otherwise, unaccepted terms bring up a privacy dialog: agreeing stores acceptance, and
 * cancelling finishes the activity. Next advances the pager. On the last page, or when skip is
 * pressed, the tutorial is marked seen and the app continues to the scan or permission screen.
 */
package com.norvaria.app.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norvaria.app.R;
import com.norvaria.app.ui.fragments.TutorialFragment;
import com.norvaria.app.ui.views.TermsDialog;
import com.norvaria.app.utils.AppUtils;
import com.norvaria.app.utils.PermissionsUtils;

import me.relex.circleindicator.CircleIndicator;

public class TutorialActivity extends BasicActivity {

	/**
	 * getItem returns the fourth fragment for every position from 3 up, so raising this without
	 * adding fragments repeats that instance.
	 */
	static final int NUMBER_PAGES = 4;

	@BindView(R.id.vp_tutorial)
	protected ViewPager      mPager;
	@BindView(R.id.ci_indicator)
	protected CircleIndicator mCircleIndicator;
	@BindView(R.id.tv_next)
	protected TextView       mNextTx;
	@BindView(R.id.ll_skip_button)
	protected LinearLayout   mSkipBtn;
	private   Fragment       mFragmentIntro1;
	private   Fragment       mFragmentIntro2;
	private   Fragment       mFragmentIntro3;
	private   Fragment       mFragmentIntro4;
	private ScreenSlidePagerAdapter mPagerAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		ButterKnife.bind(this);

		// The four pages share one drawable and differ only in their title and description
		// strings.
		mFragmentIntro1 = TutorialFragment.getNewInstance(getString(R.string.feature_title_1), getResources().getString(R.string.feature_description_1), R.drawable.ic_feature);
		mFragmentIntro2 = TutorialFragment.getNewInstance(getResources().getString(R.string.feature_title_2), getResources().getString(R.string.feature_description_2), R.drawable.ic_feature);
		mFragmentIntro3 = TutorialFragment.getNewInstance(getResources().getString(R.string.feature_title_3), getResources().getString(R.string.feature_description_3), R.drawable.ic_feature);
		mFragmentIntro4 = TutorialFragment.getNewInstance(getResources().getString(R.string.feature_title_4), getResources().getString(R.string.feature_description_4), R.drawable.ic_feature);

		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());

		mPager.setAdapter(mPagerAdapter);
		mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// On the last page (index 3), skip is hidden and next reads done; any other index
				// restores both, so paging back undoes the change.
				mSkipBtn.setVisibility(position == (NUMBER_PAGES - 1) ? View.INVISIBLE : View.VISIBLE);
				mNextTx.setText(position == (NUMBER_PAGES - 1) ? getString(R.string.done) : getString(R.string.next));
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// The indicator takes its dot count from the pager's adapter, so the adapter is set first.
		mCircleIndicator.setViewPager(mPager);
	}

	private void showPrivacyDialog() {
		// show runs before the window's content is replaced, because the dialog installs its own
		// layout when shown and would otherwise overwrite this one.
		AlertDialog alertDialog = new AlertDialog.Builder(TutorialActivity.this).create();
		alertDialog.show();
		// With cancelling disabled, back and outside taps do nothing, so the user must press
		// cancel or agree.
		alertDialog.setCancelable(false);
		Window window = alertDialog.getWindow();
		if (window != null) {
			window.setContentView(R.layout.dialog_initmate);
			window.setGravity(Gravity.CENTER);
			TextView tvContent = window.findViewById(R.id.tv_content);

			TextView tvCancel = window.findViewById(R.id.tv_cancel);
			TextView tvAgree = window.findViewById(R.id.tv_agree);
			// The link spans below depend on this text: the first 《 starts the service terms title
			// and the last 《 the privacy title.
			String content = "      请仔细阅读并充分理解服务协议和隐私政策的条款，包含但不限于：为了向您提供即时消息，内容共享和其他服务，我们需要您的设备信息，操作日志和其他个人信息。\n" + "     您可以在'设置'中查看，更改，删除个人信息并管理您的授权。\n" + "     您可以阅读《服务条款》和《隐私政策》以获取更多信息。如果您同意，请点击'同意'以开始接受我们的服务。您可以阅读服务条款和隐私政策以获取更多信息。如果您同意，请点击'同意'以开始接受我们的服务。\n";
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append(content);
			// Each span covers six characters, the brackets plus four characters of the title; if
			// the text held no 《, indexOf would return -1 and setSpan would throw.
			int start = content.indexOf("《");
			ssb.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					Intent serviceIntent = new Intent(TutorialActivity.this, ServiceTitleActivity.class);
					startActivity(serviceIntent);
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					// The default link styling adds an underline; this keeps the link colour and
					// removes the underline.
					ds.setUnderlineText(false);
				}
			}, start, start + 6, 0);
			// lastIndexOf finds the second bracketed title, so the two spans never overlap.
			int end = content.lastIndexOf("《");
			ssb.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					Intent privacyIntent = new Intent(TutorialActivity.this, PrivacyActivity.class);
					startActivity(privacyIntent);
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setUnderlineText(false);
				}
			}, end, end + 6, 0);
			// Without LinkMovementMethod, taps inside the text never reach the ClickableSpans.
			tvContent.setMovementMethod(LinkMovementMethod.getInstance());
			tvContent.setText(ssb, TextView.BufferType.SPANNABLE);

			tvCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel leaves the terms unaccepted, so the dialog appears again on the next
					// launch.
					alertDialog.cancel();
					finish();
				}
			});
			tvAgree.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Agreeing records the acceptance, so the dialog is not shown again on resume.
					AppUtils.setTermsAccepted(getApplicationContext(), true);
					alertDialog.cancel();
				}
			});
		}
	}

	/**
	 * Declining shows a toast and opens a fresh dialog, so only agreeing ends the loop.
	 */
	private void showDialog() {
		TermsDialog termsDialog = TermsDialog.newInstance(new TermsDialog.TermsDialogListener() {
			@Override
			public void onNotToUse() {
				Toast.makeText(TutorialActivity.this, R.string.terms_not_to_use_message, Toast.LENGTH_SHORT).show();
				// Each refusal adds a new dialog instance under the same tag.
				showDialog();
			}

			@Override
			public void onAgree() {
				AppUtils.setTermsAccepted(getApplicationContext(), true);
			}
		});
		FragmentManager fm = getSupportFragmentManager();
		termsDialog.show(fm, "fragment_edit_name");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Seen is tested first, so a returning user never sees the dialog; if the tutorial is
		// unseen but the terms are accepted, nothing happens and the pager stays.
		if (AppUtils.isTutorialSeen(getApplicationContext())) {
			checkPermissionsAndContinue();
		} else if (!AppUtils.isTermsAccepted(getApplicationContext())) {
			showPrivacyDialog();
		}
	}

	@OnClick(R.id.tv_next)
	protected void onClickBtnNext() {
		// Index 3 is the last page, so next there behaves like skip; any other index
		// smooth-scrolls one page forward.
		if (mPager.getCurrentItem() == (NUMBER_PAGES - 1)) {
			AppUtils.setTutorialSeen(this, true);
			checkPermissionsAndContinue();
		} else {
			mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
		}
	}

	@OnClick(R.id.ll_skip_button)
	protected void onClickBtnSkip() {
		// Marking the tutorial seen lets the next resume bypass it.
		AppUtils.setTutorialSeen(this, true);
		checkPermissionsAndContinue();
	}

	private void checkPermissionsAndContinue() {
		// Only fine location is checked; it decides between the scan screen and the permission
		// screen.
		if (PermissionsUtils.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
			launchActivityClosingThisOne(ScanActivity.class);
		} else {
			launchActivityClosingThisOne(PermissionActivity.class);
		}
	}

	/**
	 * Serves the four fragments built in onCreate by position; count comes from NUMBER_PAGES.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Positions 0 to 2 map to their own fragment; 3 and anything above return the fourth.
			if (position == 0) {
				return mFragmentIntro1;
			} else if (position == 1) {
				return mFragmentIntro2;
			} else if (position == 2) {
				return mFragmentIntro3;
			} else {
				return mFragmentIntro4;
			}
		}

		@Override
		public int getCount() {
			return NUMBER_PAGES;
		}
	}
}
