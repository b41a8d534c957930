package com.norvaria.app.ui.fragments;

import com.norvaria.app.eventbus.EventBusData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Receives event bus posts in onEvent while the fragment is shown.
 */
public abstract class EventBusAwareFragment extends BasicFragment {

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onEvent(final EventBusData event) {
    }
}
