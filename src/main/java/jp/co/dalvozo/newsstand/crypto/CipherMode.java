/*
 * Picks the Blowfish block mode: ECB is one shared instance with no IV, while CBC carries an
 * 8-byte IV, which matches the Blowfish block size. toString gives the name that BlowfishCipher
 * puts into its transformation string.
 */
package jp.co.dalvozo.newsstand.crypto;

public final class CipherMode {
	private final byte[] iv;

	private static final CipherMode ECB_MODE = new CipherMode(null);

	private CipherMode(byte[] iv) {
		this.iv = iv;
	}

	public static CipherMode ecb() {
		return ECB_MODE;
	}

	public static CipherMode cbc(byte[] initializationVector) {
		if (initializationVector.length != 8) {
			throw new IllegalArgumentException("The length of initializationVector must be 8.");
		}
		return new CipherMode(initializationVector);
	}

	public byte[] getIv() {
		return iv;
	}

	@Override
	public String toString() {
		return (iv == null) ? "ECB" : "CBC";
	}
}

// vim: set ts=4 sw=4 sts=0:
