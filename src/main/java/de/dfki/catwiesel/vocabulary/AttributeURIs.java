/*
 * Defines the fixed set of attribute identifiers as rdf2go URI constants. Some reuse terms from
 * the Aperture vocabularies NIE, NCO, NFO and NMO. Others are built by appending a suffix to a
 * custom namespace or to the Dublin Core namespace. The time subdivision constants are derived
 * from the two significant date and time attributes through getTimeSubdivision, so their strings
 * follow from a base URI and a Subdivision name. All members are static and are set once during
 * class initialization.
 */
package de.dfki.catwiesel.vocabulary;

import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.impl.URIImpl;
import org.openrdf.model.vocabulary.RDF;
import org.semanticdesktop.aperture.vocabulary.NCO;
import org.semanticdesktop.aperture.vocabulary.NFO;
import org.semanticdesktop.aperture.vocabulary.NIE;
import org.semanticdesktop.aperture.vocabulary.NMO;

public class AttributeURIs {
	/**
	 * Namespace prefix for the custom attributes. Most constants append a colon and a name to it,
	 * so changing it changes every derived URI string, including the time subdivisions.
	 */
	final static String CATWIESEL_NAMESPACE = "urn:catwiesel:attribute";
	/**
	 * Has no trailing slash, so each Dublin Core constant below supplies its own leading slash
	 * before the term name.
	 */
	final static String DC_NAMESPACE = "http://purl.org/dc/elements/1.1";
	
	/**
	 * The constant names go into derived URI strings unchanged, because the enum's default
	 * toString returns the name. Renaming a constant therefore changes the URI it yields, and
	 * lookups built from the old string would no longer match.
	 */
	public enum Subdivision {decade, year_of_decade, month, 
		third_of_month, day_of_third, hour, quarter_of_hour, minute_of_quarter};

	/**
	 * Initial context of the index; used to show if a document is a file,
	 * mail entry, attachment, etc.
	 */
	public static final URI ENTRY_TYPE = new URIImpl(CATWIESEL_NAMESPACE 
			+ ":entry_type");
	
	/**
	 * URI of a document
	 */
	public static final URI MY_URI = new URIImpl(CATWIESEL_NAMESPACE 
			+ ":uri");

	/**
	 * Used to make a category unique.
	 */
	public static final URI UNIQUE_INDEX_LABEL = new URIImpl(
			CATWIESEL_NAMESPACE 
			+ ":unique_index_label");

	/**
	 * The category of the child document / category
	 */
	public static final URI PARENT_URI = new URIImpl(CATWIESEL_NAMESPACE 
			+ ":parent_uri");

	/**
	 * This is a checksum of a file or mail etc.
	 */
	public static final URI CHECKSUM = new URIImpl(CATWIESEL_NAMESPACE 
			+ ":checksum");
	
	/**
	 * If an entry is a category, the human readable name of the category is
	 * to be stored along.
	 */
	public static final URI CATEGORY_NAME = new URIImpl(
			CATWIESEL_NAMESPACE + ":category_name");
	
	/**
	 * Content of a document.
	 */
	public static final URI CONTENT = NIE.plainTextContent;

	/**
	 * Human readable information about the source of a document, i.e., to
	 * which mailbox it belongs to, etc.
	 */
	public static final URI SOURCE_HUMAN_READABLE = new URIImpl(
			CATWIESEL_NAMESPACE + "/source_human_readable");

	
	/**
	 * Filesystem, IMAP, HTTP, etc.
	 */
	public static final URI SOURCE = NIE.dataSource;
	
	public static final URI TITLE = NIE.title;
	
	/**
	 * Converts the openrdf RDF.TYPE term into an rdf2go URI through its string form, because the
	 * two libraries use different URI classes.
	 */
	public static final URI RDFS_TYPE = new URIImpl(RDF.TYPE.toString());
	
	public static final URI CREATOR = new URIImpl(DC_NAMESPACE + "/creator");
	
	/**
	 * Uses the Dublin Core subject term, which is a different URI from SUBJECT below; SUBJECT
	 * reuses NIE.subject instead.
	 */
	public static final URI KEYWORDS = new URIImpl(DC_NAMESPACE + "/subject");
	
	public static final URI SUBJECT = NIE.subject;
	
	public static final URI DESCRIPTION = NIE.description;
	
	public static final URI LANGUAGE = NIE.language;
	
	public static final URI PUBLISHER = NCO.publisher;
	
	public static final URI CONTRIBUTOR = NCO.contributor;
	
	public static final URI DATE = new URIImpl(DC_NAMESPACE + "/date");

	public static final URI CREATION_DATE = NFO.fileCreated;
	
	public static final URI MODIFICATION_DATE = NFO.fileLastModified;
	
	public static final URI SENT_DATE = NMO.sentDate;
	
	/**
	 * Built from the Dublin Core terms namespace rather than DC_NAMESPACE, so that namespace is
	 * written out here in full.
	 */
	public static final URI ABSTRACT = new URIImpl("http://purl.org/dc/terms/"
			+ "abstract");

