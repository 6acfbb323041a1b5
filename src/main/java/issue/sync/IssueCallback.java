package issue.sync;

import java.util.List;

/**
 * A callback for receiving the result of issue sync.
 *
 */
public interface IssueCallback {
	/**
	 * The method <code>onResult</code> is invoked when the issue sync is completed.
	 * 
	 * @param response the result code
	 * @param issueList the list of issues
	 * @param overdownloadedIssueList the list of overdownloaded issues
	 */
	void onResult(String response, List<IssueEntry> issueList, List<IssueEntry> overdownloadedIssueList);

	/**
	 * The method <code>onError</code> is invoked when the issue sync fails.
	 * 
	 * @param response the result code
	 */
	void onError(String response);
}
