/*
 * Gives fragments a one-shot delayed callback: runTimeout posts onTimeoutCompleted to a handler
 * created in onCreate, so it must not be called before onCreate. stopTimeout, and onDestroy
 * through it, clear everything pending on that handler.
 */
package com.norvaria.app.ui.fragments;

import android.os.Bundle;
import android.os.Handler;

public abstract class TimerBaseFragment extends BasicFragment {

    Handler mHandler;
    /**
     * A method reference bound to this fragment; every runTimeout posts this same Runnable, so two
     * calls queue two runs.
     */
    Runnable mRunnable = this::onTimeoutCompleted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mHandler = new Handler();
    }

    protected void runTimeout(final long durationMilliseconds) {
        mHandler.postDelayed(mRunnable, durationMilliseconds);
    }

    protected void stopTimeout() {
        // A null token removes every pending callback and message on this handler, not only the
        // timeout.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTimeout();
    }

    protected abstract void onTimeoutCompleted();
}
