/*
 * Wraps a success flag, an integer event key and an optional payload in an EventBusData and posts
 * it on the default greenrobot EventBus, so any subscriber registered for EventBusData receives
 * it.
 */
package com.norvaria.app.utils;

import android.os.Bundle;

import com.norvaria.app.eventbus.EventBusData;

import org.greenrobot.eventbus.EventBus;

public class EventBusUtils
{
    public static void postResponse(boolean success, int eventBusKeys, byte[] data)
    {
        EventBusData<Void> eventBusData =
                new EventBusData<>(success, eventBusKeys, data);
        EventBus.getDefault().post(eventBusData);
    }

    /**
     * Posts with no payload, for events where the key and the success flag carry all the meaning.
     */
    public static void postResponse(boolean success, int eventBusKeys)
    {
        EventBusData<Void> eventBusData =
                new EventBusData<>(success, eventBusKeys);
        EventBus.getDefault().post(eventBusData);
    }

    public static void postResponse(boolean success, int eventBusKeys, Bundle bundle)
    {
        EventBusData<Void> eventBusData =
                new EventBusData<>(success, eventBusKeys, bundle);
        EventBus.getDefault().post(eventBusData);
    }

}
