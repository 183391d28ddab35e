/*
 * Encrypts field values under a hex site key and decrypts them again. Every Encrypt overload ends
 * in the byte form, which puts a fresh random 16-byte IV in front of the AES/CBC cipher text and
 * Base64-encodes the pair. DecryptBytes splits that layout apart, and Decrypt (UTF-8 text) and
 * DecryptObject (Java serialization) build on it. GenHashKey is a separate static helper that
 * makes a fixed-length key of letters and digits from text.
 */
package com.telvefen.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Field encryption with the site key (telvefen.site.key, hex): AES in CBC mode with a random
 * IV in front of each cipher text, armored as Base64.
 */
public class PxCrypto
{
	protected SecretKeySpec m_cKey;
	protected SecureRandom m_cRandom = new SecureRandom();

	public PxCrypto(String strHexKey) throws Exception
	{
		// A null key or an odd number of hex characters is rejected here, because every byte needs
		// two digits.
		if ((null == strHexKey) || (0 != strHexKey.length() % 2))
			throw new Exception("The site key (telvefen.site.key) must be set as hex digits");
		byte abKey[] = new byte[strHexKey.length() / 2];
		// A pair that is not hex makes Integer.parseInt throw NumberFormatException, which leaves
		// the constructor.
		for (int i=0; i<abKey.length; ++i)
			abKey[i] = (byte)Integer.parseInt(strHexKey.substring(2 * i, 2 * i + 2), 16);
		m_cKey = new SecretKeySpec(abKey, "AES");
		// This trial init makes a key that is not 16, 24 or 32 bytes fail at construction instead
		// of at the first Encrypt.
		Cipher.getInstance("AES/CBC/PKCS5Padding").init(Cipher.ENCRYPT_MODE, m_cKey);
	}

	/* *********** ENCRYPTION *************************************** */

	public String Encrypt(byte ab[])
	{
		// A new IV on each call gives different cipher text for the same input. Any failure is
		// rethrown unchecked, so callers have no checked exception to handle.
		try {
			byte abIv[] = new byte[16];
			m_cRandom.nextBytes(abIv);
			Cipher cCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cCipher.init(Cipher.ENCRYPT_MODE, m_cKey, new IvParameterSpec(abIv));
			byte abCipher[] = cCipher.doFinal(ab);
			byte abOut[] = new byte[abIv.length + abCipher.length];
			System.arraycopy(abIv, 0, abOut, 0, abIv.length);
			System.arraycopy(abCipher, 0, abOut, abIv.length, abCipher.length);
			return Base64.getEncoder().encodeToString(abOut);
		} catch (Exception cEx) {
			throw new IllegalStateException("Encryption failed: " + cEx.getMessage(), cEx);
		}
	}

	/**
	 * The text is encoded as UTF-8 to match how Decrypt decodes it.
	 */
	public String Encrypt(String str)
	{
		return Encrypt(str.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Encrypt a serializable object, such as a Properties
	 */
	public String Encrypt(Serializable cObject)
	{
		try {
			ByteArrayOutputStream cBytes = new ByteArrayOutputStream();
			ObjectOutputStream cOut = new ObjectOutputStream(cBytes);
			cOut.writeObject(cObject);
			cOut.close();
			return Encrypt(cBytes.toByteArray());
		} catch (java.io.IOException cEx) {
			throw new IllegalStateException("Encryption failed: " + cEx.getMessage(), cEx);
		}
	}

	/* *********** DECRYPTION *************************************** */

	public byte[] DecryptBytes(String strCipher) throws Exception
	{
		byte abIn[] = UnarmorBytes(strCipher);
		// A valid value holds the 16-byte IV plus at least one 16-byte block, because padding
		// always adds a block. So anything under 32 bytes cannot have come from Encrypt.
		if (abIn.length < 32)
			throw new Exception("Not an encrypted value");
		Cipher cCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cCipher.init(Cipher.DECRYPT_MODE, m_cKey, new IvParameterSpec(abIn, 0, 16));
		return cCipher.doFinal(abIn, 16, abIn.length - 16);
	}

	public String Decrypt(String strCipher) throws Exception
	{
		return new String(DecryptBytes(strCipher), StandardCharsets.UTF_8);
	}

	/**
	 * @return the object, or null for a null (never written) value
	 */
	public Object DecryptObject(String strCipher) throws Exception
	{
		if (null == strCipher)
			return null;
		ObjectInputStream cIn = new ObjectInputStream(new ByteArrayInputStream(DecryptBytes(strCipher)));
		try {
			return cIn.readObject();
		} finally {
			cIn.close();
		}
	}

	/* *********** HELPERS ****************************************** */

	/**
	 * @return the bytes of an armored (Base64) string
	 */
	public static byte[] UnarmorBytes(String strArmored)
	{
		// The MIME decoder ignores line breaks inside the armor, and trim drops whitespace around
		// it.
		return Base64.getMimeDecoder().decode(strArmored.trim());
	}

	/**
	 * @return an alphanumeric key of the given length, hashed from the text
	 */
	public static String GenHashKey(String strText, int nLength)
	{
		final String strDigits = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		try {
			StringBuffer cKey = new StringBuffer();
			byte abHash[] = new byte[0];
			// An nLength of 0 or less returns "". A fresh digest of the text plus "#round" is
			// taken every 20 rounds, and only digest bytes 0 to 19 are used.
			for (int iRound=0; cKey.length() < nLength; ++iRound) {
				if (0 == iRound % 20)
					abHash = MessageDigest.getInstance("SHA-256").digest(
						(strText + "#" + iRound).getBytes(StandardCharsets.UTF_8));
				// Each byte maps to a letter or digit by its value mod 36; for example, byte 0xC8
				// is 200, 200 % 36 is 20, which gives 'U'.
				cKey.append(strDigits.charAt((abHash[iRound % 20] & 0xff) % strDigits.length()));
			}
			return cKey.toString();
		} catch (java.security.NoSuchAlgorithmException cEx) {
			throw new IllegalStateException(cEx);
		}
	}
}
