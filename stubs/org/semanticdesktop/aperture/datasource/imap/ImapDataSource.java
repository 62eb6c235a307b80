/*
 * Replacement for Aperture's ImapDataSource, as Aperture is served by no registry: the IMAP
 * folder that an ImapCrawler reads.
 */
package org.semanticdesktop.aperture.datasource.imap;

import org.semanticdesktop.aperture.datasource.DataSourceBase;

/**
 * An IMAP folder: server (host, or host:port), folder, account, password and connection security
 * (with a key store holding the certificates to trust).
 */
public class ImapDataSource extends DataSourceBase {

	/**
	 * How the connection to the server is secured.
	 */
	public enum ConnectionSecurity {
		/** no encryption (imap) */
		PLAIN,
		/** SSL (imaps) */
		SSL
	}

	private static final String HOSTNAME = "hostname";

	private static final String BASEPATH = "basepath";

	private static final String USERNAME = "username";

	private static final String PASSWORD = "password";

	private static final String CONNECTION_SECURITY = "connectionSecurity";

	private static final String SSL_FILE_NAME = "sslFileName";

	private static final String SSL_FILE_PASSWORD = "sslFilePassword";

	/** @param hostname the server, as host or host:port */
	public void setHostname(String hostname) {
		setValue(HOSTNAME, hostname);
	}

	/** @return the server, as host or host:port */
	public String getHostname() {
		return getValue(HOSTNAME);
	}

	/** @param basepath the folder to read */
	public void setBasepath(String basepath) {
		setValue(BASEPATH, basepath);
	}

	/** @return the folder to read */
	public String getBasepath() {
		return getValue(BASEPATH);
	}

	/** @param username the account */
	public void setUsername(String username) {
		setValue(USERNAME, username);
	}

	/** @return the account, or null */
	public String getUsername() {
		return getValue(USERNAME);
	}

	/** @param password the password of the account */
	public void setPassword(String password) {
		setValue(PASSWORD, password);
	}

	/** @return the password of the account, or null */
	public String getPassword() {
		return getValue(PASSWORD);
	}

	/** @param security how the connection is secured */
	public void setConnectionSecurity(ConnectionSecurity security) {
		setValue(CONNECTION_SECURITY, security.name());
	}

	/** @return how the connection is secured, PLAIN if not set */
	public ConnectionSecurity getConnectionSecurity() {
		String security = getValue(CONNECTION_SECURITY);
		return security == null ? ConnectionSecurity.PLAIN : ConnectionSecurity.valueOf(security);
	}

	/** @param sslFileName the key store with the certificates to trust */
	public void setSslFileName(String sslFileName) {
		setValue(SSL_FILE_NAME, sslFileName);
	}

	/** @return the key store with the certificates to trust, or null */
	public String getSslFileName() {
		return getValue(SSL_FILE_NAME);
	}

	/** @param sslFilePassword the password of the key store */
	public void setSslFilePassword(String sslFilePassword) {
		setValue(SSL_FILE_PASSWORD, sslFilePassword);
	}

	/** @return the password of the key store, or null */
	public String getSslFilePassword() {
		return getValue(SSL_FILE_PASSWORD);
	}
}
