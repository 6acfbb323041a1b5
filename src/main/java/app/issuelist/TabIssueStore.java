/*
 * Keeps a record, in a JSON file in app storage, of which issue ids each category held when it was
 * last checked. The file holds an array of objects, each with a category_id and an issues array of
 * id strings; saveTabIssues writes it from a category-to-ids map and loadTabIssues reads it back
 * into a new map. Both are synchronized on the class, so a read never overlaps a write. hasUserId
 * reports whether a usable user id is set.
 */
package app.issuelist;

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

import app.store.AppStore;
import app.common.FileUtils;
import app.storage.AppStorage;
import app.storage.PurchaseUtils;

class TabIssueStore {

    private static class CategoryIssues {
        private String categoryId;
        private List<String> issueIds;

        /**
         * If category_id is missing, the exception leaves both fields null; if only issues is
         * missing or bad, the id is kept with an empty or partly filled list.
         */
        CategoryIssues(JSONObject jsonData) {
            try {
                categoryId = jsonData.getString("category_id");
                issueIds = new ArrayList<>();
                JSONArray issues = jsonData.getJSONArray("issues");
                for (int i = 0; i < issues.length(); ++i) {
                    issueIds.add(issues.getString(i));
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

    private static JSONArray toJson(HashMap<String, List<String>> listTabIssues) {
        JSONArray saveData = new JSONArray();

        try {
            for (Map.Entry<String, List<String>> pair : listTabIssues.entrySet()) {
                // Categories with a null or empty list are left out of the file, so after a reload
                // they are absent from the map rather than empty.
                if (pair.getValue() == null || pair.getValue().size() <= 0) {
                    continue;
                }
                JSONObject tabIssues = new JSONObject();
                tabIssues.put("category_id", pair.getKey());

                JSONArray subItems = new JSONArray();
                for (int i = 0; i < pair.getValue().size(); ++i) {
                    subItems.put(pair.getValue().get(i));
                }
                tabIssues.put("issues", subItems);
                saveData.put(tabIssues);
            }
        } catch (JSONException e) {
        }

        return saveData;
    }

    synchronized static HashMap<String, List<String>> loadTabIssues() {

        HashMap<String, List<String>> listTabIssues = new HashMap<>();

        String dataPath = getDataFile();

        if (FileUtils.fileExists(dataPath)) {
            BufferedInputStream is = null;
            BufferedReader reader = null;
            try {
                is = new BufferedInputStream(new FileInputStream(dataPath));
                reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                StringBuilder buffer = new StringBuilder();

                String line;
                // Lines are joined without separators; the compact JSON text written by
                // saveTabIssues has no line breaks, so nothing is lost.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                // 読み込んだデータをJSON形式で解析
                JSONArray jsonData = new JSONArray(buffer.toString());
                int jsonSize = jsonData.length();
                for (int i = 0; i < jsonSize; ++i) {
                    CategoryIssues issues = new CategoryIssues(jsonData.getJSONObject(i));
                    // A later entry with the same category id replaces an earlier one.
                    listTabIssues.put(issues.getCategoryId(), issues.getIssueIds());
                }
            } catch (Exception e) {
            } finally {
                FileUtils.closeQuietly(is);
                FileUtils.closeQuietly(reader);
            }
        }

        // Returns an empty map when the file does not exist, and the entries parsed so far when
        // reading or parsing fails partway.
        return listTabIssues;
    }

    private static String getDataFile() {
        return AppStorage.getFilePath("tab_issue_data.json");
    }

    static boolean hasUserId() {
        // The raw user id is sanitized first, so an id that sanitizes to empty counts as no user
        // id.
        String userId = PurchaseUtils.sanitizeUserId(AppStore.getInstance().getUserId());
        return !TextUtils.isEmpty(userId);
    }

    synchronized static void saveTabIssues(HashMap<String, List<String>> listTabIssues) {

        JSONArray jsonArray = toJson(listTabIssues);
        if (jsonArray == null) {
            return;
        }

        ByteArrayInputStream bais = null;
        try {
            bais = new ByteArrayInputStream(jsonArray.toString().getBytes("UTF-8"));
            // The whole map is written as the UTF-8 bytes of its JSON text.
            FileUtils.copyStreamToFile(bais, getDataFile());
        } catch (UnsupportedEncodingException e) {
        } finally {
            FileUtils.closeQuietly(bais);
        }
    }
}
