/*
 * Parses the subscription-status JSON into a list of subscription periods and a list of purchased
 * in-app issue ids. Only resultCode "00" marks success and leads to parsing "subs" and "inapp".
 * Any JSONException, whether from malformed text or a missing key, is swallowed, and whatever was
 * set or collected before it stays. hasInApp searches the in-app ids one by one.
 */
package jp.co.dalvozo.newsstand.model;

import java.util.ArrayList;
import java.util.Date;

import jp.co.dalvozo.newsstand.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionStatusResponse extends BaseResponse {
    private ArrayList<SubscriptionPeriod> subscriptions = new ArrayList<SubscriptionPeriod>();
    private ArrayList<InAppItem> inAppItems = new ArrayList<InAppItem>();

    public SubscriptionStatusResponse(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // If resultCode is missing, getString throws before anything is set, so getResultCode
            // gives "" and isSuccess stays false.
            setResultCode(object.getString("resultCode"));
            if (getResultCode().equals("00")) {
                // Success is set before the arrays are read, so a later parse error leaves success
                // true with lists that are partial or empty.
                setSuccess(true);
                JSONArray subs = object.getJSONArray("subs");
                int subsCount = subs.length();
                for (int i = 0; i < subsCount; i++) {
                    SubscriptionPeriod item = new SubscriptionPeriod();
                    // Each "subs" entry is an array of [start, validUntil] in milliseconds: [1000,
                    // 5000] gives start 1000 and validUntil 5000. Extra elements are ignored, and
                    // missing ones leave 0.
                    JSONArray items = subs.getJSONArray(i);
                    int itemCount = items.length();
                    for (int j = 0; j < itemCount; j++) {
                        if (j == 0) {
                              item.setInitiationTimestampMsec(items.getLong(j));
                        } else if (j == 1) {
                            item.setValidUntilTimestampMsec(items.getLong(j));
                        }
                    }
                    subscriptions.add(item);
                }
                JSONArray inapp = object.getJSONArray("inapp");
                int inappCount = inapp.length();
                for (int i = 0; i < inappCount; i++) {
                    InAppItem item = new InAppItem();
                    item.setIssueId(inapp.getString(i));
                    inAppItems.add(item);
                }
            }
        } catch (JSONException e) {
            /* NOP */
        }
    }

    public boolean hasInApp(String issueId) {
        for (InAppItem item : inAppItems) {
            // An exact, case-sensitive match; the first hit returns, and duplicates make no
            // difference.
            if (item.getIssueId().equals(issueId)) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<SubscriptionPeriod> getSubscriptions() {
        // This returns the live list, so changes made by a caller show up in this response.
        return subscriptions;
    }

    @Override
    public String toString() {
        return "{ subsList=" + subscriptions + ", inappList=" + inAppItems + " }";
    }

    public static class SubscriptionPeriod {
        private long initiationTimestampMsec = 0;
        private long validUntilTimestampMsec = 0;

        public long getInitiationTimestampMsec() {
            return initiationTimestampMsec;
        }

        public void setInitiationTimestampMsec(long initiationTimestampMsec) {
            this.initiationTimestampMsec = initiationTimestampMsec;
        }

        public long getValidUntilTimestampMsec() {
            return validUntilTimestampMsec;
        }

        public void setValidUntilTimestampMsec(long validUntilTimestampMsec) {
            this.validUntilTimestampMsec = validUntilTimestampMsec;
        }

        @Override
        public String toString() {
            // Each millisecond value is shown as a Date in the default time zone, and an unset 0
            // prints as the epoch.
            return "{ initiationTimestampMsec=" + new Date(getInitiationTimestampMsec())
                    + ", validUntilTimestampMsec=" + new Date(getValidUntilTimestampMsec()) + " }";
        }
    }

    public static class InAppItem {
        private String issueId;

        public String getIssueId() {
            return StringUtils.nullToEmpty(issueId);
        }

        public void setIssueId(String issueId) {
            this.issueId = issueId;
        }

        @Override
        public String toString() {
            return "{ issueId=" + getIssueId() + " }";
        }
    }
}

// vim: set ts=4 sw=4 sts=0:
