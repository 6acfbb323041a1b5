package issue.sync;

import android.text.TextUtils;

import jp.ractive.lesnouvellesesthetiques.R;

import app.store.AppStore;
import app.core.AppContextHolder;
import app.core.Preferences;
import app.model.Subscription;
import app.model.Issue;
import app.storage.PurchaseUtils;

/**
 * Class for issue sync handling.
 */
public class IssueSync {
	/**
	 * Applies an issue sync response.
	 * 
	 * @param response the JSON response
	 * @param callback a callback for the issue sync result
	 */
	public static void syncIssues(String response, IssueCallback callback) {
		if (!TextUtils.isEmpty(response)) {
			IssueResponse issueResponse = new IssueResponse(response);

			// For an invalid response the lists are empty and no token check runs, but onResult is
			// still called below.
			if (issueResponse.isValid()) {  // Response has `issues` or `overdownloaded` tags
				for (IssueEntry entry : issueResponse.getIssues()) {
					// Known issues are only ever removed, and only if also downloaded; unknown
					// issues are only ever added, and only if the store has them.
					if (PurchaseUtils.isStored(entry.getIssueId())) {
						if (entry.isRemoved() && entry.isDownloaded()) {
							PurchaseUtils.delete(entry.getIssueId());
						}
					} else {
						if (!entry.isRemoved()) {
							Issue issue = AppStore.getInstance().getIssue(entry.getIssueId());
							if (issue != null) {
								PurchaseUtils.setState(issue, 64);
							}
						}
					}
				}

				// The stored credential is read before the save below, so the check can still see
				// the token that was there before this response.
				Subscription credit =
						PurchaseUtils.getSubscription("niconico");

				if (!TextUtils.isEmpty(issueResponse.getRefreshTokenId())) {
					PurchaseUtils.saveCredential("niconico", issueResponse.getRefreshTokenId());
				}

				// A stored token with no token in the response is reported as error "2", and
				// onResult is skipped; the issue changes above are already applied.
				if (credit != null &&
						!TextUtils.isEmpty(credit.getToken()) &&
						TextUtils.isEmpty(issueResponse.getRefreshTokenId())) {
					if (callback != null) {
						callback.onError("2");  // Stored token but none in the response
					}
					return;
				}
			}

			if (callback != null) {
				callback.onResult(issueResponse.getResult(),
								  issueResponse.getIssues(),
								  issueResponse.getOverdownloaded());
			}
		} else {
			if (callback != null) {
				callback.onError("-1");   // Empty response
			}
		}
	}

	/**
	 * Issue sync by digital ID request
	 * 
	 * @param response the JSON response
	 * @param refreshTokenType the refresh token type
	 * @param refreshTokenId the refresh token ID
	 * @param callback a callback for the issue sync result
	 */
	public static void applyResponse(String response, String refreshTokenType, String refreshTokenId, IssueCallback callback) {
		if (!TextUtils.isEmpty(response)) {
			IssueResponse issueResponse = new IssueResponse(response);

			// Only results "0" and "3002" change stored issues. Unlike syncIssues, a removed entry
			// is never added, even if it is not held yet.
			if (issueResponse.getResult().equals("0") ||
				issueResponse.getResult().equals("3002")) {
				for (IssueEntry entry : issueResponse.getIssues()) {
					if (PurchaseUtils.isStored(entry.getIssueId()) ||
						entry.isRemoved()) {
						if (entry.isRemoved() && entry.isDownloaded()) {
							PurchaseUtils.delete(entry.getIssueId());
						}
					} else {
						Issue issue = AppStore.getInstance().getIssue(entry.getIssueId());
						if (issue != null) {
							PurchaseUtils.setState(issue, 64);
						}
					}
				}
			}

			int lastResponseCode;
			try {
				lastResponseCode = Integer.parseInt(issueResponse.getResult());
			} catch (NumberFormatException e) {
				// A result that is not numeric maps to 9999, which falls outside every branch
				// below, so the credential stays unchanged.
				lastResponseCode = 9999;
			}

			// Result 0 or any result from 3000 to 3999 saves the credential; 2002 deletes it. For
			// example, 3500 saves it but changes no issues.
			if (issueResponse.getResult().equals("0") ||
				lastResponseCode >= 3000 && lastResponseCode < 4000) {
				PurchaseUtils.saveCredential(refreshTokenType,
								refreshTokenId);
			} else if (lastResponseCode == 2002) {
				PurchaseUtils.deleteSubscription(refreshTokenType);
			}

			if (callback != null) {
				callback.onResult(issueResponse.getResult(),
								  issueResponse.getIssues(),
								  issueResponse.getOverdownloaded());
			}
		} else {
			if (callback != null) {
				callback.onError("-1");
			}
		}
	}

	/**
	 * Gets the OAuth type
	 * 
	 * @return the OAuth type
	 */
	public static int getOauthType() {
		// Config 0 gives basic auth only when the preference allows it; otherwise it is -1, which
		// isValidOauthType treats as none.
		switch (AppContextHolder.getInstance()
				.getContext().getResources().getInteger(R.integer.digital_id_oauth_type)) {
			case 0:
				return Preferences.getInstance().isBasicAuthEnabled() ? 0 : -1;
			case 1:
				return 1;
			default:
				return -1;
		}
	}

	
	/**
	 * Gets the name of the specified OAuth type
	 * 
	 * @param oauthType the OAuth type
	 * @return the name of the OAuth type
	 */
	public static String oauthTypeName(int oauthType) {
		switch (oauthType) {
			case -1:
				return "NONE";
			case 0:
				return "BASIC";
			case 1:
				return "NICONICO";
			default:
				return "UNKNOWN";
		}
	}

	/**
	 * Returns whether an OAuth type is configured
	 * 
	 * @return whether an OAuth type is configured
	 */
	public static boolean isOauthEnabled() {
		// This checks the raw config value, so config 0 still counts as enabled even when
		// getOauthType returns -1.
		return AppContextHolder.getInstance()
				.getContext().getResources().getInteger(R.integer.digital_id_oauth_type) != -1;
	}

	/**
	 * Returns whether the specified OAuth type is valid
	 * 
	 * @param oauthType the OAuth type
	 * @return whether the OAuth type is valid
	 */
	public static boolean isValidOauthType(int oauthType) {
		return oauthType != -1;
	}
}