	public static final URI NUMBER_OF_PAGES = NFO.pageCount;
	
	/**
	 * Base attribute for the date subdivisions below, and it must stay declared above them. Static
	 * fields initialize in textual order, so a later declaration would still be null when
	 * getTimeSubdivision reads it, and origin.toString() would throw a NullPointerException during
	 * class initialization.
	 */
	public static final URI DYNAQ_SIGNIFICANT_DATE = new URIImpl(
			CATWIESEL_NAMESPACE 
			+ ":dynaq_significant_date");
	
	public static final URI DYNAQ_SIGNIFICANT_TIME = new URIImpl(
			CATWIESEL_NAMESPACE 
			+ ":dynaq_significant_time");
	
	
	/**
	 * Yields the DYNAQ_SIGNIFICANT_DATE string followed by _internal_decade. The following date
	 * fields do the same with their own subdivision name, covering each Subdivision constant once.
	 */
	public static final URI INTERNAL_DYNAQ_SIGNIFICANT_DATE_DECADE = 
		getTimeSubdivision(Subdivision.decade, AttributeURIs.DYNAQ_SIGNIFICANT_DATE);
	
	public static final URI INTERNAL_DYNAQ_SIGNIFICANT_DATE_YEAR_OF_DECADE = 
		getTimeSubdivision(Subdivision.year_of_decade, 
				AttributeURIs.DYNAQ_SIGNIFICANT_DATE);
	
	public static final URI INTERNAL_DYNAQ_SIGNIFICANT_DATE_MONTH = 
		getTimeSubdivision(Subdivision.month, 
				AttributeURIs.DYNAQ_SIGNIFICANT_DATE);
	
	public static final URI INTERNAL_DYNAQ_SIGNIFICANT_DATE_THIRD_OF_MONTH = 
		getTimeSubdivision(Subdivision.third_of_month, 
				AttributeURIs.DYNAQ_SIGNIFICANT_DATE);
	
	public static final URI INTERNAL_DYNAQ_SIGNIFICANT_DATE_DAY_OF_THIRD = 
		getTimeSubdivision(Subdivision.day_of_third, 
				AttributeURIs.DYNAQ_SIGNIFICANT_DATE);
	
	public static final URI INTERNAL_DYNAQ_SIGNIFICANT_DATE_HOUR = 
		getTimeSubdivision(Subdivision.hour, 
				AttributeURIs.DYNAQ_SIGNIFICANT_DATE);
	
	public static final URI INTERNAL_DYNAQ_SIGNIFICANT_DATE_QUARTER_OF_HOUR = 
		getTimeSubdivision(Subdivision.quarter_of_hour, 
				AttributeURIs.DYNAQ_SIGNIFICANT_DATE);
	
	public static final URI INTERNAL_DYNAQ_SIGNIFICANT_DATE_MINUTE_OF_QUARTER = 
		getTimeSubdivision(Subdivision.minute_of_quarter, 
				AttributeURIs.DYNAQ_SIGNIFICANT_DATE);
	
	/**
	 * The time attribute only gets the hour, quarter_of_hour and minute_of_quarter subdivisions,
	 * not the date-level ones such as decade or month.
	 */
	public static final URI INTERNAL_DYNAQ_SIGNIFICANT_TIME_HOUR = 
		getTimeSubdivision(Subdivision.hour, 
				AttributeURIs.DYNAQ_SIGNIFICANT_TIME);
	
	public static final URI INTERNAL_DYNAQ_SIGNIFICANT_TIME_QUARTER_OF_HOUR = 
		getTimeSubdivision(Subdivision.quarter_of_hour, 
				AttributeURIs.DYNAQ_SIGNIFICANT_TIME);
	
	public static final URI INTERNAL_DYNAQ_SIGNIFICANT_TIME_MINUTE_OF_QUARTER = 
		getTimeSubdivision(Subdivision.minute_of_quarter, 
				AttributeURIs.DYNAQ_SIGNIFICANT_TIME);
	
	public static final URI MIME_TYPE = NIE.mimeType;
	
	public static final URI CONTENT_MIME_TYPE = NMO.contentMimeType;
	
	public static final URI MAIL_FROM = new URIImpl(
			CATWIESEL_NAMESPACE + ":mail_from");
	
	public static final URI MAIL_TO = new URIImpl(
			CATWIESEL_NAMESPACE + ":mail_to");
	
	public static final URI MAIL_CARBON_COPY = new URIImpl(
			CATWIESEL_NAMESPACE + ":mail_carbon_copy");
	
	public static final URI MAIL_BLIND_CARBON_COPY = new URIImpl(
			CATWIESEL_NAMESPACE + ":mail_blind_carbon_copy");
	
	public static final URI CHARACTER_SET = NIE.characterSet;
	
