package issue.sync;

import app.storage.PurchaseUtils;

/**
 * Holds an issue ID and its removal flag.
 */
public class IssueEntry {
	private String  issueId;
	private boolean removed;

	/**
	 * Creates entry instance.
	 * 
	 * @param issueId the issueId
	 * @param removed whether the issue is removed
	 */
	public IssueEntry(String issueId, boolean removed) {
		this.issueId = issueId;
		this.removed = removed;
	}

	/**
	 * Gets the issue ID.
	 * 
	 * @return the issue ID
	 */
	public String getIssueId() {
		return issueId;
	}

	/**
	 * Gets whether the issue is downloaded.
	 * 
	 * @return whether the issue is downloaded
	 */
    boolean isDownloaded() {
		// Downloaded means the stored status equals 64, the same value IssueSync passes to
		// addIssue when it adds an issue; any other status counts as not downloaded.
		return PurchaseUtils.getState(issueId) == 64;
	}

	/**
	 * Gets whether the issue is marked as removed.
	 * 
	 * @return whether the issue is removed
	 */
	public boolean isRemoved() {
		return removed;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "{ issueId=" + getIssueId() + ", removed=" + isRemoved() + " }";
	}
}
