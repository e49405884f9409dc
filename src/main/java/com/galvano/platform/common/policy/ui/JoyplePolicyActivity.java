/*
 * Reads the policy list from the launching intent and adds one row per entry to the
 * joyple_policy_list container. Each check box writes straight into its JoyplePolicyInfo, so the
 * list itself records the answers. Every tick recomputes the confirm button's enabled state
 * through isRequiredAgreed. finish is overridden so that every exit, whether by the button, back
 * or a direct finish() call, sets RESULT_OK with the edited list.
 */
package com.galvano.platform.common.policy.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.webview.model.WebViewActivity;

import java.util.ArrayList;

/**
 * Lists the policies given under "arrJoyplePolicyInfo", one check box each, whose text opens the
 * entry's terms in WebViewActivity. The button and back close the screen only once every required
 * entry is ticked, and the list comes back with the user's answers under the same key.
 */
public class JoyplePolicyActivity extends Activity {
    private static final String TAG = JoypleUtil.GetClassTagName(JoyplePolicyActivity.class);
    /**
     * The same key is used to read the list in and to return it.
     */
    private static final String EXTRA_POLICY_INFO = "arrJoyplePolicyInfo";

    private ArrayList<JoyplePolicyInfo> mArrPolicyInfo;
    private View mBtnConfirm;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(JR.layout("joyple_policy"));

        // A missing extra becomes an empty list. The screen then has no rows, and confirm is
        // enabled because isRequiredAgreed is true for an empty list.
        mArrPolicyInfo = (ArrayList<JoyplePolicyInfo>) getIntent().getSerializableExtra(EXTRA_POLICY_INFO);
        if (mArrPolicyInfo == null) {
            mArrPolicyInfo = new ArrayList<>();
        }

        LinearLayout listLayout = findViewById(JR.id("joyple_policy_list"));
        mBtnConfirm = findViewById(JR.id("joyple_policy_confirm_btn"));
        for (final JoyplePolicyInfo policyInfo : mArrPolicyInfo) {
            LinearLayout row = new LinearLayout(this);
            CheckBox checkBox = new CheckBox(this);
            // Each box starts from the entry's current agreement, so entries that are already
            // agreed start ticked.
            checkBox.setChecked(policyInfo.isAgreePolicy());
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Changes the object held in mArrPolicyInfo itself, which is what finish
                    // returns; no separate copy is kept.
                    policyInfo.setIsAgreePolicy(isChecked);
                    mBtnConfirm.setEnabled(isRequiredAgreed());
                }
            });
            TextView text = new TextView(this);
            text.setText(policyInfo.getHtmlComment());
            text.setTextColor(0xFF212121);
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the text opens the entry's URL under the extra "joyple_webview_url";
                    // tapping the box toggles agreement.
                    startActivity(new Intent(JoyplePolicyActivity.this, WebViewActivity.class)
                            .putExtra("joyple_webview_url", policyInfo.getUrl()));
                }
            });
            row.addView(checkBox);
            row.addView(text);
            listLayout.addView(row);
        }

        // Sets the initial state before any tap; for example, one required entry that starts
        // unticked leaves the button disabled.
        mBtnConfirm.setEnabled(isRequiredAgreed());
        mBtnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is clickable only while enabled, that is, when every required entry
                // is ticked.
                finish();
            }
        });
    }

    /**
     * Only required entries are checked, so unticked optional ones never block; the first required
     * entry that is unticked returns false.
     */
    private boolean isRequiredAgreed() {
        for (JoyplePolicyInfo policyInfo : mArrPolicyInfo) {
            if (policyInfo.isRequired() && !policyInfo.isAgreePolicy()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while a required entry is unticked.
        if (isRequiredAgreed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        JoypleLogger.d(TAG + "finish : " + mArrPolicyInfo);
        Intent data = new Intent();
        // The result is always RESULT_OK; the caller reads each entry's agreement from the
        // returned list.
        data.putExtra(EXTRA_POLICY_INFO, mArrPolicyInfo);
        setResult(RESULT_OK, data);
        super.finish();
    }
}
