/*
 * Builds a horizontal bar view entirely in code: a stretching text and an action label that stays
 * hidden until a label is given, set up through chained setters and attached by show() to the
 * activity's content frame at the bottom. A handler on the main looper posts mDismissRunnable
 * after mDuration. The timer starts after the first frame, stops while a swipe is held and starts
 * again when it is released. dismiss() runs only once because of mShowing, calling onDismiss
 * before the view is removed and onDismissed after.
 */
package com.galvano.platform.common.permission.snackbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.permission.snackbar.enums.SnackbarType;
import com.galvano.platform.common.permission.snackbar.listeners.ActionClickListener;
import com.galvano.platform.common.permission.snackbar.listeners.EventListener;
import com.galvano.platform.common.permission.snackbar.listeners.SwipeDismissTouchListener;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * A bar at the bottom of the activity's content with a text and an action button. It goes away
 * after its duration, on a swipe, or after the action is tapped. Shown through SnackbarManager.
 */
public class Snackbar extends LinearLayout {

    public enum SnackbarDuration {
        /**
         * Duration of 2000 ms.
         */
        LENGTH_SHORT(2000),
        /**
         * Stays until it is swiped away, its action is tapped or another snackbar replaces it.
         */
        LENGTH_INDEFINITE(-1);

        /**
         * Milliseconds on screen. startTimer compares against -1 by value, so duration(-1L) also
         * means the bar stays indefinitely.
         */
        private final long mDuration;

        SnackbarDuration(long duration) {
            mDuration = duration;
        }

        public long getDuration() {
            return mDuration;
        }
    }

    /**
     * Prefix for this class's debug lines, for example "[Snackbar] ".
     */
    private static String TAG = JoypleUtil.GetClassTagName(Snackbar.class);

    private TextView mText;
    private TextView mAction;
    /**
     * A bar whose duration is never set stays 2000 ms.
     */
    private long mDuration = SnackbarDuration.LENGTH_SHORT.getDuration();
    private EventListener mEventListener;
    private ActionClickListener mActionClickListener;
    /**
     * True from the start of show() until dismiss(). It makes a second dismiss a no-op and stops
     * startTimer from posting after dismissal.
     */
    private boolean mShowing = false;

    /**
     * The handler is bound to the main looper, so the timed dismiss always runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private Snackbar(Context context) {
        super(context);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xff323232);
        // Padding values are in dp and converted to pixels for the current screen density.
        setPadding(dp(16), dp(8), dp(8), dp(8));

        mText = new TextView(context);
        mText.setTextColor(Color.WHITE);
        mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // One line, cut with an ellipsis at the end, unless type() raises the limit.
        mText.setMaxLines(1);
        mText.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 gives the text all the width the action label does not use, so the
        // label keeps its natural size at the right.
        addView(mText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mAction = new TextView(context);
        mAction.setTypeface(Typeface.DEFAULT_BOLD);
        mAction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mAction.setPadding(dp(16), dp(8), dp(8), dp(8));
        // Hidden until actionLabel receives a non-empty label.
        mAction.setVisibility(GONE);
        mAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so it still sees isShowing() true; the bar is
                // dismissed whether or not a listener is set.
                if (mActionClickListener != null) {
                    mActionClickListener.onActionClicked(Snackbar.this);
                }
                dismiss();
            }
        });
        addView(mAction, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The swipe listener may always dismiss. pauseTimer(true) cancels the pending timed
        // dismiss while a finger is down, and pauseTimer(false) restarts it.
        setOnTouchListener(new SwipeDismissTouchListener(this, null, new SwipeDismissTouchListener.DismissCallbacks() {
            @Override
            public boolean canDismiss(Object token) {
                return true;
            }

            @Override
            public void onDismiss(View view, Object token) {
                dismiss();
            }

            @Override
            public void pauseTimer(boolean status) {
                if (status) {
                    mHandler.removeCallbacks(mDismissRunnable);
                } else {
                    // The full duration restarts rather than the time left. For example, a 2000 ms
                    // bar touched at 1500 ms and then released stays another 2000 ms.
                    startTimer();
                }
            }
        }));
    }

    public static Snackbar with(Context context) {
        return new Snackbar(context);
    }

    public Snackbar text(CharSequence text) {
        mText.setText(text);
        return this;
    }

    public Snackbar type(SnackbarType type) {
        // Sets the text's line limit from the type; MULTI_LINE allows 4 lines.
        mText.setMaxLines(type.getMaxLines());
        return this;
    }

    public Snackbar actionLabel(CharSequence actionLabel) {
        mAction.setText(actionLabel);
        // Null or empty hides the action again, so actionLabel("") removes the button.
        mAction.setVisibility(TextUtils.isEmpty(actionLabel) ? GONE : VISIBLE);
        return this;
    }

    public Snackbar actionColor(int actionColor) {
        mAction.setTextColor(actionColor);
        return this;
    }

    public Snackbar duration(SnackbarDuration duration) {
        mDuration = duration.getDuration();
        return this;
    }

    /**
     * @param duration time on screen in milliseconds
     */
    public Snackbar duration(long duration) {
        // The value is used as the postDelayed delay as it is; only -1 is treated as indefinite.
        mDuration = duration;
        return this;
    }

    public Snackbar eventListener(EventListener listener) {
        mEventListener = listener;
        return this;
    }

    public Snackbar actionListener(ActionClickListener listener) {
        mActionClickListener = listener;
        return this;
    }

    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Adds the bar to the bottom of the activity's content. The context given to with() must be
     * that activity.
     */
    void show() {
        ViewGroup content = (ViewGroup) ((Activity) getContext()).findViewById(android.R.id.content);
        JoypleLogger.d(TAG + "show duration : " + mDuration);

        // Set before onShow so isShowing() is already true inside the listener.
        mShowing = true;
        if (mEventListener != null) {
            mEventListener.onShow(this);
        }
        // The content view is a FrameLayout, so MATCH_PARENT width with Gravity.BOTTOM pins the
        // bar across the bottom edge.
        content.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // onShown once the bar has been laid out and drawn
        post(new Runnable() {
            @Override
            public void run() {
                // If the bar was dismissed before its first frame, onShown is skipped, and
                // startTimer returns without posting.
                if (mShowing && mEventListener != null) {
                    mEventListener.onShown(Snackbar.this);
                }
                startTimer();
            }
        });
    }

    public void dismiss() {
        if (!mShowing) {
            return;
        }
        mShowing = false;
        // Drops any pending timed dismiss so the handler no longer holds this view.
        mHandler.removeCallbacks(mDismissRunnable);

        if (mEventListener != null) {
            mEventListener.onDismiss(this);
        }
        // The parent is null when the bar was never attached; removal is skipped then, but both
        // listener calls still happen.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (mEventListener != null) {
            mEventListener.onDismissed(this);
        }
    }

    private void startTimer() {
        // Nothing is posted once the bar is dismissed or when its duration is -1.
        if (!mShowing || mDuration == SnackbarDuration.LENGTH_INDEFINITE.getDuration()) {
            return;
        }
        // Removing first keeps at most one pending dismiss, for example after repeated pause and
        // resume.
        mHandler.removeCallbacks(mDismissRunnable);
        mHandler.postDelayed(mDismissRunnable, mDuration);
    }

    private int dp(int value) {
        // Converts dp to pixels through the display density; at density 2.0, 16 dp becomes 32 px,
        // and any fraction is dropped by the int cast.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
