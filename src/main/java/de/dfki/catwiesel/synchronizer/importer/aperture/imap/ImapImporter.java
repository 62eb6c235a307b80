package de.dfki.catwiesel.synchronizer.importer.aperture.imap;

import de.dfki.catwiesel.categorymanager.CategoryManager;
import de.dfki.catwiesel.index.AllTypesMultiValueMap;
import de.dfki.catwiesel.index.IndexManagerQueue;
import de.dfki.catwiesel.synchronizer.importer.EnhancedRawData;
import de.dfki.catwiesel.synchronizer.importer.FatalImporterException;
import de.dfki.catwiesel.synchronizer.importer.ImportConfiguration;
import de.dfki.catwiesel.synchronizer.importer.Importer;
import de.dfki.catwiesel.synchronizer.importer.ImporterException;
import de.dfki.catwiesel.synchronizer.importer.ImporterHelper;
import de.dfki.catwiesel.synchronizer.importer.aperture.CatwieselCrawlerHandler;
import de.dfki.catwiesel.util.Catwiesel;
import de.dfki.catwiesel.util.FileHandling;
import de.dfki.catwiesel.vocabulary.AttributeURIs;
import de.dfki.inquisition.collections.ConfigurationException;
import de.dfki.inquisition.collections.MultiValueConfiguration;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.impl.URIImpl;
import org.semanticdesktop.aperture.accessor.base.FileAccessData;
import org.semanticdesktop.aperture.crawler.imap.ImapCrawler;
import org.semanticdesktop.aperture.datasource.imap.ImapDataSource;
import org.semanticdesktop.aperture.rdf.RDFContainer;
import org.semanticdesktop.aperture.rdf.impl.RDFContainerFactoryImpl;

public class ImapImporter implements Importer
{

	/**
	 * mime type this importer can handle
	 */
	private static final String PROCESS_CAPABILITY = "message/rfc822";
	/**
	 * address of the imap server, mandatory config entry
	 */
	public static final String IMAP_SERVER = "de.dfki.catwiesel.synchronizer.importer.aperture.imap.imap_server";
	/**
	 * account name used for authentication
	 */
	public static final String IMAP_ACCOUNT = "de.dfki.catwiesel.synchronizer.importer.aperture.imap.imap_account";
	/**
	 * encrypted password used for authentication
	 */
	public static final String IMAP_PASSWORD = "de.dfki.catwiesel.synchronizer.importer.aperture.imap.imap_password";
	/**
	 * if defined, it overwrites setting for {@link #IMAP_PASSWORD}
	 */
	public static final String IMAP_PASSWORD_FILE = "de.dfki.catwiesel.synchronizer.importer.aperture.imap.imap_password_file";
	/**
	 * Imap folder to import
	 */
	public static final String IMAP_FOLDER = "de.dfki.catwiesel.synchronizer.importer.aperture.imap.imap_folder";
	/**
	 * if SSL, this must be in the config entries.
	 */
	public final static String SSL_FLAG = "de.dfki.catwiesel.synchronizer.importer.aperture.imap.ssl_flag";
	/**
	 * optional SSL keystore file, only allowed together with {@link #SSL_FLAG}
	 */
	public final static String SSL_KEY_STORE = "de.dfki.catwiesel.synchronizer.importer.aperture.imap.ssl_key_store";
	/**
	 * encrypted password of the SSL keystore
	 */
	public final static String SSL_KEY_STORE_PASSWORD = "de.dfki.catwiesel.synchronizer.importer.aperture.imap.ssl_key_store_password";
	/**
	 * file containing the encrypted keystore password, only used if
	 * {@link #SSL_KEY_STORE_PASSWORD} is not defined
	 */
	public final static String SSL_KEY_STORE_PASSWORD_FILE = "de.dfki.catwiesel.synchronizer.importer.aperture.imap.ssl_key_store_password_file";
	/**
	 * The importer's logger. Its sole purpose is to inform the user about
	 * warnings and errors or to provide debugging information.
	 */
	private static Logger m_logger = Logger.getLogger(ImapImporter.class.getName());
	
