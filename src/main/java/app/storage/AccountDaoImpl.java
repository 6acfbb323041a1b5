/*
 * Stores Account2 rows in the subscriptionAccount table, where account name and password are
 * encrypted blobs. Lookups and deletes re-encrypt the given name through a throwaway Account2 and
 * match the blob as a hex literal. saveAccount tries an insert and falls back to an update when
 * the insert breaks a constraint, with both inside one outer transaction.
 */
package app.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

class AccountDaoImpl implements AccountDao {
	final private static char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private SQLiteDatabase database = null;
	
	AccountDaoImpl(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * Emits two lowercase hex digits per byte, high nibble first. For example, byte -93 masks to
	 * 163, giving 'a' from 163>>>4=10 and '3' from 163&0x0f=3, so "a3".
	 */
	private String toHex(byte[] data) {
		char[] chars = new char[data.length * 2];
		for (int i = 0; i < data.length; ++i) {
			final int b = data[i] & 0xff;
			chars[i * 2] = HEX_DIGITS[b >>> 4];
			chars[i * 2 + 1] = HEX_DIGITS[b & 0x0f];
		}
		return new String(chars);
	}

	@Override
	public Cursor queryAccount(String account) {
		String[] columns = {
				"_id",
				"_account",
				"_password",
		};
		Account2 dummy = new Account2();
		dummy.setAccount(account);
		final String whereClause = String.format("%1$s = x'%2$s'",
				"_account",
				toHex(dummy.getEncryptedAccount()));
		return database.query("subscriptionAccount", 
				columns, whereClause, null, null, null, null);
	}
	
	@Override
	public Cursor queryAllAccounts() {
		String[] columns = {
				"_id",
				"_account",
				"_password",
		};
		return database.query("subscriptionAccount", 
				columns, null, null, null, null, null);
	}

	@Override
	public int deleteAccount(String account) {
		Account2 dummy = new Account2();
		dummy.setAccount(account);
		final String whereClause = String.format("%1$s = x'%2$s'",
				"_account", 
				toHex(dummy.getEncryptedAccount()));
		return database.delete("subscriptionAccount", 
				whereClause, null);
	}

	/**
	 * The insert and any fallback update share this transaction. The fallback works because
	 * insertAccount marks its nested transaction successful before rethrowing. The update then
	 * replaces password and extras on the row whose _account blob matches.
	 */
	@Override
	public void saveAccount(Account2 account) {
		database.beginTransaction();
		try {
			insertAccount(account);
			database.setTransactionSuccessful();
		} catch (SQLiteConstraintException e) {
			updateAccount(account);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
	
	/**
	 * Returns the new row id. A constraint failure is rethrown to the caller after the nested
	 * transaction ends.
	 */
	public long insertAccount(Account2 account) {
		long id = -1;
		SQLiteStatement statement = null;
		database.beginTransaction();
		try {
			String sql = "INSERT INTO subscriptionAccount (_account, _password, _extra_string1, _extra_integer1) VALUES (?, ?, ?, ?);";
			statement = database.compileStatement(sql);
			statement.bindBlob(1, account.getEncryptedAccount());
			statement.bindBlob(2, account.getEncryptedPassword());
			statement.bindString(3, account.getExtraString());
			statement.bindLong(4, account.getExtraInteger());
			id = statement.executeInsert();
			database.setTransactionSuccessful();
		} catch (SQLiteConstraintException e) {
			// the failed insert wrote nothing; keep an enclosing transaction usable
			database.setTransactionSuccessful();
			throw e;
		} finally {
			if (statement != null) {
				statement.close();
			}
			database.endTransaction();
		}
		return id;
	}
	
	/**
	 * Matches on the encrypted account blob and leaves the name itself unchanged; the count of
	 * changed rows is not returned.
	 */
	public void updateAccount(Account2 account) {
		SQLiteStatement statement = null;
		database.beginTransaction();
		try {
			String sql = "UPDATE subscriptionAccount SET _password=?,_extra_string1=?,_extra_integer1=? WHERE _account = ?";
			statement = database.compileStatement(sql);
			statement.bindBlob(1, account.getEncryptedPassword());
			statement.bindString(2, account.getExtraString());
			statement.bindLong(3, account.getExtraInteger());
			statement.bindBlob(4, account.getEncryptedAccount());
			statement.executeUpdateDelete();
			database.setTransactionSuccessful();
		} finally {
			if (statement != null) {
				statement.close();
			}
			database.endTransaction();
		}
	}
}
