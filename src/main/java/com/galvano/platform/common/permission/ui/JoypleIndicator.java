/*
 * Builds a row of page-indicator images and highlights one of them. crateIndicatorPanel must run
 * first. It adds one ImageView per page, all with equal margins and the default image, and then
 * selects index 0. selectIndicator redraws every image, giving the selected resource only to the
 * matching index.
 */
package com.galvano.platform.common.permission.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class JoypleIndicator extends LinearLayout {

    private ImageView[] mImgIndicator;

    private Context mContext;
    /**
     * Margin on each side of every indicator, in pixels, since layout params take raw pixel
     * values.
     */
    private int mItemMargin = 10;
    private int mDefaultIndicator;
    private int mSelectIndicator;

    public JoypleIndicator(Context context) {
        super(context);

        mContext = context;
    }

    public JoypleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
    }

    public void crateIndicatorPanel(int n, int defaultIndicator, int selectIndicator) {
        if (n == 1) {            // a single page gets no indicator
            return;
        }

        mDefaultIndicator = defaultIndicator;
        mSelectIndicator = selectIndicator;

        // Each call adds n more children to this layout; views added by an earlier call stay.
        mImgIndicator = new ImageView[n];
        for (int i = 0; i < n; i++) {
            mImgIndicator[i] = new ImageView(mContext);
            LayoutParams lParam = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            lParam.topMargin = mItemMargin;
            lParam.bottomMargin = mItemMargin;
            lParam.leftMargin = mItemMargin;
            lParam.rightMargin = mItemMargin;

            lParam.gravity = Gravity.CENTER;
            mImgIndicator[i].setLayoutParams(lParam);
            mImgIndicator[i].setImageResource(defaultIndicator);
            mImgIndicator[i].setTag(mImgIndicator[i].getId(), false);
            addView(mImgIndicator[i]);
        }
        selectIndicator(0);
    }

    public void selectIndicator(int nIndex) {
        for (int i = 0; i < mImgIndicator.length; i++) {
            // An index outside 0 to n-1 leaves every image on the default resource.
            if (i == nIndex) {
                mImgIndicator[i].setImageResource(mSelectIndicator);
            } else {
                mImgIndicator[i].setImageResource(mDefaultIndicator);
            }
        }
    }
}
