/*
 * Builds one tutorial page from its arguments. getNewInstance packs the title, description and
 * image resource into a Bundle, and onCreateView reads them back into the inflated views. Because
 * the content lives in the arguments and not in fields, a page the system recreates shows the same
 * content.
 */
package com.norvaria.app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvaria.app.R;
import com.norvaria.app.utils.BundleConstants;

/**
 * One tutorial page: a title, a description and an image.
 */
public class TutorialFragment extends Fragment {

    /**
     * Use this factory and not the bare constructor: onCreateView calls requireArguments, which
     * throws IllegalStateException when no arguments were set.
     */
    public static TutorialFragment getNewInstance(String title, String description, int resourceId) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BundleConstants.TITLE, title);
        bundle.putString(BundleConstants.DESCRIPTION, description);
        bundle.putInt(BundleConstants.RESOURCE_ID, resourceId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);
        // A missing title or description key gives null text.
        Bundle arguments = requireArguments();
        ((TextView) view.findViewById(R.id.tutorial_title)).setText(arguments.getString(BundleConstants.TITLE));
        ((TextView) view.findViewById(R.id.tutorial_description)).setText(arguments.getString(BundleConstants.DESCRIPTION));
        ((ImageView) view.findViewById(R.id.tutorial_image)).setImageResource(arguments.getInt(BundleConstants.RESOURCE_ID));
        return view;
    }
}
