package app.storage;

/**
 * Where a post was made from: book, issue and viewer mode, with two spare values.
 */
class PostHistoryLocation {
	private String bookId = "";
	private String issueId = "";
	private int viewerMode;
	private String extraString = "";
	private int extraInteger;

	public String getBookId() {
		return bookId;
	}

	public String getIssueId() {
		return issueId;
	}

	public int getViewerMode() {
		return viewerMode;
	}

	public String getExtraString() {
		return extraString;
	}

	public int getExtraInteger() {
		return extraInteger;
	}
}
