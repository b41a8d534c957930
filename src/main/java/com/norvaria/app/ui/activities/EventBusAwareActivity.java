/*
 * Registers the screen on the default EventBus from onStart to onStop; subclasses override onEvent
 * to handle EventBusData.
 */
package com.norvaria.app.ui.activities;

import com.norvaria.app.eventbus.EventBusData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Receives event bus posts in onEvent while the screen is shown.
 */
public class EventBusAwareActivity extends BasicActivity {

    @Override
    protected void onStart() {
        super.onStart();
        // EventBus.register throws when a class has no @Subscribe method, so the empty onEvent
        // below must stay.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Empty by default.
     */
    @Subscribe
    public void onEvent(final EventBusData event) {
    }
}