	public static final URI WIKIPEDIA_PAGE_ID = new URIImpl(
		CATWIESEL_NAMESPACE + ":wikipedia_page_id");
	
	public static final URI LINKS_IN_CONTENT = new URIImpl(
			CATWIESEL_NAMESPACE + ":links_in_content");
	
	/**
	 * Each movie attribute is the custom namespace, a colon, the imdb_attributeuris. prefix and a
	 * field-specific name.
	 */
	public static final URI MOVIE_ACTORS = 
		new URIImpl(CATWIESEL_NAMESPACE + ":imdb_attributeuris.movie_actors");
	
	public static final URI MOVIE_ALSO_KNOWN_AS = 
		new URIImpl(CATWIESEL_NAMESPACE + ":imdb_attributeuris.movie_also_known_as");
	
	public static final URI MOVIE_CERTIFICATES = 
		new URIImpl(CATWIESEL_NAMESPACE + ":imdb_attributeuris.movie_certificates");
	
	public static final URI MOVIE_CINEMATOGRAPHER = 
		new URIImpl(CATWIESEL_NAMESPACE + ":imdb_attributeuris.movie_cinematographer");
	
	public static final URI MOVIE_COMPOSERS = 
		new URIImpl(CATWIESEL_NAMESPACE + ":imdb_attributeuris.movie_composers");
	
	public static final URI MOVIE_DIRECTORS = 
		new URIImpl(CATWIESEL_NAMESPACE + ":imdb_attributeuris.movie_directors");
	
	public static final URI MOVIE_FILMED_IN = 
		new URIImpl(CATWIESEL_NAMESPACE + ":imdb_attributeuris.movie_filmed_in");
	
	public static final URI MOVIE_GENRES = 
		new URIImpl(CATWIESEL_NAMESPACE + ":imdb_attributeuris.movie_genres");
	
	public static final URI MOVIE_LANGUAGE = 
		new URIImpl(CATWIESEL_NAMESPACE + ":imdb_attributeuris.movie_language");
	
	public static final URI MOVIE_PRODUCERS = 
		new URIImpl(CATWIESEL_NAMESPACE + ":imdb_attributeuris.movie_producers");
	
	public static final URI MOVIE_QUOTES = 
		new URIImpl(CATWIESEL_NAMESPACE + ":imdb_attributeuris.movie_quotes");
	
	public static final URI MOVIE_RELEASE_DATE = 
		new URIImpl(CATWIESEL_NAMESPACE + ":imdb_attributeuris.movie_release_date");
	
	public static final URI MOVIE_RUNNING_TIME = 
		new URIImpl(CATWIESEL_NAMESPACE + ":imdb_attributeuris.movie_running_time");
	
	public static final URI MOVIE_SOUNDTRACK = 
		new URIImpl(CATWIESEL_NAMESPACE + ":imdb_attributeuris.movie_soundtrack");
	
	public static final URI MOVIE_SUMMARY = 
		new URIImpl(CATWIESEL_NAMESPACE + ":imdb_attributeuris.movie_summary");
	
	public static final URI MOVIE_TITLE = 
		new URIImpl(CATWIESEL_NAMESPACE + ":imdb_attributeuris.movie_title");
	
	public static final URI MOVIE_RATING = 
		new URIImpl(CATWIESEL_NAMESPACE + ":imdb_attributeuris.movie_rating");
	
	public static final URI MOVIE_ROLES = 
		new URIImpl(CATWIESEL_NAMESPACE + ":imdb_attributeuris.movie_roles");
	
	public static final URI MOVIE_YEAR_OF_RELEASE = 
		new URIImpl(CATWIESEL_NAMESPACE + 
				":imdb_attributeuris.movie_year_of_release");
	
	public static final URI MOVIE_NUMBER_OF_RATINGS = 
		new URIImpl(CATWIESEL_NAMESPACE + 
				":imdb_attributeuris.movie_number_of_ratings");
	
	public static final URI CLUSTER_CENTER = 
		new URIImpl(CATWIESEL_NAMESPACE + ":cluster_center");
	
	/**
	 * Calculates the appropriate URI (AttributeURIs) for a given subdivision
	 * of a given top level time attribute
	 * @param subdivision
	 * @param origin
	 * @return the URI of the subdivision
	 */
	public static URI getTimeSubdivision(final Subdivision subdivision,
			final URI origin) {
		// Wraps the string form, so the URI and string variants always agree for the same inputs.
		return new URIImpl(getTimeSubdivisionString(subdivision, origin));
	}
	
	/**
	 * Builds the plain string form of a subdivision URI: the origin's string, then _internal_,
	 * then the enum name. For DYNAQ_SIGNIFICANT_TIME and Subdivision.hour, it gives that URI's
	 * string ending in _internal_hour. A null origin throws a NullPointerException.
	 */
	public static String getTimeSubdivisionString(final Subdivision subdivision,
			final URI origin) {
		return origin.toString() + "_internal_" + subdivision;
	}
	
	
}
