/*
 * Shows a terms dialog that can't be cancelled and whose text links can be followed, then reports
 * the user's choice to a listener given at creation. onCreateDialog builds and keeps the
 * AlertDialog. onStart reads its two buttons after super.onStart() has shown it.
 */
package com.norvaria.app.ui.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.norvaria.app.R;

public class TermsDialog extends DialogFragment {

	public interface TermsDialogListener {
		void onAgree();
		void onNotToUse();
	}

	/**
	 * This is set only through newInstance and is not kept in the arguments, so it is null after
	 * the fragment is recreated; the click handlers check for that.
	 */
	private TermsDialogListener mListener;
	private AlertDialog mDialog;
	private Button mPositiveButton;
	private Button mNegativeButton;


	public static TermsDialog newInstance(TermsDialogListener listener) {

		TermsDialog fragment = new TermsDialog();
		fragment.setListener(listener);

		return fragment;
	}

	@Override
	public void onStart() {
		super.onStart();

		mPositiveButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);

		mNegativeButton = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_terms, null);

		TextView dialogText = view.findViewById(R.id.dialog_text);
		// Without LinkMovementMethod, links in the text would show but not respond to taps.
		dialogText.setMovementMethod(LinkMovementMethod.getInstance());

		builder.setView(view);

		builder.setNegativeButton(R.string.terms_button_abort, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mListener != null) {
					mListener.onNotToUse();
				}
			}
		});

		builder.setPositiveButton(R.string.terms_button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				if (mListener != null) {
					mListener.onAgree();
				}
			}
		});

		// The back key and outside touches can't dismiss the dialog, so the user must press one of
		// the two buttons.
		setCancelable(false);

		mDialog = builder.create();

		return mDialog;
	}

	private void setListener(TermsDialogListener listener) {
		mListener = listener;
	}
}
