package de.dfki.catwiesel.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts values that a user encrypted with a master password, in the form that
 * <code>openssl enc -aes-256-cbc -pbkdf2 -a</code> writes: Base64 of "Salted__", an 8 byte salt
 * and the AES-256-CBC cipher text, key and IV derived with PBKDF2 (HMAC-SHA256, 10000 rounds).
 */
public class EncryptionModule {

	private static final byte[] SALT_MAGIC = "Salted__".getBytes(StandardCharsets.US_ASCII);
	private static final int SALT_LENGTH = 8;
	private static final int KEY_LENGTH = 32;
	private static final int IV_LENGTH = 16;
	private static final int ITERATIONS = 10000;

	private char[] m_masterPassword;

	/**
	 * @param masterPassword the password the values were encrypted with
	 * @throws Exception if no password is given
	 */
	public EncryptionModule(String masterPassword) throws Exception {
		if (masterPassword == null) {
			throw new Exception("No master password given");
		}
		m_masterPassword = masterPassword.toCharArray();
	}

	/**
	 * @param toDecrypt the encrypted value (Base64, line breaks allowed)
	 * @return the plain text
	 * @throws Exception if the value is malformed or the master password is wrong
	 */
	public String decrypt(String toDecrypt) throws Exception {
		byte[] encrypted = Base64.getMimeDecoder().decode(toDecrypt.trim());
		if (encrypted.length <= SALT_MAGIC.length + SALT_LENGTH
				|| !Arrays.equals(Arrays.copyOf(encrypted, SALT_MAGIC.length), SALT_MAGIC)) {
			throw new Exception("Encrypted value does not start with a salt");
		}
		byte[] salt = Arrays.copyOfRange(encrypted, SALT_MAGIC.length, SALT_MAGIC.length + SALT_LENGTH);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		byte[] keyAndIv = keyFactory.generateSecret(new PBEKeySpec(m_masterPassword, salt, ITERATIONS, (KEY_LENGTH + IV_LENGTH) * 8)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv, 0, KEY_LENGTH, "AES"),
				new IvParameterSpec(keyAndIv, KEY_LENGTH, IV_LENGTH));
		byte[] plain = cipher.doFinal(encrypted, SALT_MAGIC.length + SALT_LENGTH, encrypted.length - SALT_MAGIC.length - SALT_LENGTH);
		return new String(plain, StandardCharsets.UTF_8);
	}

	/**
	 * @param fileName the file holding an encrypted value (resolved against the base directory)
	 * @return the plain text of the file's value
	 * @throws Exception if the file cannot be read or its value not be decrypted
	 */
	public String getDecryptedContentOfFile(String fileName) throws Exception {
		return decrypt(new String(Files.readAllBytes(new File(FileHandling.getNormalizedPath(fileName)).toPath()), StandardCharsets.US_ASCII));
	}
}
