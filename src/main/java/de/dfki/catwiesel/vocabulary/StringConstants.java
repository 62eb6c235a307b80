package de.dfki.catwiesel.vocabulary;

/**
 * Interface fields are implicitly public static final, so constants declared without "public",
 * such as INDEX_TYPE_TEXT and NO_INDEX_READ_KEY, are public too.
 */
public interface StringConstants {
	/**
	 * Used to define an index type where all "String" attributes are indexed
	 * as text and searchable by the user
	 */
	static final String INDEX_TYPE_TEXT = "text";

	/**
	 * Used to define an index type where all "String"
	 * attributes are treated as literal strings
	 */
	public static final String INDEX_TYPE_STRUCTURE = "structure";
	
	/**
	 * A dynamic query entry that is a document
	 */
	public static final String ENTRY_TYPE_DOCUMENT = "document";
	
	/**
	 * A dynamic query entry that might appear in the path as directory
	 */
	public static final String ENTRY_TYPE_CATEGORY = "category";

	/**
	 * All files below this type are indexed with aperture
	 */
	public static final String IMPORT_TYPE_APERTURE_DIRECTORY = "aperture_directory";

	/**
	 * Its camel-case value differs from IMPORT_TYPE_APERTURE_DIRECTORY's underscore form. It is
	 * not in IMPORT_FILE_TYPES_SUPPORTED_BY_APERTURE.
	 */
	public static final String IMPORT_TYPE_APERTURE_WEB_ADDRESS =
			"apertureWebAddress";

	/**
	 * Several formats appear under more than one MIME string, such as application/rtf and
	 * text/rtf, or msword and vnd.ms-word. Exact-match checks must list each variant.
	 */
	public static final String IMPORT_TYPE_EXCEL = "application/excel";

	public static final String IMPORT_TYPE_HTML = "text/html";

	/**
	 * Not part of IMPORT_FILE_TYPES_SUPPORTED_BY_APERTURE.
	 */
	public static final String IMPORT_TYPE_IMAP_REPOSITORY =
			"imapRepository";

	public static final String IMPORT_TYPE_MP3 = "audio/mpeg3";

	public static final String IMPORT_TYPE_MSWORD = "application/msword";

	public static final String IMPORT_TYPE_VND_MSOFFICE =
			"application/vnd.ms-office";

	public static final String IMPORT_TYPE_VND_MSWORD =
			"application/vnd.ms-word";

	public static final String IMPORT_TYPE_VND_MSEXCEL =
			"application/vnd.ms-excel";

	public static final String IMPORT_TYPE_VND_MSPOWERPOINT =
			"application/vnd.ms-powerpoint";

	public static final String IMPORT_TYPE_OO_SXC =
			"application/vnd.sun.xml.calc";

	public static final String IMPORT_TYPE_OO_SXD =
			"application/vnd.sun.xml.draw";

	public static final String IMPORT_TYPE_OO_SXG =
			"application/vnd.sun.xml.global";

	public static final String IMPORT_TYPE_OO_SXI =
			"application/vnd.sun.xml.impress";

	public static final String IMPORT_TYPE_OO_SXM =
			"application/vnd.sun.xml.math";

	public static final String IMPORT_TYPE_OO_SXW =
			"application/vnd.sun.xml.writer";

	public static final String IMPORT_TYPE_OO_VND_ODT =
			"application/vnd.oasis.opendocument.text";

	/**
	 * Unlike IMPORT_TYPE_VND_MSPOWERPOINT, this value is absent from
	 * IMPORT_FILE_TYPES_SUPPORTED_BY_APERTURE.
	 */
	public static final String IMPORT_TYPE_POWERPOINT =
			"application/mspowerpoint";

	public static final String IMPORT_TYPE_PDF = "application/pdf";

	public static final String IMPORT_TYPE_RTF = "application/rtf";

	public static final String IMPORT_TYPE_TEXT_RTF = "text/rtf";

	public static final String IMPORT_TYPE_TXT = "text/plain";

