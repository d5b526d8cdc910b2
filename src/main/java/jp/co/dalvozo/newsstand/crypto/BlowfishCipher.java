/*
 * Wraps one JCE Blowfish Cipher built from a CipherMode and a Padding, and encrypts or decrypts
 * whole byte arrays. The constructor joins the toString of both into a transformation string.
 * Every encrypt or decrypt call re-initialises the same Cipher with the key and, for CBC, the IV,
 * so calls on one instance share that Cipher's state. With ZERO padding the class does the padding
 * itself: encrypt fills the input with zero bytes up to a block boundary, and decrypt cuts the
 * plaintext at the first zero byte.
 */
package jp.co.dalvozo.newsstand.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class BlowfishCipher {
	private SecretKeySpec key;
	private IvParameterSpec iv;
	private Cipher cipher;

	public BlowfishCipher(CipherMode cipherMode, Padding padding, byte[] key) {
		this.key = new SecretKeySpec(key, "Blowfish");
		// For example, ecb() with PKCS5 gives "Blowfish/ECB/PKCS5Padding", and cbc(iv) with ZERO
		// gives "Blowfish/CBC/NoPadding".
		String transformation = String.format("Blowfish/%s/%s", cipherMode, padding);
		// The IV stays null for ECB, and that null later selects the init overload that takes no
		// parameter spec.
		if (cipherMode.getIv() != null) {
			this.iv = new IvParameterSpec(cipherMode.getIv());
		}
		try {
			this.cipher = Cipher.getInstance(transformation);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException(e);
		}
	}

	// Cuts the data off at the first zero byte, undoing zero padding.
	private byte[] stripZeros(byte[] input) {
		int input_length = input.length;
		if (input_length == 0) {
			return input;
		}
		// The scan stops at the first zero anywhere in the array, so a plaintext that holds a zero
		// byte of its own is cut off there as well.
		int end = 0;
		while (end < input_length) {
			if (input[end] == (byte) 0x00) {
				break;
			}
			end++;
		}
		return Arrays.copyOfRange(input, 0, end);
	}

	private byte[] padToBlock(byte[] input) {
		int blockSize = cipher.getBlockSize();
		// copyOfRange fills the extra length with zero bytes. With 8-byte blocks, 13 bytes get 3
		// zeros and become 16, while 16 bytes get 8 zeros and become 24.
		int padding = blockSize - (input.length % blockSize);
		if (padding != 0) {
			return Arrays.copyOfRange(input, 0, input.length + padding);
		} else {
			return input;
		}
	}

	public byte[] decrypt(byte[] input) throws InvalidKeyException,
			BadPaddingException, IllegalBlockSizeException {
		byte[] output;
		try {
			if (iv == null) {
				cipher.init(Cipher.DECRYPT_MODE, key);
			} else {
				cipher.init(Cipher.DECRYPT_MODE, key, iv);
			}
			output = cipher.doFinal(input);
			// getAlgorithm returns the full transformation string, so this suffix marks the ZERO
			// padding choice.
			if (cipher.getAlgorithm().endsWith("NoPadding")) {
				output = stripZeros(output);
			}
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedOperationException e) {
			throw new RuntimeException(e);
		}
		return output;
	}

	public byte[] encrypt(byte[] input) throws InvalidKeyException,
			IllegalBlockSizeException {
		byte[] output;
		try {
			// Padding happens before doFinal because NoPadding rejects input that is not a whole
			// number of blocks with IllegalBlockSizeException.
			if (cipher.getAlgorithm().endsWith("NoPadding")) {
				input = padToBlock(input);
			}
			if (iv == null) {
				cipher.init(Cipher.ENCRYPT_MODE, key);
			} else {
				cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			}
			try {
				output = cipher.doFinal(input);
			} catch (BadPaddingException e) {
				throw new RuntimeException(e);
			}
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedOperationException e) {
			throw new RuntimeException(e);
		}
		return output;
	}

	/**
	 * Maps each choice to its JCE padding name. ZERO becomes NoPadding because BlowfishCipher adds
	 * and strips the zeros itself.
	 */
	public enum Padding {
		ZERO, PKCS5;

		@Override
		public String toString() {
			switch (this) {
			case ZERO:
				return "NoPadding";
			case PKCS5:
				return "PKCS5Padding";
			default:
				throw new RuntimeException("Invalid padding.");
			}
		}
	}
}

// vim: set ts=4 sw=4 sts=0:
