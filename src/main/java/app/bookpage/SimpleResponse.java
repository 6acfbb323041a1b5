/*
 * Parses a response that only reports an error object and sets the inherited success flag when its
 * error_code is 0.
 */
package app.bookpage;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleResponse extends BaseResponse {
	
	public void parseResult(String jsonStr) {

		try {

			// Malformed JSON or a missing "error" object is swallowed, and success keeps its prior
			// value.
			JSONObject jsonObject = new JSONObject(jsonStr);
			JSONObject error = jsonObject.getJSONObject("error");
			
			parseError(error);

			if (getErrorCode() == 0) {
				super.setSuccess(true);
			}
			
		} catch (JSONException e) {
			
		}

	}

}
