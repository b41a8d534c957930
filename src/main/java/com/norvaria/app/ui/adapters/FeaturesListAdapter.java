/*
 * Shows a fixed array of feature descriptions as numbered rows. The array's length is the item
 * count, and each row's text is built from a format resource with a 1-based number and the feature
 * string.
 */
package com.norvaria.app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvaria.app.R;

import java.util.Locale;

/**
 * Presents an adapter to display each feature within a {@link RecyclerView}
 */
public class FeaturesListAdapter extends RecyclerView.Adapter<FeaturesListAdapter.FeatureViewHolder> {

  /**
   * The array is stored as passed. Later edits by the caller appear on rebind, but the adapter is
   * never notified of them.
   */
  String[] mFeatures;

  Context mContext;


  public class FeatureViewHolder extends RecyclerView.ViewHolder {

    public final TextView mFeatureDesc;

    public FeatureViewHolder(View v) {
      super(v);

      mFeatureDesc = v.findViewById(R.id.featureDesc);
    }
  }

  public FeaturesListAdapter(Context context, String[] features) {

    mFeatures = features;
    mContext = context;
  }

  @Override
  public FeatureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_features_item, parent, false);
    return new FeatureViewHolder(view);
  }

  @Override
  public void onBindViewHolder(FeatureViewHolder holder, int position) {
    // position plus 1 gives 1-based numbering, so the third feature shows as 3. Locale.ENGLISH
    // keeps the number's digits the same on every device locale.
    holder.mFeatureDesc.setText(String.format(Locale.ENGLISH, mContext.getString(R.string.feature_item_description), position + 1, mFeatures[position]));
  }


  @Override
  public int getItemCount() {
    return mFeatures.length;
  }
}
