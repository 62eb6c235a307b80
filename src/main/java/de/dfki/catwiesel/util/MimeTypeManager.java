package de.dfki.catwiesel.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;

import org.ontoware.rdf2go.model.node.impl.URIImpl;
import org.semanticdesktop.aperture.mime.identifier.magic.MagicMimeTypeIdentifier;

public class MimeTypeManager {
	
	/**
	 * One identifier instance is shared by all calls.
	 */
	private static MagicMimeTypeIdentifier mimeTypeIdentifier = new MagicMimeTypeIdentifier();

	
	/**
	 * Guess mime type of the given file. If reading the file fails, log it
	 * through Logging and return the default mime type that has been given.
	 * 
	 * @param file the file to guess the mime type for
	 * @param defaultValue mime type to return if identification was not possible
	 * @return mime type of given file or default mime type if identification was not
	 * possible
	 */
	public static String guessMimeType(File file, String defaultValue) {
		// Only this many leading bytes of the file are read and handed to the identifier.
		int minimumArrayLength = mimeTypeIdentifier.getMinArrayLength();
		// initialize return value with the default
		String toReturn = defaultValue;
		byte[] headerOfFile;
		// try to get mime type
		try {
			// read the header of the file
			Catwiesel.getLogger().finer( "Will get first " + minimumArrayLength + " bytes of file '" + file.getAbsolutePath() + "'" );
			headerOfFile = FileHandling.getFileContentAsOneBuffer(file, minimumArrayLength);
			Catwiesel.getLogger().finest( "First " + minimumArrayLength + " bytes of file '" + file.getAbsolutePath() + "':" + headerOfFile );
			// convert file to URI
			URI fileUri = file.toURI();
			// try to identify mime type
			String mimeType = mimeTypeIdentifier.identify(headerOfFile, null, new URIImpl(fileUri.toString()));
            // A null result means the header was not recognised, and the default is kept. Only
            // IOException is caught; runtime exceptions reach the caller.
            if (mimeType != null) {
            	// mime type available
            	toReturn = mimeType;
            }
            Catwiesel.getLogger().fine( "Guessed mime type of file '" + file.getAbsolutePath() + "' is " + toReturn );
		} catch (IOException e ) {
			Catwiesel.getLogger().log( Level.WARNING, "Error while trying to guess mime type of file '" + file.getAbsolutePath() + "'", e );
		}
		// return result
		return toReturn;
	}


}