	/**
	 * The import capabilities, i.e., what this importer can import and how it
	 * can be configured
	 */
	private Map<String, ImportConfiguration> m_importCapabilities;
	/**
	 * The list of mime types for this importer.
	 */
	private List<String> m_typeList;
	/**
	 * The importer helper object, at our disposal
	 */
	private ImporterHelper m_importerHelper;
	/**
	 * The indexer for the Catwiesel data storage
	 */
	private IndexManagerQueue m_indexManagerQueue;
	/**
	 * the category manager to use
	 */
	private CategoryManager m_categoryManager;

	/**
	 * to handle which crawler belongs to which thread
	 */
	private HashMap<Thread, ImapCrawler> m_activeCrawlers = new HashMap<Thread, ImapCrawler>();

	/**
	 * Constructor
	 */
	public ImapImporter(MultiValueConfiguration multiValueConfiguration, ImporterHelper importerHelper, CategoryManager categoryManager)
	{
		m_importerHelper = importerHelper;
		m_indexManagerQueue = IndexManagerQueue.getInstance();
		m_categoryManager = categoryManager;
		createImportCapabilities();
		m_typeList = new LinkedList<String>();
		m_typeList.add(PROCESS_CAPABILITY);
	}

	/**
	 * Always returns false; this importer does its work through startImport, not through single
	 * raw data objects.
	 */
	@Override
	public boolean process(EnhancedRawData data) throws FatalImporterException, ImporterException
	{
		return false;
	}

	/**
	 * Start the actual import
	 * 
	 * @param importConfiguration
	 *           the configuration of the import
	 * @return the URI of the created category, or <code>null</code> if the
	 *         import type is not supported
	 * @throws ImporterException
	 *            in case of a non-fatal exception
	 */
	@Override
	public URI startImport(ImportConfiguration importConfiguration) throws ImporterException
	{
		// The mandatory keys are checked before the import type, so even an unsupported type fails
		// here when server or folder is missing, instead of returning null.
		checkConfiguration(importConfiguration);
		String importType = importConfiguration.getImportType();
		// Check if the config fits into the import capabilities
		if (m_importCapabilities.containsKey(importType))
		{
			// Every exception below, including FatalImporterException from building the data
			// source, reaches the caller wrapped in an ImporterException.
			ImapDataSource dataSource = null;
			try
			{
				dataSource = createDataSourceFromImapSettings(importConfiguration);
				String parentUriString = importConfiguration.getUniqueAsString("parentUri");
				URI parentURI;
				// This sentinel string stands for the virtual root; any other value is taken as a
				// literal URI.
				if ("virtual:nonexistentRootNode".equals(parentUriString))
				{
					parentURI = Catwiesel.VIRTUAL_ROOT_URI;
				}
				else
				{
					parentURI = new URIImpl(parentUriString);
				}
				EnhancedRawData data = m_importerHelper.getEnhancedRawData(dataSource, getImapConnectionString(importConfiguration),
						parentURI, importType, false);
				data.addFixedAttributesIfAny(importConfiguration);
				AllTypesMultiValueMap map = AllTypesMultiValueMap.createForCategory(data);
				String imapFolder = importConfiguration.getUniqueAsString(IMAP_FOLDER);
				map.add(AttributeURIs.CATEGORY_NAME, imapFolder);
				map.add("structure", AttributeURIs.PARENT_URI, data.getParentURI());

				getLogger().finer(getClass().getName() + " is putting data into the IndexManagerQueue");
				// The category entry is queued before crawling starts, so it comes before the
				// messages the handler files under data.getURI().
				m_indexManagerQueue.insert(map);

				// start crawling
				ImapCrawler crawler = new ImapCrawler();
				crawler.setDataSource(dataSource);
				crawler.setCrawlerHandler(new CatwieselCrawlerHandler(data.getURI(), m_importerHelper, data, m_categoryManager));
				if (importConfiguration.containsKey("apertureAccessDataFile"))
				{
					String fileName = FileHandling.getNormalizedPath(importConfiguration
							.getUniqueAsString("apertureAccessDataFile"));
					File accessFile = new File(fileName);
					// With access data the crawler keeps its state in this file across runs;
					// without the key every run crawls without stored state.
					crawler.setAccessData(new FileAccessData(accessFile));
				}
				// The crawler is registered before crawl() so that stopImport, called from another
				// thread, can find it while crawl() blocks this one.
				synchronized (m_activeCrawlers)
				{
					m_activeCrawlers.put(Thread.currentThread(), crawler);
				}
				crawler.crawl();

				synchronized (m_activeCrawlers)
				{
					// This entry is removed only when crawl() returns normally; if it throws, the
					// entry stays until reset(Thread) is called for this thread.
					m_activeCrawlers.remove(Thread.currentThread());
				}
				dataSource.dispose();
				return data.getURI();
			}
			catch (Exception e)
			{
				if (dataSource != null)
				{
					dataSource.dispose();
				}
				getLogger().log(Level.WARNING, "Cannot read imap repository", e);
				throw new ImporterException(e);
			}
		}
		// Import types other than "imapRepository" are ignored, not treated as errors.
		return null;
	}

