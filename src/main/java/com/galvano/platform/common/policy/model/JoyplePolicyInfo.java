/*
 * Holds one policy entry, received from the server or built locally, together with the user's
 * agreement to it. The JSON constructor reads the server fields. getJsonData writes them back
 * under the same keys, and getUpdatePolicyJsonData produces the smaller type-plus-agreement object
 * the manager posts. Instances are Serializable so lists of them can travel in an Intent, and they
 * compare by their order value.
 */
package com.galvano.platform.common.policy.model;

import android.text.Html;
import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 약관 동의 정보
 *
 */
public class JoyplePolicyInfo implements Serializable, Comparable<JoyplePolicyInfo> {

    private static final long serialVersionUID = 1L;

    private int mOrder;                 // 약관 순서
    private PolicyType mType;           // 약관 유형
    private boolean mRequired;          // 필수 약관 여부
    private String mUrl;                // 상세 동의 페이지 주소
    private String mComment;            // 설명
    private String mCompany;
    private String mRawData;
    private boolean mAgreePolicy;

    /**
     * Builds an entry without server data: url, comment, company and raw data stay null and order
     * is 0. Required is derived from the type and is true only for PRIVACY, SERVICE and
     * SERVICE_AD.
     */
    public JoyplePolicyInfo(PolicyType type, boolean agree) {
        mType = PolicyType.NONE;
        mType = type;
        mAgreePolicy = agree;
        mRequired = false;
        if(mType == PolicyType.PRIVACY || mType == PolicyType.SERVICE || mType == PolicyType.SERVICE_AD) {
            mRequired = true;
        }
    }

    public JoyplePolicyInfo(JSONObject json) {
        mType = PolicyType.NONE;

        // Keeps the full JSON text so getRawData can return what the server sent for this entry.
        mRawData = json.toString();
        mOrder = json.optInt("ordering");

        // valueOf throws for an absent or unrecognized type name. The exception is swallowed, so
        // the entry keeps NONE instead of failing the whole list.
        try {
            mType = PolicyType.valueOf(json.optString("type"));
        } catch(Exception e) {
        }

        // Case-insensitive: "y" or "Y" gives true, while "N", any other text or a missing field
        // gives false.
        mRequired = json.optString("required").toUpperCase().equals("Y");
        mUrl = json.optString("url");
        mComment = json.optString("comment");
        mCompany = json.optString("company");
        // optBoolean accepts a JSON boolean or the strings true and false; anything else, or a
        // missing field, gives false.
        mAgreePolicy = json.optBoolean("agreed");
    }

    public int getOrder() {
        return mOrder;
    }
    public PolicyType getType() {
        return mType;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public void setIsAgreePolicy(boolean mAgreePolicy) { this.mAgreePolicy = mAgreePolicy; }

    public boolean isAgreePolicy() {
        return mAgreePolicy;
    }

    /**
     * These getters turn null into an empty string, so UI code gets no null from them even for
     * locally built entries whose fields were never set.
     */
    public String getUrl() {
        return (TextUtils.isEmpty(mUrl)) ? "" : mUrl;
    }

    public String getComment() {
        return (TextUtils.isEmpty(mComment)) ? "" : mComment;
    }

    public String getCompany() {
        return (TextUtils.isEmpty(mCompany)) ? "" : mCompany;
    }

    public String getRawData() {
        return (TextUtils.isEmpty(mRawData)) ? "" : mRawData;
    }

    /**
     * Colours a leading "(...)" tag for required entries only. "(Required) Terms\nMore" becomes an
     * orange "(Required)" followed by " Terms<br>More". The comment must start with "(" and its
     * first ")" must be at index 2 or later; otherwise it is returned as plain text. A missing
     * comment, as on a locally built entry, is returned as it is.
     */
    public CharSequence getHtmlComment() {
        if(isRequired() == false || mComment == null) {
            return mComment;
        }

        int startTextOfIndex = mComment.indexOf("(");
        int endTextOfIndex = mComment.indexOf(")");

        if(startTextOfIndex != 0 || endTextOfIndex < 2) {
            return mComment;
        }

        String startHtmlComment = "<font color=\"#ff9600\">";
        String endHtmlComment = "</font>";

        // the leading "(...)" part is highlighted, the rest follows as is
        int mandatoryTagEnd = endTextOfIndex + 1;

        // For "(Required) Terms", endTextOfIndex is 9, so the tag covers indexes 0 to 9 and the
        // remainder, " Terms", starts at index 10.
        String mandatoryTag = startHtmlComment + mComment.substring(startTextOfIndex, mandatoryTagEnd) + endHtmlComment;

        String cuttingFrontPart = mComment.substring(mandatoryTagEnd);
        // Newlines are converted only in the remainder, because Html.fromHtml treats raw line
        // breaks as plain whitespace.
        cuttingFrontPart = cuttingFrontPart.replaceAll("\n", "<br>");

        return Html.fromHtml(mandatoryTag + cuttingFrontPart);
    }

    /**
     * Uses the same keys as the JSON constructor, with required as Y/N and agreed as a JSON
     * boolean, so that constructor can read the result back.
     */
    public JSONObject getJsonData() {
        try {
            JSONObject json = new JSONObject();
            json.put("ordering", mOrder);
            json.put("type", mType.toString());
            json.put("required", (mRequired ? "Y" : "N"));
            json.put("url", mUrl);
            json.put("comment", mComment);
            json.put("company", mCompany);
            json.put("agreed", mAgreePolicy);
            return json;
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Unlike getJsonData, this writes agreed as the string Y or N, the form the update request
     * sends inside agreedPolicyList.
     */
    public JSONObject getUpdatePolicyJsonData() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", mType);
            json.put("agreed", ((mAgreePolicy) ? "Y" : "N"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        return "JoyplePolicyInfo\n{\n" +
                "mOrder=" + mOrder + "\n" +
                "mType=" + mType + "\n" +
                "mRequired=" + mRequired + "\n" +
                "mUrl=" + mUrl + "\n" +
                "mComment=" + mComment + "\n" +
                "mRaw=" + mRawData + "\n" +
                "mAgreePolicy=" + mAgreePolicy + "}\n";
    }

    @Override
    public int compareTo(JoyplePolicyInfo another) {
        if(mOrder < another.getOrder()) {
            return -1;
        } else if(this.getOrder() > another.getOrder()) {
            return 1;
        } else {
            return 0;
        }
    }
}
