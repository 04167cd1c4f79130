/*
 * Stacks a VectorMap under a transparent, JavaScript-enabled WebView and routes each touch gesture
 * to one of them. On touch-down, the position is tested against the bounds set through
 * updateBounds, and the WebView declines gestures that fall on the map so they reach the map
 * below. A layout listener compares the window's visible frame with a reference frame to estimate
 * the soft keyboard height, and it reports each change to the page through sendJavascript.
 * onDestroy closes the map.
 */
package com.js.kamobil.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.js.kamobil.Util;
import com.garteren.android.vectormap.VectorMap;

public class WebMapStackView extends FrameLayout {

    private VectorMap vectorMap;
    private WebView webView;
    /**
     * Decided anew at each ACTION_DOWN in onInterceptTouchEvent, and read by the WebView's
     * onTouchEvent for the rest of that gesture.
     */
    private boolean isMapGesture = false;
    private Rect mInitialRect = null;
    private Rect bounds = null;
    private Rect[] excludedBounds = null;
    /**
     * Keyboard height in density-independent pixels, 0 when no keyboard is detected.
     */
    private double mKeyboardHeight = 0;


    public WebMapStackView(Context context, VectorMap vectorMap) {
        super(context);

        this.vectorMap = vectorMap;

        webView = new WebView(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Returning false leaves the event unconsumed, so the FrameLayout offers it to the
                // map added beneath.
                if (isMapGesture) {
                    return false;
                } else {
                    return super.onTouchEvent(event);
                }
            }
        };

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                double oldHeight = mKeyboardHeight;
                if (mInitialRect == null) {
                    mInitialRect = new Rect();
                    webView.getWindowVisibleDisplayFrame(mInitialRect);
                } else {
                    Rect currentRect = new Rect();
                    webView.getWindowVisibleDisplayFrame(currentRect);
                    int dh = mInitialRect.height() - currentRect.height();
                    // The visible frame grew past the reference, or a rotation changed its width,
                    // so it becomes the new reference.
                    if (dh < 0 || currentRect.width() != mInitialRect.width()) {
                        mInitialRect = currentRect;
                    } else {
                        // A height loss above 150 dp counts as a keyboard and is stored in dp;
                        // e.g. density 2, reference 1800 px, current 1000 px gives dh 800 > 300,
                        // so 400. Smaller losses reset the height to 0.
                        float density = getResources().getDisplayMetrics().density;
                        float minKeyboardHeight = 150 * density;
                        if (dh > minKeyboardHeight) {
                            mKeyboardHeight = dh / density;
                        } else {
                            if (mKeyboardHeight > 0) {
                                mKeyboardHeight = 0;
                            }
                        }
                    }
                }
                // Only an actual change notifies the page, so repeated layouts in the same
                // keyboard state send nothing.
                if (oldHeight != mKeyboardHeight) {
                    sendJavascript("kamobil.onKeyboardHeightChanged(" + mKeyboardHeight + ")");
                }
            }
        });

        addView(matchParent(vectorMap));
        addView(matchParent(webView));
    }

    public VectorMap getVectorMap() {
        return vectorMap;
    }

    public WebView getWebView() {
        return webView;
    }

    public void updateBounds(Rect bounds, Rect[] excludedBounds) {
        this.bounds = bounds;
        this.excludedBounds = excludedBounds;
    }

    public Rect getCurrentBounds() {
        return bounds;
    }

    public double getKeyboardHeight() {
        return mKeyboardHeight;
    }

    private View matchParent(View view) {
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * Calls from other threads are posted to the UI thread and run this method again there.
     */
    public void sendJavascript(final String script) {
        if (!Util.isUiThread()) {
            Util.getUiExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    sendJavascript(script);
                }
            });
        } else {
            // A javascript URL is percent-decoded before it runs, so each '%' is sent as "%25".
            webView.loadUrl("javascript:" + script.replace("%", "%25"));
        }
    }

    /**
     * After this, getVectorMap returns null and repeated calls do nothing.
     */
    public void onDestroy() {
        if (vectorMap != null) {
            vectorMap.close();
            vectorMap = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            isMapGesture = isOnMap(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Returns true as soon as a pointer lies inside bounds and outside every excluded rectangle;
     * otherwise it returns the last pointer's result, which is then false. With no bounds set, no
     * touch counts as on the map.
     */
    private boolean isOnMap(MotionEvent ev) {
        if (bounds == null) return false;

        int pointerCount = ev.getPointerCount();
        for (int i=0; i<pointerCount; ++i) {
            int x = (int)ev.getX(i);
            int y = (int)ev.getY(i);
            boolean newValue = bounds.contains(x, y);
            if (newValue && excludedBounds != null) {
                for (Rect rect : excludedBounds) {
                    newValue = !rect.contains(x, y);
                    if (!newValue) break;
                }
            }
            boolean isLastPoint = i == pointerCount - 1;
            if (isLastPoint || newValue) {
                return newValue;
            }
        }

        return false;
    }

}
