package com.galvano.platform.common.policy.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;

/**
 * Lists the policies given under "arrJoyplePolicyInfo", one check box each, and always returns
 * the list with the user's answers under the same key, whether closed by the button or by back.
 */
public class JoyplePolicyActivity extends Activity {
    private static final String TAG = JoypleUtil.GetClassTagName(JoyplePolicyActivity.class);
    private static final String EXTRA_POLICY_INFO = "arrJoyplePolicyInfo";

    private ArrayList<JoyplePolicyInfo> mArrPolicyInfo;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(JR.layout("joyple_policy"));

        mArrPolicyInfo = (ArrayList<JoyplePolicyInfo>) getIntent().getSerializableExtra(EXTRA_POLICY_INFO);
        if (mArrPolicyInfo == null) {
            mArrPolicyInfo = new ArrayList<>();
        }

        LinearLayout listLayout = findViewById(JR.id("joyple_policy_list"));
        for (final JoyplePolicyInfo policyInfo : mArrPolicyInfo) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(policyInfo.getHtmlComment());
            checkBox.setChecked(policyInfo.isAgreePolicy());
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    policyInfo.setIsAgreePolicy(isChecked);
                }
            });
            listLayout.addView(checkBox);
        }

        findViewById(JR.id("joyple_policy_confirm_btn")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        JoypleLogger.d(TAG + "finish : " + mArrPolicyInfo);
        Intent data = new Intent();
        data.putExtra(EXTRA_POLICY_INFO, mArrPolicyInfo);
        setResult(RESULT_OK, data);
        super.finish();
    }
}
