/*
 * Parses an issue response into IssueData and answers queries on it. parseIssue reads the error
 * object and, when the error code is 0, builds a fresh IssueData from "issue_info" and
 * "publisher_info". Only then does it set success. isAccessible and the attribute getters read
 * that data afterwards, so they reflect the last successful parse.
 */
package app.bookpage;

import android.graphics.Color;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class IssueResponse extends BaseResponse {

	private IssueData data = new IssueData();
	
	/**
	 * Colour is found in two steps: account id to account item, then the account's attribute name
	 * to attribute item.
	 */
	public int getAttributeColor(String accountId) {
		
		if (data.publisher != null) {
			IssueData.Publisher.AccountSet.AccountItem accountItem = data.publisher.findAccount(accountId);
			if (accountItem != null) {
				IssueData.Publisher.AccountSet.AttributeItem attrItem
						= data.publisher.findAttribute(accountItem.attribute);
				if (attrItem != null && !TextUtils.isEmpty(attrItem.color)) {
					// Color.parseColor throws IllegalArgumentException on an unparseable string;
					// an empty default for a missing color is not passed to it.
					return Color.parseColor(attrItem.color);
				}
			}
		}
		// Integer.MAX_VALUE means no publisher, no account with this id, no attribute named by
		// it, or no color in that attribute.
		return Integer.MAX_VALUE;

	}
	
	/**
	 * Same two-step lookup as getAttributeColor, returning the attribute's size string as an int.
	 */
	public int getAttributeSize(String accountId) {
		
		if (data.publisher != null) {
			IssueData.Publisher.AccountSet.AccountItem accountItem = data.publisher.findAccount(accountId);
			if (accountItem != null) {
				IssueData.Publisher.AccountSet.AttributeItem attrItem
						= data.publisher.findAttribute(accountItem.attribute);
				if (attrItem != null) {
					return Integer.parseInt(attrItem.size);
				}
			}
		}
		return Integer.MAX_VALUE;

	}

	/**
	 * True only after a successful parse and when the "acl" object had a non-empty array under
	 * this key.
	 */
	public boolean isAccessible(String message) {
		return isSuccess()
			&& data.issue != null
			&& data.issue.getSheetGroup(message) != null;

	}

	/**
	 * An empty or null string resets to failure. Otherwise the "error" object is required; without
	 * it the JSONException skips all parsing.
	 */
	public void parseIssue(String jsonStr) {
		
		if (TextUtils.isEmpty(jsonStr)) {
			reset();
			return;
		}

		try {
			
			JSONObject jsonObject = new JSONObject(jsonStr);
			
			// error info
			parseError(jsonObject.getJSONObject("error"));

			if (getErrorCode() == 0) {
				
				// The new IssueData is assigned before the parts are read. A JSONException later
				// leaves it partly filled while success stays unset by this call.
				data = new IssueData();
				
				// issue info
				if (jsonObject.isNull("issue_info") == true) {
					data.issue = new IssueData.Issue();
				} else {
					JSONObject issueInfo = jsonObject.getJSONObject("issue_info");
					data.issue = new IssueData.Issue();
					data.issue.issueId = issueInfo.optString("issue_id", "");
					data.issue.title = issueInfo.optString("title", "");
					if (issueInfo.has("acl")) {
						data.issue.parseSheets(issueInfo.getJSONObject("acl"));
					}
				}

				// publisher info
				if (jsonObject.isNull("publisher_info") == true) {
					data.publisher = new IssueData.Publisher();
				} else {
					JSONObject publisherInfo = jsonObject.getJSONObject("publisher_info");
					data.publisher = new IssueData.Publisher();
					data.publisher.name = publisherInfo.optString("name", "");
					data.publisher.publisherId = publisherInfo.optString("publisher_id", "");
					if (publisherInfo.has("account_info")) {
						data.publisher.parseDetails(publisherInfo.getJSONObject("account_info"));
					}
				}
				
				super.setSuccess(true);

			}

		} catch (JSONException e) {

		}

	}

}