	/**
	 * checks for mandatory attributes in the given configuration
	 * 
	 * @param importConfiguration
	 *           the configuration to check
	 * @throws ImporterException
	 *            if server or folder is missing
	 */
	private void checkConfiguration(ImportConfiguration importConfiguration) throws ImporterException
	{
		if (!(importConfiguration.containsKey(IMAP_SERVER)))
		{
			throw new ImporterException("Invalid imap configuration: no server specified");
		}
		if (!(importConfiguration.containsKey(IMAP_FOLDER)))
		{
			throw new ImporterException("Invalid imap configuration: no imap folder specified");
		}
	}
	
	/**
	 * Creates the importers import capabilities, i.e. what it can import and how
	 * it can be configured
	 */
	private void createImportCapabilities()
	{
		m_importCapabilities = new HashMap<String, ImportConfiguration>();
		// "imapRepository" is the only import type, and startImport accepts a configuration only
		// when its type matches this key.
		ImportConfiguration importConfiguration = new ImportConfiguration("imapRepository");
		importConfiguration.add(IMAP_SERVER, "The address of the imap server to use.");
		importConfiguration.add(IMAP_ACCOUNT, "The account name to use for authentification.");
		importConfiguration.add(IMAP_PASSWORD,
				"The password to use for authentification. The string is expected to be encrypted with the Catwiesel master password");
		importConfiguration
				.add(IMAP_PASSWORD_FILE,
						"The file containing the password to use for authentification. The file content is expected to be encrypted with the Catwiesel master password. Overwrites entry for "
								+ IMAP_PASSWORD + " if both password attributes are specified");
		importConfiguration.add("parentUri", "The URI of the parent category.");
		importConfiguration
				.add(SSL_KEY_STORE,
						"If you want to connect to an Imap server via SSL and the certificate is not valid for your configuration, you can specify your own SSL keystore file here. Note: you must specify attribute "
								+ SSL_KEY_STORE_PASSWORD + " also if you specify your own keystore");
		importConfiguration
				.add(SSL_KEY_STORE_PASSWORD,
						"If you specified your own SSL keystore file here you must specify the corresponding password (keystores are protected by passwords) in its encrypted version, that is: encrypted with your Catwiesel master password ");
		importConfiguration.add(SSL_KEY_STORE_PASSWORD_FILE, "The file containing the keystore password (see also "
				+ "SSL_KEY_STORE_PASSWORD" + ")");
		importConfiguration.add(SSL_FLAG,
				"If you want to use the secure socket layer (SSL) set this attribute to any value. The use of SSL is highly recommended!");
		importConfiguration
				.add("apertureAccessDataFile",
						"Enable the storage of file access data (for later synchronization of index and data source) by specifying the name of an access file to use here. If the file exists already it will be modified, otherwise it will be created");
		importConfiguration.addDefaultImportAttributes();
		m_importCapabilities.put("imapRepository", importConfiguration);
	}

	/**
	 * Getter for the importers import capabilities, i.e., what it can import
	 * and how it can be configured
	 * 
	 * @return the ImportCapabilities
	 */
	@Override
	public Map<String, ImportConfiguration> getImportCapabilities()
	{
		return m_importCapabilities;
	}

