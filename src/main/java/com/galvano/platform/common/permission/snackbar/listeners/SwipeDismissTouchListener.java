/*
 * Lets a user drag a view sideways and dismisses it when the drag passes half the view's width, or
 * when it ends in a fast horizontal fling in the drag direction. onTouch follows one gesture from
 * ACTION_DOWN through MOVE to UP or CANCEL. The down coordinates, the swipe flag and the
 * VelocityTracker carry over between those calls. A gesture is tracked only when canDismiss
 * allowed it on DOWN. The owner hears about it through DismissCallbacks: pauseTimer(true) when a
 * tracked gesture starts, pauseTimer(false) when it ends, and onDismiss after the slide-out
 * animation finishes.
 */
package com.galvano.platform.common.permission.snackbar.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

public class SwipeDismissTouchListener implements View.OnTouchListener {
	private long mAnimationTime;
	// Cached ViewConfiguration and system-wide constant values
	private int mSlop;
	private int mMinFlingVelocity;
	private int mMaxFlingVelocity;
	// Fixed properties
	private View mView;
	private DismissCallbacks mCallbacks;
	private int mViewWidth = 1; // 1 and not 0 to prevent dividing by zero
	private Object mToken;
	// Transient properties
	private float mDownX;
	private float mDownY;
	private boolean mSwiping;
	private int mSwipingSlop;
	private VelocityTracker mVelocityTracker;
	private float mTranslationX;

	public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
		ViewConfiguration vc = ViewConfiguration.get(view.getContext());
		mSlop = vc.getScaledTouchSlop();
		// The fling threshold is sixteen times the system minimum, so only a fast flick dismisses
		// the view without a long drag.
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		mAnimationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
		mView = view;
		mToken = token;
		mCallbacks = callbacks;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Shifts the event by the current drag offset so its coordinates stay relative to the
		// untranslated view; mTranslationX is zero between gestures.
		motionEvent.offsetLocation(mTranslationX, 0);

		// Width is read lazily because the view may not be laid out when the listener is built;
		// until it is, the width stays at 1.
		if (mViewWidth < 2) {
			mViewWidth = mView.getWidth();
		}

		switch (motionEvent.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				mDownX = motionEvent.getRawX();
				mDownY = motionEvent.getRawY();
				// Without a tracker, the MOVE, UP and CANCEL cases bail out, so a view rejected by
				// canDismiss is never dragged; returning false lets the view still handle the down
				// event itself.
				if (mCallbacks.canDismiss(mToken)) {
					mCallbacks.pauseTimer(true);
					mVelocityTracker = VelocityTracker.obtain();
					mVelocityTracker.addMovement(motionEvent);

				}
				return false;
			}

			case MotionEvent.ACTION_CANCEL: {
				if (mVelocityTracker == null) {
					break;
				}
				mCallbacks.pauseTimer(false);

				mView.animate()
						.translationX(0)
						.alpha(1)
						.setDuration(mAnimationTime)
						.setListener(null);
				if (mVelocityTracker != null) {
					mVelocityTracker.recycle();
				}
				mVelocityTracker = null;
				mTranslationX = 0;
				mDownX = 0;
				mDownY = 0;
				mSwiping = false;
				break;
			}

			case MotionEvent.ACTION_UP: {
				if (mVelocityTracker == null) {
					break;
				}
				mCallbacks.pauseTimer(false);

				float deltaX = motionEvent.getRawX() - mDownX;
				mVelocityTracker.addMovement(motionEvent);
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocityX = mVelocityTracker.getXVelocity();
				float absVelocityX = Math.abs(velocityX);
				float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
				boolean dismiss = false;
				boolean dismissRight = false;
				// Drag distance is checked first, e.g. with a 600 px view any swipe over 300 px
				// dismisses whatever its speed; otherwise a fling counts only if its horizontal
				// speed lies between the two thresholds and beats the vertical speed.
				if (Math.abs(deltaX) > mViewWidth / 2 && mSwiping) {
					dismiss = true;
					dismissRight = deltaX > 0;
				} else if (mMinFlingVelocity <= absVelocityX
						&& absVelocityX <= mMaxFlingVelocity
						&& absVelocityY < absVelocityX
						&& absVelocityY < absVelocityX
						&& mSwiping) {
					// dismiss only if flinging in the same direction as dragging
					dismiss = (velocityX < 0) == (deltaX < 0);
					// Direction comes from the fling velocity, which the check above has made
					// agree with the drag direction whenever dismiss is true.
					dismissRight = mVelocityTracker.getXVelocity() > 0;
				}
				// The view slides a full width toward the swipe side while fading, and onDismiss
				// runs only when that animation ends; a plain tap sets no swipe and takes neither
				// branch.
				if (dismiss) {
					// dismiss
					mView.animate()
							.translationX(dismissRight ? mViewWidth : -mViewWidth)
							.alpha(0)
							.setDuration(mAnimationTime)
							.setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									performDismiss();
								}
							});
				} else if (mSwiping) {
					// cancel
					mView.animate()
							.translationX(0)
							.alpha(1)
							.setDuration(mAnimationTime)
							.setListener(null);
				}
				if (mVelocityTracker != null) {
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}
				// Per-gesture state is cleared so the next ACTION_DOWN starts from zero offset.
				mTranslationX = 0;
				mDownX = 0;
				mDownY = 0;
				mSwiping = false;
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				if (mVelocityTracker == null) {
					break;
				}

				mVelocityTracker.addMovement(motionEvent);
				float deltaX = motionEvent.getRawX() - mDownX;
				float deltaY = motionEvent.getRawY() - mDownY;
				// Swiping starts once horizontal travel passes the slop and vertical travel is
				// under half of it: with slop 8, a move of (20, 9) starts a swipe but (20, 11)
				// does not.
				if (Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
					mSwiping = true;
					// Keeping the slop with the drag's sign lets the translation below start at
					// zero instead of jumping by the slop distance.
					mSwipingSlop = (deltaX > 0 ? mSlop : -mSlop);
					if (mView.getParent() != null) {
						// Stops the parent, such as a scrolling container, from taking over the
						// rest of the gesture.
						mView.getParent().requestDisallowInterceptTouchEvent(true);
					}

					// Cancel the view's own touch handling
					MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
					// A cancel copy of this event clears any press or click state the view had
					// already started.
					cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
							(motionEvent.getActionIndex()
									<< MotionEvent.ACTION_POINTER_INDEX_SHIFT));
					mView.onTouchEvent(cancelEvent);
					cancelEvent.recycle();
				}

				if (mSwiping) {
					// The raw delta is kept for offsetLocation on the next event, while the view
					// itself moves by the delta minus the slop.
					mTranslationX = deltaX;
					// Alpha reaches zero at half the width: with width 600 and deltaX 150, alpha
					// is 1 - 300/600 = 0.5.
					mView.setTranslationX(deltaX - mSwipingSlop);
					// Fade out linearly as the view is dragged away
					mView.setAlpha(Math.max(0f, Math.min(1f,
							1f - 2f * Math.abs(deltaX) / mViewWidth)));
					// Consuming moves while swiping keeps them away from the view's own handling.
					return true;
				}
				break;
			}
			default: {
				return false;
			}

		}
		return false;
	}

	private void performDismiss() {
		mCallbacks.onDismiss(mView, mToken);
	}

	/**
	 * Implemented by the view's owner; the token given to the constructor is handed back on each
	 * call.
	 */
	public interface DismissCallbacks {
		boolean canDismiss(Object token);

		void onDismiss(View view, Object token);

		void pauseTimer(boolean status);
	}
}
