/*
 * Shows an explanation screen for one runtime permission, storage or phone state, and returns a
 * result code to the caller. The launching intent names the permission and says whether it is
 * optional. init reads those extras, fills the title, the description child layout and the
 * buttons, and picks a landscape or portrait illustration. onConfigurationChanged runs init again
 * so the content follows the new orientation. The next button and the back key return
 * DETALVIEW_RESULT_OK, and the top exit button returns DETALVIEW_RESULT_CLOSED, each with the
 * launching intent attached. The settings button opens the app's system details page without
 * finishing.
 */
package com.galvano.platform.common.permission.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.permission.PermissionUtils;
import com.galvano.platform.common.permission.RuntimePermission;
import com.galvano.platform.common.permission.RuntimePermission.Permission;

public class PermissionActivity extends Activity {
    public static final int DETALVIEW_RESULT_OK = 0;
    public static final int DETALVIEW_RESULT_CLOSED = 1;

    /**
     * Intent extra keys: a boolean that marks the permission as optional, and the permission name
     * passed to RuntimePermission.
     */
    private static final String PERMISSION_ENABLE_CHOICE_KEY = "permission_enable_choice";
    private static final String PERMISSIONS_NAME_KEY = "permissions_name_key";
    private static String TAG = com.galvano.platform.common.utils.JoypleUtil.GetClassTagName(PermissionActivity.class);
    private TextView mTxtSetting;
    private Intent mIntent;
    private RelativeLayout mContent;
    private RelativeLayout mBtnSetting;
    private ImageView mImgSetting;
    private RelativeLayout mBtnTopExit;
    private Button mBtnNext;
    private TextView mTxtTitle;
    /**
     * True when the permission is optional; it chooses which bracketed prefix Korean users see in
     * the title and first description.
     */
    private boolean mEnableChoiceStr;
    /**
     * Recomputed on every init, so the chosen illustration follows the current orientation.
     */
    private boolean mIsLandscape = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes before any layout is set when no main context exists, so none of the view
        // fields are bound in that case.
        if (JoypleGameInfoManager.GetInstance().getMainContext() == null) {
            Log.d(TAG, "Galvano.getStaticContext() is null");
            finish();
            return;
        }
        setContentView(com.galvano.platform.common.core.JR.layout("joyple_permission_main"));
        init();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The content view is not set again; init rebinds the same views by id and replaces the
        // child content and texts.
        init();
    }

    @Override
    public void onBackPressed() {
        // The back key reports the same code as the next button, not the exit code.
        setResult(DETALVIEW_RESULT_OK, mIntent);
        super.onBackPressed();
    }

    private void init() {
        mIntent = this.getIntent();
        mTxtTitle = (TextView) findViewById(com.galvano.platform.common.core.JR.id("txt_title_permission"));
        mContent = (RelativeLayout) findViewById(com.galvano.platform.common.core.JR.id("rl_content_permission"));
        mBtnSetting = (RelativeLayout) findViewById(com.galvano.platform.common.core.JR.id("btn_permission_setting"));
        mImgSetting = (ImageView) findViewById(com.galvano.platform.common.core.JR.id("img_permission_setting"));
	    mTxtSetting = (TextView) findViewById(com.galvano.platform.common.core.JR.id("txt_permission_setting"));
        mTxtSetting.setText(LanguageDataAdapter.GetInstance().getLocalizeString("permission_setting"));
	    mBtnTopExit = (RelativeLayout) findViewById(com.galvano.platform.common.core.JR.id("btn_permission_top_exit"));
        mBtnNext = (Button) findViewById(com.galvano.platform.common.core.JR.id("btn_permission_next"));
        // A missing extra counts as required.
        mEnableChoiceStr = mIntent.getBooleanExtra(PERMISSION_ENABLE_CHOICE_KEY, false);

        mIsLandscape = false;
        // When is_dont_show_permission is true, the next button shows the settings label instead
        // of the confirm label, but a click still only returns OK.
        if (mIntent != null && mIntent.getBooleanExtra("is_dont_show_permission", false)) {
            mBtnNext.setText(LanguageDataAdapter.GetInstance().getLocalizeString("permission_setting"));
        } else {
            mBtnNext.setText(LanguageDataAdapter.GetInstance().getLocalizeString("permission_confirm"));
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mIsLandscape = true;
        }

        // getPermissionData reads mIsLandscape, so the orientation check above has to come first.
        PermissionData data = getPermissionData();

        setTitle(data);
        setContents(getLayoutInflater(), data);
        setListener();
    }

    private void setTitle(PermissionData data) {
        String title = "";
        // The prefix is added only when the language code equals ko exactly; other languages get
        // the localized title alone.
        if (JoypleGameInfoManager.GetInstance().getJoypleLanguage().equals("ko")) {
            if (mEnableChoiceStr) {
                title = title + "[선택] ";
            } else {
                title = title + "[필수] ";
            }
        }

        // Every permission that PermissionUtils counts as storage shares the storage texts; any
        // other permission except phone state leaves just the prefix.
        if (PermissionUtils.IsStoragePermission(data.getPermission())) {
            title = title + LanguageDataAdapter.GetInstance().getLocalizeString("permission_writestore_title");
        } else if (data.getPermission() == Permission.READ_PHONE_STATE) {
            title = title + LanguageDataAdapter.GetInstance().getLocalizeString("permission_readphone_title");
        }

        mTxtTitle.setText(title);
    }

    private void setContents(LayoutInflater inflater, PermissionData data) {
        // Inflated with no parent, so the child root's own layout params are not used when it is
        // added to mContent.
        View layout = inflater.inflate(com.galvano.platform.common.core.JR.layout("joyple_permission_childview"), null);
        ImageView img = layout.findViewById(com.galvano.platform.common.core.JR.id("img_detail_permission"));
        TextView text1 = layout.findViewById(com.galvano.platform.common.core.JR.id("txt_description_permission1"));
        TextView text2 = layout.findViewById(com.galvano.platform.common.core.JR.id("txt_description_permission2"));
        TextView defaultdesc = layout.findViewById(com.galvano.platform.common.core.JR.id("txt_description_permission_default_desc"));

        String txt1 = "";
        String txt2 = "";

        if (JoypleGameInfoManager.GetInstance().getJoypleLanguage().equals("ko")) {
            if (mEnableChoiceStr) {
                txt1 = txt1 + "[선택] ";
            } else {
                txt1 = txt1 + "[필수] ";
            }
        }

        // Same branching as setTitle, giving two description lines per permission type.
        if (PermissionUtils.IsStoragePermission(data.getPermission())) {
            txt1 = txt1 + LanguageDataAdapter.GetInstance().getLocalizeString("permission_writestore_desc1");
            txt2 = txt2 + LanguageDataAdapter.GetInstance().getLocalizeString("permission_writestore_desc2");
        } else if (data.getPermission() == Permission.READ_PHONE_STATE) {
            txt1 = txt1 + LanguageDataAdapter.GetInstance().getLocalizeString("permission_readphone_desc1");
            txt2 = txt2 + LanguageDataAdapter.GetInstance().getLocalizeString("permission_readphone_desc2");
        }

        text1.setText(txt1);
        text2.setText(txt2);
        defaultdesc.setText(LanguageDataAdapter.GetInstance().getLocalizeString("permission_default_desc"));

        img.setBackgroundResource(data.getImgResId());
        // Clearing first keeps a single child when init runs again after a configuration change.
        mContent.removeAllViews();
        mContent.addView(layout);
    }

    private void setListener() {
        mBtnSetting.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down shows the pressed image and text color; up restores them and opens this
                // app's details page in system settings. Returning true keeps the whole gesture
                // coming to this listener, so no click listener is needed.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mImgSetting.setBackgroundResource(com.galvano.platform.common.core.JR.drawable("btn_galvano_permission_setting_press"));
	                mTxtSetting.setTextColor(0xffff6d00);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mImgSetting.setBackgroundResource(com.galvano.platform.common.core.JR.drawable("btn_galvano_permission_setting"));
	                mTxtSetting.setTextColor(0xffffffff);
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    // A package URI naming this app selects its own details page.
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                }
                return true;
            }
        });

        mBtnTopExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The launching intent is returned with the result so the caller can read back its
                // extras.
                setResult(DETALVIEW_RESULT_CLOSED, mIntent);
                finish();
            }
        });

        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(DETALVIEW_RESULT_OK, mIntent);
                finish();
            }
        });
    }

    /**
     * Maps the name extra to a Permission and pairs it with an image that depends on orientation.
     * Returns null when the extra is missing or the permission is neither storage nor phone state.
     */
    private PermissionData getPermissionData() {
        String permissionName = null;
        if (mIntent.getExtras() != null) {
            permissionName = mIntent.getExtras().getString(PERMISSIONS_NAME_KEY);
        }

        if (permissionName == null) {
            return null;
        }

        Permission permission = RuntimePermission.getRuntimePermissions(permissionName).getPermission();
        PermissionData data = null;
        if (PermissionUtils.IsStoragePermission(permission)) {
            int imgResId = mIsLandscape ? com.galvano.platform.common.core.JR.drawable("img_galvano_permission_writestorage_land") : com.galvano.platform.common.core.JR.drawable("img_galvano_permission_writestorage");
            data = new PermissionData(permission, imgResId);
        } else if (permission == Permission.READ_PHONE_STATE) {
            int imgResId = mIsLandscape ? com.galvano.platform.common.core.JR.drawable("img_galvano_permission_readphone_land") : com.galvano.platform.common.core.JR.drawable("img_galvano_permission_readphone");
            data = new PermissionData(permission, imgResId);
        }

        return data;
    }

    /**
     * Immutable pair of a permission and the drawable id of its illustration; as a non-static
     * inner class, each instance also holds a reference to its activity.
     */
    public class PermissionData {
        private final Permission permission;
        private final int imgResId;

        public PermissionData(Permission permission, int imgResId) {
            this.permission = permission;
            this.imgResId = imgResId;
        }

        public Permission getPermission() {
            return permission;
        }

        public int getImgResId() {
            return imgResId;
        }
    }
}
