/*
 * Imports a small text file with a chosen modification time and checks the date and time
 * attributes the import derives from it, including internal variants used for searching by period.
 */
package de.dfki.catwiesel.index.datafilter;

import static org.junit.Assert.assertEquals;

import de.dfki.catwiesel.CatwieselDocumentStore;
import de.dfki.catwiesel.ShippedStore;
import de.dfki.catwiesel.document.Category;
import de.dfki.catwiesel.document.Document;
import de.dfki.catwiesel.vocabulary.AttributeURIs;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.lucene.document.DateTools;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataFiltersTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@Test
	public void importedDocumentsGetTheirSignificantDateAttributes() throws Exception {
		CatwieselDocumentStore store = ShippedStore.start(m_folder.newFolder("data"));
		Category notes = store.addRootCategory("Notes");
		File letter = m_folder.newFile("letter.txt");
		Files.write(letter.toPath(), "A letter".getBytes("UTF-8"));
		// The calendar's month is zero-based, so the Calendar constant is used instead of a
		// number; the file's modification time is set to this moment before the import.
		Date modified = new GregorianCalendar(2009, Calendar.MARCH, 27, 14, 38).getTime();
		letter.setLastModified(modified.getTime());

		// importFile takes the source path and the parent category URI as a string, and its result
		// is passed to getDocument.
		Document stored = store.getDocument(store.importFile(letter.getPath(), notes.getURI().toString()));

		// The date attribute is expected in the DateTools string form at minute resolution.
		assertEquals(DateTools.dateToString(modified, DateTools.Resolution.MINUTE), stored.getValue(AttributeURIs.DYNAQ_SIGNIFICANT_DATE));
		assertEquals("1438", stored.getValue(AttributeURIs.DYNAQ_SIGNIFICANT_TIME));
		assertEquals("200", stored.getValue(AttributeURIs.INTERNAL_DYNAQ_SIGNIFICANT_DATE_DECADE));
		assertEquals("20090320714208", stored.getValue(AttributeURIs.INTERNAL_DYNAQ_SIGNIFICANT_DATE_MINUTE_OF_QUARTER));
		assertEquals("14208", stored.getValue(AttributeURIs.INTERNAL_DYNAQ_SIGNIFICANT_TIME_MINUTE_OF_QUARTER));
		// The month attribute is indexed, so a simple search on the month value finds the one
		// imported document.
		assertEquals(1, store.simpleSearch(AttributeURIs.INTERNAL_DYNAQ_SIGNIFICANT_DATE_MONTH, "200903").size());
		store.shutDown();
	}
}
