/*
 * ListView that tells its registered listeners when a vertical over-scroll step is larger than 15,
 * while still passing every call on to ListView's own handling. All three constructors do the same
 * setup: they turn off dividers next to headers and footers and create the listener list. Because
 * of that, the view works whether it is built in code or inflated from a layout.
 */
package com.garnenix.android.kt10;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class KT10BrowserListView extends ListView {

    /**
     * Threshold for deltaY; only positive deltas above it fire, so over-scrolling in the negative
     * direction never notifies.
     */
    private static final int OVER_SCROLL_ALARM_VALUE = 15;

    private List<OnOverScrollListener> mOnOverScrollListeners;

    public interface OnOverScrollListener {
        public void onOverScroll();
    }

    public KT10BrowserListView(Context context) {
        super(context);

        // no dividers next to headers and footers
        setFooterDividersEnabled(false);
        setHeaderDividersEnabled(false);

        mOnOverScrollListeners = new ArrayList<OnOverScrollListener>();
    }

    public KT10BrowserListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // no dividers next to headers and footers
        setFooterDividersEnabled(false);
        setHeaderDividersEnabled(false);

        mOnOverScrollListeners = new ArrayList<OnOverScrollListener>();
    }

    public KT10BrowserListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // no dividers next to headers and footers
        setFooterDividersEnabled(false);
        setHeaderDividersEnabled(false);

        mOnOverScrollListeners = new ArrayList<OnOverScrollListener>();
    }

    /**
     * Adds rather than replaces: every listener passed here is kept, so passing the same one twice
     * calls it twice per event.
     */
    public void setOnOverScrollListener(OnOverScrollListener l) {
        mOnOverScrollListeners.add(l);
    }

    @Override
    protected boolean overScrollBy(int deltaX,
                                   int deltaY,
                                   int scrollX,
                                   int scrollY,
                                   int scrollRangeX,
                                   int scrollRangeY,
                                   int maxOverScrollX,
                                   int maxOverScrollY,
                                   boolean isTouchEvent) {

        // Checked on each call, so one long over-scroll can notify the listeners many times; a
        // deltaY of 16 fires, 15 does not.
        if (deltaY > OVER_SCROLL_ALARM_VALUE) {

            for (OnOverScrollListener l : mOnOverScrollListeners) {
                l.onOverScroll();
            }

        }

        // Returning the framework's result keeps ListView's usual over-scroll behaviour.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                                   maxOverScrollX, maxOverScrollY, isTouchEvent);

    }
}
