/*
 * Holds one account row's type, extra values, account name and password, keeping the name and
 * password only as encrypted bytes. The public string setters encrypt through a cipher built by
 * newCipher, and the public getters decrypt the same way. The package-private byte accessors pass
 * the stored bytes to and from the database layer untouched, and cipher failures are rethrown as
 * RuntimeException.
 */
package app.storage;

import android.provider.BaseColumns;
import android.util.Base64;

import app.base.Rot13Codec;
import app.common.StringUtils;
import app.crypto.CipherKey;
import app.crypto.PaddedCipher;

import java.io.Serializable;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

class Account2 implements Serializable, BaseColumns {
	private int accountType;
	private int extraInteger;
	private String extraString;
	private byte[] encryptedAccount;
	private byte[] encryptedPassword;

	/**
	 * Builds a new cipher from a fixed IV and a fixed key on each call, so every encrypt and
	 * decrypt uses the same configuration. AccountDaoImpl's lookups need setAccount to give the
	 * same bytes for the same name.
	 */
	private PaddedCipher newCipher() {
		final byte[] iv = Base64.decode(Rot13Codec.decodeRot13(
				"N2pCD8UezQPnpBI+N6w0BL22bUHfQkvQn60DCb9ARE38clcwO+egHN=="), 
				Base64.DEFAULT);
		try {
			CipherKey key = CipherKey.of("abcdefgh".getBytes());
			PaddedCipher cipher = new PaddedCipher(key, 
					PaddedCipher.Padding.PKCS5, iv);
			return cipher;
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		}
	}

	public Account2() {
		extraString = null;
		extraInteger = 0;
		encryptedAccount = null;
		encryptedPassword = null;
	}

	public int getAccountType() {
		return accountType;
	}

	/**
	 * Decrypts encryptedAccount and decodes it with the platform default charset, matching the
	 * default-charset encoding in setAccount.
	 */
	public String getAccount() {
		PaddedCipher cipher = newCipher();
		try {
			return new String(cipher.decrypt(encryptedAccount));
		} catch (BadPaddingException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		} catch (IllegalBlockSizeException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns the stored array itself for database binding.
	 */
	byte[] getEncryptedAccount() {
		return encryptedAccount;
	}
	
	/**
	 * Never null, because insert and update bind it with bindString.
	 */
	public String getExtraString() {
		return StringUtils.nullToEmpty(extraString);
	}
	
	public int getExtraInteger() {
		return extraInteger;
	}

	public String getPassword() {
		PaddedCipher cipher = newCipher();
		try {
			return new String(cipher.decrypt(encryptedPassword));
		} catch (BadPaddingException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		} catch (IllegalBlockSizeException e) {
			throw new RuntimeException(e);
		}
	}
	
	byte[] getEncryptedPassword() {
		return encryptedPassword;
	}
	
	public void setAccountType(int accountType) {
		this.accountType = accountType;
	}
	
	void setEncryptedAccount(byte[] account) {
		encryptedAccount = account;
	}
	
	/**
	 * Overwrites encryptedAccount; a null account throws NullPointerException from getBytes.
	 */
	public void setAccount(String account) {
		PaddedCipher cipher = newCipher();
		try {
			encryptedAccount = cipher.encrypt(account.getBytes());
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		} catch (IllegalBlockSizeException e) {
			throw new RuntimeException(e);
		}
	}
	
	void setEncryptedPassword(byte[] password) {
		encryptedPassword = password;
	}
	
	public void setPassword(String password) {
		PaddedCipher cipher = newCipher();
		try {
			encryptedPassword = cipher.encrypt(password.getBytes());
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		} catch (IllegalBlockSizeException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{ ");
		sb.append("account=").append(getAccount());
		sb.append(", password=").append(getPassword());
		sb.append(" }");
		return sb.toString();
	}

}
