package de.dfki.catwiesel.synchronizer.importer.aperture.imap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.dfki.catwiesel.CatwieselDocumentStore;
import de.dfki.catwiesel.ShippedStore;
import de.dfki.catwiesel.document.Category;
import de.dfki.catwiesel.document.Document;
import de.dfki.catwiesel.search.query.StringQuery;
import de.dfki.catwiesel.synchronizer.importer.ImportConfiguration;
import de.dfki.catwiesel.synchronizer.importer.ImporterException;
import de.dfki.catwiesel.util.ResultList;
import de.dfki.catwiesel.vocabulary.AttributeURIs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

public class ImapImporterTest {

	/**
	 * Used both to encrypt the account password in encrypt and to unlock it in the store.
	 */
	private static final String MASTER_PASSWORD = "master";

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private GreenMail m_greenMail;

	private CatwieselDocumentStore m_store;

	private Category m_mail;

	@Before
	public void start() throws Exception {
		ServerSetup setup = new ServerSetup(3143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP);
		m_greenMail = new GreenMail(setup);
		m_greenMail.start();
		// The IMAP login is keeper with password secret; the mail address is only the delivery
		// target.
		GreenMailUser user = m_greenMail.setUser("keeper@zoo.test", "keeper", "secret");
		user.deliver(GreenMailUtil.createTextEmail("keeper@zoo.test", "Jane Doe <jane@zoo.test>", "Feeding penguins", "They ate krill", setup));
		user.deliver(GreenMailUtil.createTextEmail("keeper@zoo.test", "vet@zoo.test", "Giraffe checkup", "All healthy", setup));
		m_store = ShippedStore.start(m_folder.newFolder("data"));
		m_mail = m_store.addRootCategory("Mail");
	}

	@After
	public void stop() {
		m_store.shutDown();
		m_greenMail.stop();
	}

	/** Encrypts as `openssl enc -aes-256-cbc -pbkdf2 -a` does, the way the README tells users. */
	private static String encrypt(String plain, String password) throws Exception {
		// Eight random salt bytes, so the same plain text encrypts differently on each call.
		byte[] salt = new byte[8];
		new SecureRandom().nextBytes(salt);
		// PBKDF2 with HMAC-SHA256 and 10000 rounds derives 48 bytes: the first 32 are the AES-256
		// key and the next 16 the CBC initialization vector.
		byte[] keyAndIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 48 * 8)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 32, "AES"), new IvParameterSpec(keyAndIv, 32, 16));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writes the ASCII marker Salted__, then the salt, then the cipher text, and
		// Base64-encodes the result, so that the decrypting side can read the salt back.
		out.write("Salted__".getBytes(StandardCharsets.US_ASCII));
		out.write(salt);
		out.write(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	/**
	 * passwordKey picks how the password is given: inline with IMAP_PASSWORD, or as a file path
	 * with IMAP_PASSWORD_FILE.
	 */
	private ImportConfiguration configuration(String passwordKey, String password) {
		ImportConfiguration configuration = new ImportConfiguration("imapRepository");
		configuration.add(ImapImporter.IMAP_SERVER, "127.0.0.1:3143");
		configuration.add(ImapImporter.IMAP_FOLDER, "INBOX");
		configuration.add(ImapImporter.IMAP_ACCOUNT, "keeper");
		configuration.add(passwordKey, password);
		configuration.add(ImportConfiguration.PARENT_URI_KEY, m_mail.getURI().toString());
		return configuration;
	}

	@Test
	public void importsTheMessagesOfTheFolder() throws Exception {
		m_store.setMasterPassword(MASTER_PASSWORD);
		ImportConfiguration configuration = configuration(ImapImporter.IMAP_PASSWORD, encrypt("secret", MASTER_PASSWORD));
		// An access data file is kept across the two imports of this configuration below.
		configuration.add("apertureAccessDataFile", new File(m_folder.getRoot(), "access.properties").getPath());
		m_store.importData(configuration);

		ResultList penguins = m_store.search(new StringQuery("penguins", AttributeURIs.TITLE));
		assertEquals(1, penguins.size());
		Document message = penguins.getDocument(0).getDocument();
		assertEquals("They ate krill", message.getValue(AttributeURIs.CONTENT));
		// A sender with a display name yields two values, the name and the address.
		assertEquals(new HashSet<Object>(Arrays.asList("Jane Doe", "jane@zoo.test")), message.getValues(AttributeURIs.MAIL_FROM));
		assertEquals(1, m_store.search(new StringQuery("giraffe", AttributeURIs.TITLE)).size());

		// Delivers a third message after the first import, so the second import has something new
		// to find.
		m_greenMail.getUserManager().getUser("keeper").deliver(
				GreenMailUtil.createTextEmail("keeper@zoo.test", "vet@zoo.test", "Zebra stripes", "Counted", m_greenMail.getImap().getServerSetup()));
		m_store.importData(configuration);
		ResultList zebra = m_store.search(new StringQuery("zebra", AttributeURIs.TITLE));
		assertEquals(1, zebra.size());
		// The new message joins the category of the first import rather than a new one.
		assertEquals(message.getParentCategories(), zebra.getDocument(0).getDocument().getParentCategories());
	}

	@Test
	public void passwordFileNeedsTheRightMasterPassword() throws Exception {
		File passwordFile = m_folder.newFile("imap.password");
		Files.write(passwordFile.toPath(), encrypt("secret", MASTER_PASSWORD).getBytes(StandardCharsets.US_ASCII));
		ImportConfiguration configuration = configuration(ImapImporter.IMAP_PASSWORD_FILE, passwordFile.getPath());

		// With a wrong master password the encrypted file cannot be read, so importData must throw
		// ImporterException.
		m_store.setMasterPassword("wrong");
		try {
			m_store.importData(configuration);
			fail("imported with a wrong master password");
		} catch (ImporterException e) {
			// expected
		}
		// The same configuration then succeeds once the right master password is set.
		m_store.setMasterPassword(MASTER_PASSWORD);
		m_store.importData(configuration);
		assertEquals(1, m_store.search(new StringQuery("giraffe", AttributeURIs.TITLE)).size());
	}
}
