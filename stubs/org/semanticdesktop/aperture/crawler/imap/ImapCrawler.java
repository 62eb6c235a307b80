/*
 * Replacement for Aperture's ImapCrawler, as Aperture is served by no registry: reads an IMAP
 * folder through javax.mail.
 */
package org.semanticdesktop.aperture.crawler.imap;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.time.Instant;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.ontoware.rdf2go.model.Model;
import org.ontoware.rdf2go.model.node.BlankNode;
import org.ontoware.rdf2go.model.node.impl.URIImpl;
import org.semanticdesktop.aperture.accessor.base.DataObjectBase;
import org.semanticdesktop.aperture.crawler.base.CrawlerBase;
import org.semanticdesktop.aperture.datasource.imap.ImapDataSource;
import org.semanticdesktop.aperture.rdf.RDFContainer;
import org.semanticdesktop.aperture.vocabulary.NCO;
import org.semanticdesktop.aperture.vocabulary.NFO;
import org.semanticdesktop.aperture.vocabulary.NMO;

/**
 * Reports the folder, then each of its messages (by UID) with subject, sent date, sender and
 * recipients as contacts, and the folder as container. Messages never change.
 */
public class ImapCrawler extends CrawlerBase {

	private static final String FOLDER_STAMP = "folder";

	private static final String MESSAGE_STAMP = "message";

	private ImapDataSource m_dataSource;

	/** @param dataSource the folder to read */
	public void setDataSource(ImapDataSource dataSource) {
		m_dataSource = dataSource;
	}

	@Override
	protected void crawlObjects() throws Exception {
		boolean ssl = m_dataSource.getConnectionSecurity() == ImapDataSource.ConnectionSecurity.SSL;
		String protocol = ssl ? "imaps" : "imap";
		Properties properties = new Properties();
		if (ssl && m_dataSource.getSslFileName() != null) {
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			try (InputStream in = new FileInputStream(m_dataSource.getSslFileName())) {
				trusted.load(in, m_dataSource.getSslFilePassword().toCharArray());
			}
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(trusted);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, trust.getTrustManagers(), null);
			properties.put("mail.imaps.ssl.socketFactory", context.getSocketFactory());
		}
		URI server = new URI(protocol + "://" + m_dataSource.getHostname());
		Store store = Session.getInstance(properties).getStore(protocol);
		store.connect(server.getHost(), server.getPort(), m_dataSource.getUsername(), m_dataSource.getPassword());
		try {
			Folder folder = store.getFolder(m_dataSource.getBasepath());
			folder.open(Folder.READ_ONLY);
			String folderUrl = new URI(protocol, m_dataSource.getUsername(), server.getHost(), server.getPort(),
					"/" + folder.getFullName() + "/", null, null).toString();
			RDFContainer metadata = accessObject(folderUrl, FOLDER_STAMP);
			if (metadata != null) {
				metadata.add(NFO.fileName, folder.getName());
				reportObject(new DataObjectBase.Folder(new URIImpl(folderUrl), metadata), FOLDER_STAMP);
			}
			// Only the messages of the one folder named by the base path are reported; its
			// subfolders are not crawled, unlike Aperture's ImapCrawler, which also walks the
			// folders below the base path.
			for (Message message : folder.getMessages()) {
				if (isStopRequested()) {
					break;
				}
				String messageUrl = folderUrl + ";UID=" + ((UIDFolder) folder).getUID(message);
				metadata = accessObject(messageUrl, MESSAGE_STAMP);
				if (metadata != null) {
					addMessageMetadata(message, new URIImpl(folderUrl), metadata);
					reportObject(new DataObjectBase.Message(new URIImpl(messageUrl), metadata, (MimeMessage) message), MESSAGE_STAMP);
				}
			}
			folder.close(false);
		} finally {
			store.close();
		}
	}

	private void addMessageMetadata(Message message, URIImpl folder, RDFContainer metadata) throws Exception {
		Model model = metadata.getModel();
		model.addStatement(metadata.getDescribedUri(), NFO.belongsToContainer, folder);
		if (message.getSubject() != null) {
			metadata.add(NMO.messageSubject, message.getSubject());
		}
		if (message.getSentDate() != null) {
			metadata.add(NMO.sentDate, Instant.ofEpochMilli(message.getSentDate().getTime()).toString());
		}
		addContacts(model, metadata, NMO.from, message.getFrom());
		addContacts(model, metadata, NMO.to, message.getRecipients(Message.RecipientType.TO));
		addContacts(model, metadata, NMO.cc, message.getRecipients(Message.RecipientType.CC));
		addContacts(model, metadata, NMO.bcc, message.getRecipients(Message.RecipientType.BCC));
	}

	private void addContacts(Model model, RDFContainer metadata, org.ontoware.rdf2go.model.node.URI property, Address[] addresses) {
		if (addresses == null) {
			return;
		}
		for (Address address : addresses) {
			BlankNode contact = model.createBlankNode();
			model.addStatement(metadata.getDescribedUri(), property, contact);
			if (address instanceof InternetAddress) {
				InternetAddress internetAddress = (InternetAddress) address;
				if (internetAddress.getPersonal() != null) {
					model.addStatement(contact, NCO.fullname, internetAddress.getPersonal());
				}
				BlankNode emailAddress = model.createBlankNode();
				model.addStatement(contact, NCO.hasEmailAddress, emailAddress);
				model.addStatement(emailAddress, NCO.emailAddress, internetAddress.getAddress());
			}
		}
	}
}
