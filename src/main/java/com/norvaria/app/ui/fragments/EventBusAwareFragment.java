package com.norvaria.app.ui.fragments;

import android.os.Bundle;
import android.view.View;

import com.norvaria.app.eventbus.EventBusData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Receives event bus posts in onEvent while the fragment has its view. Registered before a
 * subclass's onViewCreated goes on, so the answers to what that starts are not missed.
 */
public abstract class EventBusAwareFragment extends BasicFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Subscribe
    public void onEvent(final EventBusData event) {
    }
}