	/**
	 * Getter on just one of the importers import capabilities
	 * 
	 * @param importType
	 *           the name
	 * @return the capability or <CODE>null</CODE> if not existing
	 */
	@Override
	public ImportConfiguration getImportCapabilities(String importType)
	{
		return m_importCapabilities.get(importType);
	}

	/**
	 * constructs an imap connection string out of the given configuration
	 * 
	 * @param importConfiguration
	 *           the configuration to use
	 * @return the string
	 * @throws ConfigurationException
	 */
	private static String getImapConnectionString(ImportConfiguration importConfiguration) throws ConfigurationException
	{
		String toReturn;
		String accountString = ""; // may be not necessary
		if (importConfiguration.containsKey(ImapImporter.IMAP_ACCOUNT))
		{
			accountString = importConfiguration.getUniqueAsString(ImapImporter.IMAP_ACCOUNT) + "@";
		}
		String folder = importConfiguration.getUniqueAsString(ImapImporter.IMAP_FOLDER);
		toReturn = "imap://" + accountString
				+ importConfiguration.getUniqueAsString(ImapImporter.IMAP_SERVER) + "/" + folder;
		return toReturn;
	}

	/**
	 * Builds the data source from the configuration; server and folder are already known to be
	 * present from checkConfiguration.
	 */
	private ImapDataSource createDataSourceFromImapSettings(ImportConfiguration importConfiguration)
			throws ImporterException, FatalImporterException, ConfigurationException
	{
		RDFContainerFactoryImpl factory = new RDFContainerFactoryImpl();
		// Every data source gets the same fixed configuration URI.
		RDFContainer configuration = factory.newInstance("urn:test:exampleimapsource");
		ImapDataSource dataSource = new ImapDataSource();
		// The container is attached before the setters below, which store their values in it.
		dataSource.setConfiguration(configuration);
		dataSource.setHostname(importConfiguration.getUniqueAsString(IMAP_SERVER));
		dataSource.setBasepath(importConfiguration.getUniqueAsString(IMAP_FOLDER));

		// Any SSL configuration error is thrown here, before account and password are looked at.
		handleSslSettings(importConfiguration, dataSource);

		if (importConfiguration.containsKey(IMAP_ACCOUNT))
		{
			dataSource.setUsername(importConfiguration.getUniqueAsString(IMAP_ACCOUNT));
		}
		setPasswordIfSpecified(importConfiguration, dataSource);
		return dataSource;
	}

	/**
	 * Enforces these rules: keystore settings need SSL_FLAG, a keystore needs a password or
	 * password file, and a password or password file needs a keystore. Only the presence of
	 * SSL_FLAG matters, not its value.
	 */
	private void handleSslSettings(ImportConfiguration importConfiguration, ImapDataSource dataSource) throws ImporterException, ConfigurationException
	{
		if (importConfiguration.containsKey(SSL_FLAG))
		{
			dataSource.setConnectionSecurity(ImapDataSource.ConnectionSecurity.SSL);
		}
		else
		{
			if (importConfiguration.containsKey(SSL_KEY_STORE))
			{
				throw new ImporterException(
						"Configuration error: SSL key store was specified, but SSL was not enabled");
			}
			if (importConfiguration.containsKey(SSL_KEY_STORE_PASSWORD)
					|| importConfiguration.containsKey(SSL_KEY_STORE_PASSWORD_FILE))
			{
				throw new ImporterException(
						"Configuration error: SSL key store password was specified, but SSL was not enabled");
			}
		}

		if (importConfiguration.containsKey(SSL_KEY_STORE)
				&& (importConfiguration.containsKey(SSL_KEY_STORE_PASSWORD) || importConfiguration
						.containsKey(SSL_KEY_STORE_PASSWORD_FILE)))
		{
			String absoluteKeyStore = FileHandling.getNormalizedPath(importConfiguration
					.getUniqueAsString(SSL_KEY_STORE));
			dataSource.setSslFileName(absoluteKeyStore);
			setKeystorePassword(importConfiguration, dataSource);
		}
		else
		{
			if (importConfiguration.containsKey(SSL_KEY_STORE))
			{
				throw new ImporterException(
						"Configuration error: SSL key store was specified but no password was given");
			}
			if (importConfiguration.containsKey(SSL_KEY_STORE_PASSWORD)
					|| importConfiguration.containsKey(SSL_KEY_STORE_PASSWORD_FILE))
			{
				throw new ImporterException(
						"Configuration error: SSL key store password specified but no key store");
			}
		}
	}

