/*
 * Holds the parsed issue and publisher parts of an issue response, with lookups that IssueResponse
 * uses. Publisher maps account ids to account items and attribute names to attribute items. An
 * account's attribute field names an attribute, so colour and size are found in two lookups. Issue
 * maps each key of an "acl" object to a group of sheets. Each sheet lists account strings and a
 * rectangle. Every parse method swallows JSONException, so a bad element stops that parse but
 * keeps whatever was stored before it.
 */
package app.bookpage;

import android.graphics.RectF;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class IssueData {

	protected Issue issue;
	protected Publisher publisher;

	/**
	 * Publisher name, id and the account and attribute tables filled by parseDetails.
	 */
	protected static class Publisher {

		protected String name;
		protected String publisherId;	// 出版社ID.

		protected AccountSet accountSet = new AccountSet();
		
		/**
		 * Returns null when no account was stored under this id.
		 */
		public AccountSet.AccountItem findAccount(String account) {
			return accountSet.accounts.get(account);
		}
		
		/**
		 * Looks up by attribute name, which is the value an account item holds in its attribute
		 * field; null if absent.
		 */
		public AccountSet.AttributeItem findAttribute(String attribute) {
			return accountSet.attributes.get(attribute);
		}

		/**
		 * Both "accounts" and "attributes" must be arrays. A missing "accounts" throws before the
		 * attributes are read, so the attribute table stays empty. An account element that is not
		 * an object stops the loop, and accounts already added stay.
		 */
		public void parseDetails(JSONObject jsonObject) {

			try {
				JSONArray users = jsonObject.getJSONArray("accounts");
				int length = users.length();
				if (length > 0) {
					for (int i = 0; i < length; i++) {
						accountSet.addAccount(users.getJSONObject(i));
					}
				}
				JSONArray attrs = jsonObject.getJSONArray("attributes");
				if (attrs.length() > 0) {
					for (int i = 0; i < attrs.length(); i++) {
						accountSet.addAttribute(attrs.getJSONObject(i));
					}
				}
			} catch (JSONException e) {
			}
			
		}

		/**
		 * Two tables keyed by string: accounts by account id and attributes by name.
		 */
		protected static class AccountSet {

			protected HashMap<String, AccountItem> accounts
					= new HashMap<String, IssueData.Publisher.AccountSet.AccountItem>();
			protected HashMap<String, AttributeItem> attributes
					= new HashMap<String, IssueData.Publisher.AccountSet.AttributeItem>();
			
			/**
			 * Missing keys become "". Accounts are keyed by the "account" value, so a later entry
			 * with the same id replaces the earlier one, and entries without an id share the ""
			 * key.
			 */
			public void addAccount(JSONObject item) {
				AccountItem ai = new AccountItem();
				ai.name = item.optString("name", "");
				ai.account = item.optString("account", "");
				ai.attribute = item.optString("attribute", "");
				accounts.put(ai.account, ai);
			}
			
			/**
			 * Keyed by name, so a repeated name keeps the last entry. Size and colour stay strings
			 * here and are converted by IssueResponse.
			 */
			public void addAttribute(JSONObject item) {
				AttributeItem ai = new AttributeItem();
				ai.name = item.optString("name", "");
				ai.size = item.optString("size", "");
				ai.color = item.optString("color", "");
				attributes.put(ai.name, ai);
			}

			protected static class AccountItem {
				protected String name;
				protected String account;
				protected String attribute;
				@Override
				public String toString() {
					StringBuilder sb = new StringBuilder();
					sb.append("{");
					sb.append(" name=").append(name);
					sb.append(", account=").append(account);
					sb.append(", attribute=").append(attribute);
					sb.append(" }");
					return sb.toString();
				}
			}

			protected static class AttributeItem {
				protected String name;
				protected String color;
				protected String size;
				@Override
				public String toString() {
					StringBuilder sb = new StringBuilder();
					sb.append("{");
					sb.append(" name=").append(name);
					sb.append(", size=").append(size);
					sb.append(", color=").append(color);
					sb.append(" }");
					return sb.toString();
				}
			}
			
		};

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("{");
			sb.append(" name=").append(name);
			sb.append(", publisherId=").append(publisherId);
			sb.append(" }");
			return sb.toString();
		}
		
	};

	/**
	 * Issue id, title and the sheet groups parsed from the "acl" object.
	 */
	protected static class Issue {

		protected String issueId;
		protected String title;

		/**
		 * LinkedHashMap keeps groups in the order parseSheets inserted them.
		 */
		protected LinkedHashMap<String, SheetGroup> permittedSheetMap
				= new LinkedHashMap<String, IssueData.Issue.SheetGroup>();

		/**
		 * Returns null for a key that had no sheets, which IssueResponse.isAccessible treats as
		 * not accessible.
		 */
		public SheetGroup getSheetGroup(String message) {
			return permittedSheetMap.get(message);
		}

		/**
		 * Every key of the object must map to an array of objects. A key whose value is not an
		 * array throws and ends the loop, so keys after it are not read.
		 */
		public void parseSheets(JSONObject jsonObject) {

			try {
				Iterator<String> keys = jsonObject.keys();
				while(keys.hasNext()) {
					String key = keys.next();
					JSONArray value = jsonObject.getJSONArray(key);
					int length = value.length();
					SheetGroup sheetGroup = new SheetGroup();
					for (int i = 0; i < length; i++) {
						sheetGroup.addSheet(value.getJSONObject(i));
						// One group per key collects every array element; an empty array
						// stores nothing.
						permittedSheetMap.put(key, sheetGroup);
					}
				}
			} catch (JSONException e) {
			}

		};
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("{");
			sb.append(" issueId=").append(issueId);
			sb.append(", title=").append(title);
			sb.append(", permittedSheetMap.size()=").append(permittedSheetMap.size());
			sb.append(" }");
			return sb.toString();
		}

		/**
		 * One permitted region: the account strings and a rectangle, which stays all zero unless a
		 * "rect" array of at least four numbers is given.
		 */
		public static class PermittedSheet {
			protected ArrayList<String> accounts = new ArrayList<String>();
			protected RectF rect = new RectF();
			@Override
			public String toString() {
				StringBuilder sb = new StringBuilder();
				sb.append("{");
				sb.append(" accounts=").append(accounts);
				sb.append(", rect=").append(rect);
				sb.append(" }");
				return sb.toString();
			}
		};

		protected static class SheetGroup {

			protected ArrayList<PermittedSheet> sheets = new ArrayList<IssueData.Issue.PermittedSheet>();
			
			/**
			 * The sheet is added even when parsing fails partway, so it may hold only some
			 * accounts or a zero rectangle. A missing "accounts" array skips the rect read as
			 * well.
			 */
			public void addSheet(JSONObject jsonObject) {
				
				PermittedSheet sheet = new PermittedSheet();
				try {
					JSONArray accounts = jsonObject.getJSONArray("accounts");
					int length = accounts.length();
					if (length > 0) {
						for (int i = 0; i < length; i++) {
							sheet.accounts.add((String) accounts.get(i));
						}
					}
					JSONArray rectArray = jsonObject.getJSONArray("rect");
					if (rectArray.length() >= 4) {
						// A non-numeric value throws JSONException, which the catch below
						// handles.
						float left = BigDecimal.valueOf(rectArray.getDouble(0)).floatValue();
						float top = BigDecimal.valueOf(rectArray.getDouble(1)).floatValue();
						float right = BigDecimal.valueOf(rectArray.getDouble(2)).floatValue();
						float bottom = BigDecimal.valueOf(rectArray.getDouble(3)).floatValue();
						sheet.rect.set(left, top, right, bottom);
					}
				} catch (JSONException e) {
				}
				sheets.add(sheet);

			}

		};
	};

}
