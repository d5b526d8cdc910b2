/*
 * Parses the JSON text of a digital ID response. ResponseParser reads the "result" code, an
 * optional "refresh_token_id", and the optional "issues" and "overdownloaded" arrays into lists of
 * IssueEntry. Each IssueEntry holds an issue id and a removed flag. IssueEntry.isDownloaded checks
 * the shelf for the purchase type that DigitalIdUtils gives the issues it adds.
 */
package jp.co.dalvozo.newsstand.feature.digitalid;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.dalvozo.newsstand.model.BaseResponse;
import jp.co.dalvozo.newsstand.database.ShelfRepository;

public class DigitalIdResponse {

    private static final String TAG = "a";

    public static class IssueEntry {
        private String issueId;
        private boolean removed;

        public IssueEntry(String issueId, boolean removed) {
            this.issueId = issueId;
            this.removed = removed;
        }

        public String getIssueId() {
            return this.issueId;
        }

        public boolean getRemoved() {
            return this.removed;
        }

        /**
         * The shelf is queried on every call, so the answer reflects the shelf's state at the time
         * of the call.
         */
        boolean isDownloaded() {
            int purchaseType = ShelfRepository.getPurchaseType(this.issueId);
            // 64 is the purchase type given to issues added through the digital ID
            return (purchaseType == 64);
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append("{ ");
            s.append("issueId=").append(getIssueId()).append(", ");
            s.append("removed=").append(getRemoved()).append(" }");
            return s.toString();
        }
    }

    static class ResponseParser extends BaseResponse {

        private String refreshTokenId;
        private List<IssueEntry> issues;
        private List<IssueEntry> overdownloaded;

        /**
         * The constructor never throws, because a JSONException is swallowed and keeps whatever
         * was read before it. For example, text that is not JSON leaves the result code unset, the
         * token null, both lists empty and success unset. A non-object third element in "issues"
         * keeps the first two entries and skips the rest, including "overdownloaded".
         */
        ResponseParser(String jsonText) {
            // The fields start empty, so the getters return an empty list rather than null for any
            // array that is absent.
            this.refreshTokenId = null;
            this.issues = new ArrayList<>();
            this.overdownloaded = new ArrayList<>();

            try {
                JSONObject jsonObject = new JSONObject(jsonText);
                // optString gives "" when "result" is missing.
                setResultCode(jsonObject.optString("result"));

                if (jsonObject.has("refresh_token_id")) {
                    this.refreshTokenId = jsonObject.optString("refresh_token_id");
                }

                if (jsonObject.has("issues")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("issues");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject element = jsonArray.getJSONObject(i);
                        // A missing "issue_id" becomes "unknown", and a missing "removed" becomes
                        // false.
                        this.issues.add(new IssueEntry(element.optString("issue_id", "unknown"), element.optBoolean("removed", false)));
                    }
                    // Success is set as soon as either array key is present, even when the array
                    // is empty. A response carrying only "result" never gets success set here.
                    setSuccess(true);
                }
                if (jsonObject.has("overdownloaded")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("overdownloaded");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject element = jsonArray.getJSONObject(i);
                        this.overdownloaded.add(new IssueEntry(element.optString("issue_id", "unknown"), element.optBoolean("removed", false)));
                    }
                    setSuccess(true);
                }
            } catch (JSONException ignored) {
            }

            return;
        }

        String getRefreshTokenId() {
            return this.refreshTokenId;
        }

        List<IssueEntry> getIssues() {
            return this.issues;
        }

        List<IssueEntry> getOverdownloaded() {
            return this.overdownloaded;
        }
    }
}
