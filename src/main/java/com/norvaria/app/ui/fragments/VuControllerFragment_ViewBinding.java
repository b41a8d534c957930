/*
 * Fills the fragment's two seek-bar fields from the inflated view by id. Each view must exist and
 * have the expected type. Unbind clears the fields again.
 */
package com.norvaria.app.ui.fragments;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jaygoo.widget.RangeSeekBar;
import com.norvaria.app.R;
import com.norvaria.app.utils.ColorSeekBar;

public class VuControllerFragment_ViewBinding implements Unbinder {

	private VuControllerFragment target;

	public VuControllerFragment_ViewBinding(VuControllerFragment target, View source) {
		this.target = target;

		target.mBrightnessLevelSeekBar = Utils.findRequiredViewAsType(source, R.id.brightness_seek_bar, "field 'mBrightnessLevelSeekBar'", RangeSeekBar.class);

		target.mBrightnessColorSeekBar = Utils.findRequiredViewAsType(source, R.id.color_seek_bar, "field 'mBrightnessColorSeekBar'", ColorSeekBar.class);
	}

	@Override
	public void unbind() {
		VuControllerFragment target = this.target;

		// Unbinding works only once; a second call finds the target already cleared and throws.
		if (null == target) {
			throw new IllegalStateException("Bindings already cleared.");
		}

		this.target = null;

		target.mBrightnessLevelSeekBar = null;

		target.mBrightnessColorSeekBar = null;
	}
}
