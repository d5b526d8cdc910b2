/*
 * Keeps, for each category, the issue ids present at the last tab reload. They are stored as a
 * JSON array of objects with "category_id" and "issues" in tab_issue_data.json under the app files
 * path, and it also answers whether the shelf has unread issues. Saving and loading are
 * synchronized on the class, so a write and a read cannot interleave. Errors are swallowed: a save
 * that fails leaves the old file, and a load returns whatever it parsed before the failure, or an
 * empty map.
 */
package jp.co.dalvozo.newsstand.main;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.dalvozo.newsstand.app.AppFilePaths;
import jp.co.dalvozo.newsstand.util.FileUtils;
import jp.co.dalvozo.newsstand.database.ShelfRepository;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;

class TabIssueCache {

    /**
     * Parses one stored object. If "category_id" is missing, both fields stay null. If only
     * "issues" is missing, the id is kept with an empty list.
     */
    private static class CategoryIssues {

        private String categoryId;
        private List<String> issueIds;

        CategoryIssues(JSONObject jsonObject) {
            try {
                categoryId = jsonObject.getString("category_id");
                issueIds = new ArrayList<>();
                JSONArray jsonArray = jsonObject.getJSONArray("issues");
                for (int j = 0; j < jsonArray.length(); j++) {
                    issueIds.add(jsonArray.getString(j));
                }
            } catch (JSONException e) {
            }
        }

        String getCategoryId() {
            return categoryId;
        }

        List<String> getIssueIds() {
            return issueIds;
        }

    }

    private static final String TAG = "g";

    /**
     * Serialises with toJson, which leaves out empty lists, and writes the UTF-8 bytes over the
     * data file.
     */
    static synchronized void saveIssueData(HashMap<String, List<String>> tabIssues) {
        JSONArray tabIssuesJson = toJson(tabIssues);
        if (tabIssuesJson != null) {
            ByteArrayInputStream bais = null;
            try {
                bais = new ByteArrayInputStream(tabIssuesJson.toString().getBytes("UTF-8"));
                FileUtils.copyStreamToFile(bais, dataFilePath());
            } catch (UnsupportedEncodingException e) {
            } finally {
                FileUtils.closeQuietly(bais);
            }
        }
    }

    /**
     * True when ShelfRepository gives a non-empty unread count label for the current user token.
     */
    static boolean hasUnreadIssues() {
        return !TextUtils.isEmpty(ShelfRepository.getUnreadCountLabel(
                        BookLibrary.getInstance().getUserToken()));
    }

    /**
     * A missing file gives an empty map. Lines are joined without separators before parsing, which
     * JSON tolerates. Entries parsed before an exception stay in the result.
     */
    static synchronized HashMap<String, List<String>> loadIssueData() {
        HashMap<String, List<String>> tabIssues = new HashMap<>();
        String dataFilePath = dataFilePath();
        if (FileUtils.fileExists(dataFilePath)) {
            BufferedInputStream Fis = null;
            BufferedReader Ffr = null;
            try {
                Fis = new BufferedInputStream(new FileInputStream(dataFilePath));
                Ffr = new BufferedReader(new InputStreamReader(Fis, "UTF-8"));
                StringBuilder builderFile = new StringBuilder();
                String line;
                while ((line = Ffr.readLine()) != null) {
                    builderFile.append(line);
                }
                JSONArray docData = new JSONArray(builderFile.toString());
                for (int i = 0; i < docData.length(); i++) {
                    CategoryIssues item = new CategoryIssues(docData.getJSONObject(i));
                    tabIssues.put(item.getCategoryId(), item.getIssueIds());
                }
            } catch (Exception e) {
            } finally {
                FileUtils.closeQuietly(Fis);
                FileUtils.closeQuietly(Ffr);
            }
        }
        return tabIssues;
    }

    /**
     * Example: {"A":["1","2"], "B":[]} becomes [{"category_id":"A","issues":["1","2"]}]. Null or
     * empty lists are skipped, and entry order follows HashMap iteration.
     */
    private static JSONArray toJson(HashMap<String, List<String>> tabIssues) {
        JSONArray jsonData = new JSONArray();
        try {
            for (Map.Entry<String, List<String>> tabItem : tabIssues.entrySet()) {
                if (tabItem.getValue() != null &&
                        tabItem.getValue().size() > 0) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("category_id", tabItem.getKey());
                    JSONArray issuesJson = new JSONArray();
                    for (int i = 0; i < tabItem.getValue().size(); i++) {
                        issuesJson.put(tabItem.getValue().get(i));
                    }
                    itemJson.put("issues", issuesJson);
                    jsonData.put(itemJson);
                }
            }
        } catch (JSONException e) {
        }
        return jsonData;
    }

    private static String dataFilePath() {
        return AppFilePaths.getFilesPath("tab_issue_data.json");
    }
}
