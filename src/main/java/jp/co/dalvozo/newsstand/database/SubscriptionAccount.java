/*
 * Holds one account's credentials only in encrypted form: setAccount and setPassword encrypt plain
 * strings with a BlowfishCipher, and getAccount and getPassword decrypt them back. createCipher
 * builds a new cipher from the same fixed inputs on every call, which lets SqliteAccountDao
 * encrypt a plain account again and match it against the stored blob. Checked crypto exceptions
 * are rethrown as RuntimeException.
 */
package jp.co.dalvozo.newsstand.database;

import android.provider.BaseColumns;
import android.util.Base64;

import java.io.Serializable;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import jp.co.dalvozo.newsstand.base.Rot13Codec;
import jp.co.dalvozo.newsstand.crypto.BlowfishCipher;
import jp.co.dalvozo.newsstand.crypto.BlowfishCipher.Padding;
import jp.co.dalvozo.newsstand.crypto.CipherMode;
import jp.co.dalvozo.newsstand.util.StringUtils;

class SubscriptionAccount implements BaseColumns, Serializable {
	private int rowId;
	private byte[]  encryptedAccount = null;
	private byte[]  encryptedPassword = null;
	private String  extraString = null;
	private int extraInteger = 0;

	/**
	 * A new instance per call means no cipher state is shared between encrypt and decrypt calls.
	 */
	private BlowfishCipher createCipher() {
		byte[] iv = Base64.decode( Rot13Codec.decode( "N2pCD8UezQPnpBI+N6w0BL22bUHfQkvQn60DCb9ARE38clcwO+egHN==" ), Base64.DEFAULT );
		CipherMode cipherMode = CipherMode.cbc( "abcdefgh".getBytes() );
		return new BlowfishCipher(cipherMode, Padding.PKCS5, iv);
	}

	public int getRowId() {
		return rowId;
	}

	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	public void setAccount(final String account) {
		final BlowfishCipher crypt = createCipher();
		try {
			// getBytes uses the platform default charset, as does new String in getAccount, so a
			// round-trip depends on both sides sharing it.
			encryptedAccount = crypt.encrypt(account.getBytes());
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		} catch (IllegalBlockSizeException e) {
			throw new RuntimeException(e);
		}
	}

	/* default */void setEncryptedAccount(byte[] encryptedAccount) {
		// Stores the bytes as given without encrypting, so they must already be cipher output,
		// such as a blob read back from the table.
		this.encryptedAccount = encryptedAccount;
	}

	public String getAccount() {
		final BlowfishCipher crypt = createCipher();
		try {
			return new String(crypt.decrypt(encryptedAccount));
		} catch (BadPaddingException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		} catch (IllegalBlockSizeException e) {
			throw new RuntimeException(e);
		}
	}

	public void setPassword(final String password) {
		final BlowfishCipher crypt = createCipher();
		try {
			this.encryptedPassword = crypt.encrypt(password.getBytes());
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		} catch (IllegalBlockSizeException e) {
			throw new RuntimeException(e);
		}
	}

	/* default */void setEncryptedPassword(byte[] encryptedPassword) {
		this.encryptedPassword = encryptedPassword;
	}

	public String getPassword() {
		final BlowfishCipher crypt = createCipher();
		try {
			return new String(crypt.decrypt(encryptedPassword));
		} catch (BadPaddingException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		} catch (IllegalBlockSizeException e) {
			throw new RuntimeException(e);
		}
	}

	/* default */ byte[] getEncryptedAccount() {
		return encryptedAccount;
	}

	/* default */ byte[] getEncryptedPassword() {
		return encryptedPassword;
	}

	public String getExtraString() {
		return StringUtils.nullToEmpty(extraString);
	}

	public int getExtraInteger() {
		return extraInteger;
	}

	@Override
	public String toString() {
		// Masks account and password so this string never holds either value.
		return "{ rowId=" + getRowId()
				+ ", account=****, password=****"
				+ " }";
	}

}
