/*
 * Base for the response parsers below. It keeps an error code and message read from a response's
 * "error" object. The constructor and reset set the success flag inherited from AuthManager to
 * false and the code to -1, which subclasses then test against 0 to decide success.
 */
package app.bookpage;

import org.json.JSONException;
import org.json.JSONObject;

import auth.AuthManager;

abstract class BaseResponse extends AuthManager {

	private ErrorInfo error;
	
	public BaseResponse() {
		super();
		reset();
	}
	
	public void reset() {
		super.setSuccess(false);
		this.error = new ErrorInfo();
	}
	
	public int getErrorCode() {
		return error.errorCode;
	}
	
	/**
	 * Each key is read in turn. If a key is missing or has the wrong type, the JSONException is
	 * swallowed and that field keeps its earlier value: -1 and "" right after reset.
	 */
	public void parseError(JSONObject jsonObject) {
		try {
			error.errorCode = jsonObject.getInt("error_code");
			error.errorMessage = jsonObject.getString("error_message");
		} catch (JSONException e) {
		}
	}
	
	/**
	 * エラーコード・メッセージを格納するクラス.
	 */
	protected class ErrorInfo {
		private int errorCode;
		private String errorMessage;

		public ErrorInfo() {
			this(-1, "");
		}

		public ErrorInfo(int errorCode, String errorMessage) {
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}
	}

}