	public static final String IMPORT_TYPE_XML = "text/xml";

	/**
	 * Format of a web address import. Data to be fetched from the
	 * web address
	 */
	public static final String IMPORT_TYPE_WEB_ADDRESS = "native/webAddress";
	
	/**
	 * Item of an rss feed
	 */
	public static final String IMPORT_TYPE_RSS_FEED_ITEM = "native/rssFeed/item";

	/**
	 * RSS Feed
	 */
	public static final String IMPORT_TYPE_RSS_FEED = "native/rssFeed";
	
	
	/**
	 * Format of the wikipedia instance. Data to be fetches from the wikipedia
	 * page / wikipedia category
	 */
	public static final String IMPORT_TYPE_WIKIPEDIA = "native/wikipedia";
	
	/**
	 * Format of the IMDB import from www.imdb.com. Data is fetched from the
	 * web address / imdb hyperlink
	 */
	public static final String IMPORT_TYPE_IMDB = "native/imdb";

	public static final String IMPORT_TYPE_NATIVE_DIRECTORY =
			"native/directory";

	/**
	 * Equality checks keep "native/text/xml" apart from IMPORT_TYPE_XML's "text/xml", although
	 * both end in text/xml.
	 */
	public static final String IMPORT_TYPE_NATIVE_XML = "native/text/xml";

	/**
	 * Pattern for formatting internal modification times
	 */
	public static final String MODIFICATION_TIME_FORMAT = "HHmm";

	/**
	 * Listed in IMPORT_FILE_TYPES_SUPPORTED_BY_APERTURE, so a file of unknown type still counts as
	 * a valid aperture import type.
	 */
	public static final String
			IMPORT_TYPE_FILE_OF_UNKNOWN_TYPE = "unknown_file_type";

	/**
	 * All file types supported by aperture (valid import types)
	 */
	public static final String[] IMPORT_FILE_TYPES_SUPPORTED_BY_APERTURE =
			{
					StringConstants.IMPORT_TYPE_APERTURE_DIRECTORY,
					StringConstants.IMPORT_TYPE_EXCEL,
					StringConstants.IMPORT_TYPE_HTML,
					StringConstants.IMPORT_TYPE_MP3,
					StringConstants.IMPORT_TYPE_VND_MSOFFICE,
					StringConstants.IMPORT_TYPE_VND_MSEXCEL,
					StringConstants.IMPORT_TYPE_MSWORD,
					StringConstants.IMPORT_TYPE_VND_MSWORD,
					StringConstants.IMPORT_TYPE_VND_MSPOWERPOINT,
					StringConstants.IMPORT_TYPE_OO_SXC,
					StringConstants.IMPORT_TYPE_OO_SXD,
					StringConstants.IMPORT_TYPE_OO_SXG,
					StringConstants.IMPORT_TYPE_OO_SXI,
					StringConstants.IMPORT_TYPE_OO_SXM,
					StringConstants.IMPORT_TYPE_OO_SXW,
					StringConstants.IMPORT_TYPE_OO_VND_ODT,
					StringConstants.IMPORT_TYPE_PDF,
					StringConstants.IMPORT_TYPE_RTF,
					StringConstants.IMPORT_TYPE_TEXT_RTF,
					StringConstants.IMPORT_TYPE_TXT,
					StringConstants.IMPORT_TYPE_XML,
					StringConstants.IMPORT_TYPE_FILE_OF_UNKNOWN_TYPE };
	
	/**
	 * Name context entries of saying that no read operations should be done on
	 * the index
	 */
	static final String NO_INDEX_READ_KEY = "noIndexRead";

	/**
	 * Name of the context entry to identify the lost and found category
	 * where documents are saved after a local search
	 */
	static final String LOST_AND_FOUND_CATEGORY_KEY = 
		"lostAndFoundCategory";
	
	/**
	 * The value is the name of a context entry, not a file path.
	 */
	static final String WIKIPEDIA_EXCLUSION_PATTERN_FILE = 
		"wikipediaExclusionPatternFile";
}
