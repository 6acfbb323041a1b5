package issue.sync;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.ApiResponse;

/**
 * Class for issue response handling
 */
class IssueResponse extends ApiResponse {
	private List<IssueEntry> issues = new ArrayList<>();
	private List<IssueEntry> overdownloaded = new ArrayList<>();
	private String refreshTokenId;

	/**
	 * IssueResponse constructor
	 * 
	 * @param response the response JSON
	 */
	IssueResponse(String response) {
		try {
			JSONObject json = new JSONObject(response);
			// optString gives an empty string when result is absent, so getResult() is never null
			// once parsing reaches here.
			setResult(json.optString("result"));

			if (json.has("refresh_token_id")) {
				refreshTokenId = json.optString("refresh_token_id");
			}

			if (json.has("issues")) {
				JSONArray issues = json.getJSONArray("issues");
				for (int i = 0; i < issues.length(); i++) {
					JSONObject issue = issues.getJSONObject(i);
					// A missing issue_id becomes "unknown" and a missing removed flag becomes
					// false, so each array element always yields one entry.
					this.issues.add(new IssueEntry(issue.optString("issue_id", "unknown"), issue.optBoolean("removed", false)));
				}
				// Validity is set only once an issues or overdownloaded array has been parsed in
				// full; a response carrying just a result is not valid.
				setValid(true);
			}

			if (json.has("overdownloaded")) {
				JSONArray issues = json.getJSONArray("overdownloaded");
				for (int i = 0; i < issues.length(); i++) {
					JSONObject issue = issues.getJSONObject(i);
					overdownloaded.add(new IssueEntry(issue.optString("issue_id", "unknown"), issue.optBoolean("removed", false)));
				}
				setValid(true);
			}
		} catch (JSONException e) {
			// Parsing stops at the first malformed part; what was read so far is kept
		}
	}

	/**
	 * Returns the list of IssueEntries with the `issues` tag.
	 *
	 * @return list of IssueEntries
	 */
	List<IssueEntry> getIssues() {
		return issues;
	}

	/**
	 * Returns the list of IssueEntries with the `overdownloaded` tag.
	 *
	 * @return list of IssueEntries
	 */
	List<IssueEntry> getOverdownloaded() {
		return overdownloaded;
	}

	/**
	 * Returns the `refresh_token_id` tag.
	 *
	 * @return The refresh token ID
	 */
	String getRefreshTokenId() {
		return refreshTokenId;
	}
}