	/**
	 * Unlike the IMAP password, here the direct password wins over the password file when both are
	 * given.
	 */
	private void setKeystorePassword(ImportConfiguration importConfiguration, ImapDataSource dataSource)
			throws ImporterException, ConfigurationException
	{
		try
		{
			String passwordToUse;
			if (importConfiguration.containsKey(SSL_KEY_STORE_PASSWORD))
			{
				String encryptedPassword = importConfiguration.getUniqueAsString(SSL_KEY_STORE_PASSWORD);
				passwordToUse = m_importerHelper.decrypt(encryptedPassword);
			}
			else
			{
				if (importConfiguration.containsKey(SSL_KEY_STORE_PASSWORD_FILE))
				{
					String passwordFile = importConfiguration.getUniqueAsString(SSL_KEY_STORE_PASSWORD_FILE);
					passwordFile = FileHandling.getNormalizedPath(passwordFile);
					passwordToUse = m_importerHelper.getDecryptedContentOfFile(passwordFile);
				}
				else
				{
					// handleSslSettings only calls this method when one of the two keys exists; if
					// this is thrown anyway, the catch below wraps it as a decryption failure.
					throw new ImporterException("Missing password for SSL key store");
				}
			}
			dataSource.setSslFilePassword(passwordToUse);
		}
		catch (ConfigurationException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ImporterException("Could not decrypt SSL key store password", e);
		}
	}

	/**
	 * Sets the password for the given dataSource, if a password was specified
	 * in config.
	 * 
	 * @param importConfiguration
	 *           as always
	 * @param dataSource
	 *           where to set it
	 * @throws ImporterException
	 *            in case of problems with decryption
	 * @throws ConfigurationException 
	 */
	private void setPasswordIfSpecified(ImportConfiguration importConfiguration, ImapDataSource dataSource)
			throws ImporterException, ConfigurationException
	{
		// Stays null when neither key is given, and then no password is set on the data source.
		String passwordToUse = null;
		try
		{
			if (importConfiguration.containsKey(ImapImporter.IMAP_PASSWORD))
			{
				String encryptedPassword = importConfiguration.getUniqueAsString(ImapImporter.IMAP_PASSWORD);
				passwordToUse = m_importerHelper.decrypt(encryptedPassword);
			}
			// Checked after IMAP_PASSWORD, so the file content overrides the direct password when
			// both are given.
			if (importConfiguration.containsKey(ImapImporter.IMAP_PASSWORD_FILE))
			{
				String fileName = FileHandling.getNormalizedPath(importConfiguration
						.getUniqueAsString(ImapImporter.IMAP_PASSWORD_FILE));
				passwordToUse = m_importerHelper.getDecryptedContentOfFile(fileName);
			}
		}
		catch (ConfigurationException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ImporterException("Could not decrypt IMAP password", e);
		}
		if (passwordToUse != null)
		{
			dataSource.setPassword(passwordToUse);
		}
	}

	public static Logger getLogger()
	{
		return m_logger;
	}

	/**
	 * stops the crawler currently running for the given thread, if any
	 */
	@Override
	public void stopImport(Thread thread)
	{

		// Only the crawler is stopped here; its map entry remains until startImport finishes
		// normally or reset(Thread) is called.
		synchronized (m_activeCrawlers)
		{
			// A thread with no running import has no entry, so this call does nothing for it.
			ImapCrawler activeCrawler = m_activeCrawlers.get(thread);
			if (activeCrawler != null)
			{
				activeCrawler.stop();
			}
		}

	}

	/**
	 * Clears crawling data structures for the given thread for which
	 * {@link #stopImport(Thread)} has been called.
	 * 
	 * @param thread
	 */
	@Override
	public void reset(Thread thread)
	{
		// Removing an absent thread has no effect, so this may be called whether or not
		// startImport already removed the entry.
		synchronized (m_activeCrawlers)
		{
			m_activeCrawlers.remove(thread);
		}

	}

}
