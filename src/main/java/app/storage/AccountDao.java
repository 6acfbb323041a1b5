/*
 * Declares account lookup, listing, deletion and save operations over a database.
 */
package app.storage;

import android.database.Cursor;

interface AccountDao {
	Cursor queryAccount(String account);
	Cursor queryAllAccounts();
	int deleteAccount(String account);
	void saveAccount(Account2 account);
}
