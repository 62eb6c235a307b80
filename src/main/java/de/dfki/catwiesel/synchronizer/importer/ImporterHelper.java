package de.dfki.catwiesel.synchronizer.importer;

import de.dfki.catwiesel.categorymanager.CategoryManager;
import de.dfki.catwiesel.index.IndexLightweightAccess;
import de.dfki.catwiesel.index.InfoDocAccessor;
import de.dfki.catwiesel.util.EncryptionModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.impl.URIImpl;

/**
 * The ImporterHelper class allows Importers to create EnhancedRawData instances
 * with proper access to URI creation and automatically calculated checksums.
 */
public class ImporterHelper {

	/**
	 * One digest is shared by all checksum calls. This object is therefore not meant for
	 * concurrent checksumming.
	 */
	private MessageDigest m_messageDigest;
	private long m_maxURINumber = -1;
	private String m_uniqueId = "";
	private InfoDocAccessor m_infoDocAccessor;
	private IndexLightweightAccess m_indexAccessor;
	private CategoryManager m_categoryManager;
	private EncryptionModule m_crypt = null; 
	private static Logger m_logger = Logger.getLogger(ImporterHelper.class.getName());

	/**
	 * Constructs a new ImporterHelper Object
	 * 
	 * @param infoDocAccessor used by ImporterHelper to create and obtain URIs
	 * @param indexAccessor
	 * @param categoryManager
	 * @throws ImporterException if the {@link MessageDigest} can not be obtained.
	 */
	public ImporterHelper(InfoDocAccessor infoDocAccessor, IndexLightweightAccess indexAccessor, CategoryManager categoryManager) throws ImporterException {

		m_infoDocAccessor = infoDocAccessor;
		m_indexAccessor = indexAccessor;
		m_categoryManager = categoryManager;

		try {
			// "SHA" selects SHA-1. If it is unavailable, no helper can be built.
			m_messageDigest = MessageDigest.getInstance("SHA");
		} catch (NoSuchAlgorithmException e) {
			getLogger().warning("Chosen checksum algorithm is not available!");
			throw new ImporterException("Chosen checksum algorithm is not available!", e);
		}

		// The counter resumes from the value stored in the InfoDoc, so new URIs continue the
		// earlier numbering.
		m_maxURINumber = m_infoDocAccessor.getMaxURINumber();
		m_uniqueId = m_infoDocAccessor.getUniqueIdOfIndex();
	}


	/**
	 * Returns an EnhancedRawData object with checksum and with a URI that is
	 * either taken from the index (by source) or newly created.
	 * 
	 * @param data	Holds the data struct for the new EnhancedRawData
	 * @param source	Location where to find the new data
	 * @param parentURI	URI to parent
	 * @param importType	Type of import
	 * @param noIndexRead	True, if the index shall not be searched for an existing URI
	 * 
	 * @return The new EnhancedRawData object.
	 */
	public final EnhancedRawData getEnhancedRawData(Object data,
			String source, URI parentURI, String importType, boolean noIndexRead) throws ImporterException {

		EnhancedRawData enhancedRawData = createEnhancedRawData(data, source, parentURI, importType);
		enhancedRawData.setNoIndexRead(noIndexRead);

		// With noIndexRead false, an existing URI for the same source is reused. Otherwise a new
		// URI is always created.
		URI uri = getUriBySource(source, noIndexRead);
		enhancedRawData.setURI(uri);

		return enhancedRawData;
	}


	/**
	 * Returns an EnhancedRawData object with checksum and the given URI set.
	 * 
	 * @param uri	Holds the URI to be set in the EnhancedRawData
	 * @param data	Holds the data struct of this EnhancedRawData
	 * @param source	Location where to find the new data
	 * @param parentURI	URI to parent
	 * @param importType	Type of import
	 * 
	 * @return The new EnhancedRawData object.
	 */
	public final EnhancedRawData getEnhancedRawData(URI uri, Object data,
			String source, URI parentURI, String importType) throws ImporterException {

		EnhancedRawData enhancedRawData = createEnhancedRawData(data, source, parentURI, importType);

		// The check only decides the log line. The given URI is set in either case.
		if (m_categoryManager.exists(uri)) {
			getLogger().fine("Will use existing URI " + uri);
		}
		enhancedRawData.setURI(uri);

		return enhancedRawData;
	}


	private EnhancedRawData createEnhancedRawData(Object data, String source, URI parentURI, String importType) throws ImporterException {

		getLogger().finer("Creating EnhancedRawData for data source " + source);
		EnhancedRawData enhancedRawData = new EnhancedRawData(data);
		enhancedRawData.setParentURI(parentURI);
		enhancedRawData.setSource(source);
		enhancedRawData.setImportType(importType);

		// create the checksum
		if (isChecksummable(importType)) {
			String checksum = getChecksum(data);
			enhancedRawData.setChecksum(checksum);
		}

		return enhancedRawData;
	}


	/**
	 * Helper method for determination, if we can calculate a chechsum of this
	 * type
	 * 
	 * @param toCheck Holds the String to be checked
	 * 
	 * @return True, if the string is checksumable, else not.
	 */
	private boolean isChecksummable(String toCheck) {

		if ("native/directory".equals(toCheck)
				|| "imapRepository".equals(toCheck)) {
			return false;
		} else {
			return true;
		}
	}


	/**
	 * Calculates and returns a checksum for a given Object. We can calculate a
	 * checksum of both files and other data structures, like arrays or HashMap.
	 * The method is not suitable for calculating a checksum of a Folder!
	 * 
	 * @param data Holds the data to be used
	 * 
	 * @return String with the checksum as BASE64 encoded String, or an empty
	 *         String if no checksum could be computed.
	 */
	private String getChecksum(Object data) throws ImporterException {

		try {

			if (data instanceof File) {
			
				// try to add the file contents to the SHA MessageDigest ...
				File file = (File) data;

				// Files are hashed by their content, not by their path or metadata.
				addFileToMessageDigest(file);

			} else if (data instanceof Serializable) {

				// the given object is serializable, we can use it  for a quick and easy way to create
				// some sort of SHA Message Digest.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Hashes the Java serialization bytes. Two objects get the same checksum only if
				// their serialized forms are equal.
				ObjectOutputStream oos = new ObjectOutputStream(baos);

				// convert the object to byteArray
				oos.writeObject(data);
				oos.close();
				byte[] byteArray = baos.toByteArray();

				// push the byteArray to SHA MessageDigest
				m_messageDigest.update(byteArray);

			} else {

				getLogger().finest("Data is not serializable. Will skip computation of checksum");
				// Returns before the digest is touched, so the shared digest state stays empty.
				return "";
			}
			
			// encode the digest in a String
			byte[] encodedBytes = new Base64().encode(m_messageDigest.digest());

			return new String(encodedBytes, "US-ASCII");

		} catch (Exception e) {
			getLogger().log(Level.WARNING, "Error when trying to calculate checksum", e);
			// Clears partial input so a failed checksum does not corrupt the next one. Callers get
			// "" instead of an exception.
			m_messageDigest.reset();
			return "";
		}
	}


	private void addFileToMessageDigest(File file) throws IOException {
		
		// create a InputStream from the File which we can read in chunks ....
		InputStream inStream = new FileInputStream(file);

		try {
			// Starts at 1 so the loop runs at least once. read() returns -1 at end of file, which
			// ends the loop.
			int haveRead = 1;
			byte[] byteArray = new byte[65536];

			// read the contents of the File chunk by chunk
			while (haveRead > 0) {
				haveRead = inStream.read(byteArray);
				if (haveRead > 0) {
					// add the bytes to the SHA MessageDigest object
					m_messageDigest.update(byteArray, 0, haveRead);
				}
			}
		} finally {
			inStream.close();
		}
	}


	/**
	 *  Obtains an URI by source. If no URI is found, the method ImporterHelper.createURI
	 *  is called and a new URI is used.
	 * 
	 * @param source Holds the source field used for detecting URIs
	 * @param noIndexRead True, if the index shall not be searched
	 * 
	 * @return An URI.
	 */
	public URI getUriBySource(String source, boolean noIndexRead) {
		
		URI toReturn = null;
		if (! noIndexRead) {
			toReturn = m_indexAccessor.getUriBySource(source);
		}
		
		if (toReturn == null) {
			toReturn = createURI();
			getLogger().finest("No existing entry detected, new URI created: " + toReturn); 
		} else {
			getLogger().finest("Existing entry detected, using URI " + toReturn); 
		}
			
		return toReturn;
	}


	/**
	 * Creates a new, full URI by appending the next number of an increasing
	 * counter to the URI. The method does not check whether the URI is
	 * already used.
	 * 
	 * @return A full URI.
	 */
	public URI createURI() {
		
		// The counter only grows. With a stored maximum of 41, the next URI is
		// "urn:catwiesel:<uniqueId>:42". Numbers used here are lost on restart unless
		// saveMaxURINumber is called.
		m_maxURINumber = m_maxURINumber + 1;
		return new URIImpl("urn:catwiesel:" + m_uniqueId + ":" + m_maxURINumber);
	}


	/**
	 *  This method stores the last used URI number in the InfoDoc.
	 */
	public void saveMaxURINumber() {

		m_infoDocAccessor.saveMaxURINumber(m_maxURINumber);
	}


	/**
	 * @return The Logger for this class.
	 */
	public static Logger getLogger() {
		return m_logger;
	}
	
	/**
	 * Sets the master password, which is used for decryption of encrypted data.
	 * 
	 * @param masterPassword The master password to be set
	 * @throws Exception 
	 */
	public void setMasterPassword(String masterPassword) throws Exception {
		
		this.m_crypt = new EncryptionModule(masterPassword);
	}
	
	/**
	 * Decrypts the given text and returns the plain String.
	 * 
	 * @param toDecrypt The encrypted text to be decrypted
	 * @return The decrypted text
	 * @throws Exception 
	 */
	public String decrypt(String toDecrypt) throws Exception {
		
		// setMasterPassword must come first. Without it, decryption is refused.
		if (this.m_crypt == null) {
			throw new Exception("Master password was not given by the user");
		} else {
			return this.m_crypt.decrypt(toDecrypt);
		}
	}
	
	/**
	 * Reads the contents of the given file and returns the decrypted text
	 * 
	 * @param fileName The name of the file which contains the encrypted text
	 * @return A String that contains the decrypted content of the given file
	 * @throws Exception 
	 */
	public String getDecryptedContentOfFile(String fileName) throws Exception {
		
		if (this.m_crypt == null) {
			throw new Exception("Master password was not given by the user");
		} else {
			return this.m_crypt.getDecryptedContentOfFile(fileName);
		}
		
	}
}
