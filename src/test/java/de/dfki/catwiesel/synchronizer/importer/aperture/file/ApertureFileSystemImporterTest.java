/*
 * Tests the Aperture file system importer through the store. startStore fills a documents folder
 * with a text file at the top, and an HTML page and a one-page PDF in sub. Each file has words
 * found in no other file, so each search in findOne can expect exactly one hit. Tests import
 * either with importFile, which takes a directory or a single file, or with importDirectory, which
 * runs importData with one extra key such as access data or an exclusion list.
 */
package de.dfki.catwiesel.synchronizer.importer.aperture.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.impl.URIImpl;

public class ApertureFileSystemImporterTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private CatwieselDocumentStore m_store;

	private Category m_root;

	/**
	 * The folder that imports read; the reimport test rewrites and deletes files in it between two
	 * imports.
	 */
	private File m_documents;

	@Before
	public void startStore() throws Exception {
		m_store = ShippedStore.start(m_folder.newFolder("data"));
		m_root = m_store.addRootCategory("Imported");
		m_documents = m_folder.newFolder("documents");
		write("penguins.txt", "Penguins live in Antarctica and eat krill");
		write("sub/owls.html", "<html><head><title>Owl page</title></head><body><p>Owls hunt mice at night</p></body></html>");
		// Builds a PDF with PDFBox: one page of Helvetica text plus a title in the document
		// information, which the first test expects as the document's title and page count.
		try (PDDocument pdf = new PDDocument()) {
			PDPage page = new PDPage();
			pdf.addPage(page);
			try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
				content.beginText();
				content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
				// PDF coordinates start at the bottom left, so 700 points up places the line near
				// the top of the default page.
				content.newLineAtOffset(50, 700);
				content.showText("Elephants remember water holes");
				content.endText();
			}
			pdf.getDocumentInformation().setTitle("Elephant notes");
			pdf.save(new File(m_documents, "sub/elephants.pdf"));
		}
	}

	@After
	public void shutDown() {
		m_store.shutDown();
	}

	/**
	 * Creates missing parent folders so that names such as sub/owls.html work, and returns the
	 * file so tests can change or delete it.
	 */
	private File write(String name, String content) throws Exception {
		File file = new File(m_documents, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	/**
	 * Asserts exactly one hit; the message names the word, so a failure shows which search broke.
	 */
	private Document findOne(String word) {
		ResultList result = m_store.search(new StringQuery(word));
		assertEquals("hits for " + word, 1, result.size());
		return result.getDocument(0).getDocument();
	}

	/**
	 * Returns the URI importData gives back, which the reimport test compares with the parent
	 * category of documents found later.
	 */
	private URI importDirectory(String key, String value) throws Exception {
		ImportConfiguration configuration = new ImportConfiguration("aperture_directory");
		configuration.add(ImportConfiguration.SOURCE_KEY, m_documents.getPath());
		configuration.add(ImportConfiguration.PARENT_URI_KEY, m_root.getURI().toString());
		configuration.add(key, value);
		return m_store.importData(configuration);
	}

	@Test
	public void importFileTurnsFoldersIntoCategoriesAndFilesIntoDocuments() throws Exception {
		// Importing the folder creates a category named documents under the root and returns its
		// URI.
		URI first = m_store.importFile(m_documents.getPath(), m_root.getURI().toString());

		Category documents = m_store.getCategory(first);
		assertEquals(m_root, documents.getParentCategories().iterator().next());
		Map<String, Integer> documentsByCategory = new HashMap<String, Integer>();
		for (Category category : m_store.getAllCategories()) {
			documentsByCategory.put(category.getName(), category.getDocuments().size());
		}
		// A TreeMap sorts the names so the string is stable: the root holds no documents,
		// documents holds the text file, and sub holds the HTML page and the PDF.
		assertEquals("{Imported=0, documents=1, sub=2}", new java.util.TreeMap<String, Integer>(documentsByCategory).toString());

		assertEquals(documents, findOne("krill").getParentCategories().iterator().next());
		assertEquals("Owl page", findOne("mice").getValue(AttributeURIs.TITLE));
		Document pdf = findOne("elephants");
		assertEquals("Elephant notes", pdf.getValue(AttributeURIs.TITLE));
		// The page count is stored as the string 1.
		assertEquals("1", pdf.getValue(AttributeURIs.NUMBER_OF_PAGES));
	}

	@Test
	public void importFileTakesASingleFileByItsContent() throws Exception {
		File single = write("single.dat", "Walruses rest on floating ice");
		// A single file is imported by its content despite the .dat ending, and the returned URI
		// is the file's own file URI.
		URI uri = m_store.importFile(single.getPath(), m_root.getURI().toString());

		assertEquals(new URIImpl(single.toURI().toString()), uri);
		assertEquals(m_root, findOne("walruses").getParentCategories().iterator().next());
		try {
			// An empty path must raise ImporterException without creating any category, so only
			// the root remains.
			m_store.importFile("", m_root.getURI().toString());
			fail("imported an empty path name");
		} catch (ImporterException e) {
			assertEquals(1, m_store.getAllCategories().size());
		}
	}

	@Test
	public void reimportWithAccessDataTakesChangesAndRemovals() throws Exception {
		// Both imports use the same access data file; the test expects the second run to take in
		// only what changed since the first.
		String accessData = new File(m_folder.getRoot(), "access.properties").getPath();
		URI documents = importDirectory(ApertureFileSystemImporter.FILE_ACCESS_DATA_KEY, accessData);
		write("seals.txt", "Seals dive for herring");
		File penguins = write("penguins.txt", "Penguins now eat fish");
		// Adds 10000 ms to the modification time so the rewritten file is clearly newer than at
		// the first import, even where file timestamps are coarse.
		penguins.setLastModified(penguins.lastModified() + 10000);
		File owls = new File(m_documents, "sub/owls.html");
		assertTrue(owls.delete());

		importDirectory(ApertureFileSystemImporter.FILE_ACCESS_DATA_KEY, accessData);

		// The old penguin text is gone, while the changed file keeps its file URI and, like the
		// new seals file, sits in the documents category.
		assertEquals(0, m_store.search(new StringQuery("krill")).size());
		assertEquals(new URIImpl(penguins.toURI().toString()), findOne("fish").getURI());
		assertEquals(documents, findOne("fish").getParentCategories().iterator().next().getURI());
		assertEquals(documents, findOne("herring").getParentCategories().iterator().next().getURI());
		// The deleted page is removed from the store, while the untouched PDF is still found.
		assertFalse(m_store.exists(new URIImpl(owls.toURI().toString())));
		assertEquals(0, m_store.search(new StringQuery("mice")).size());
		findOne("elephants");
	}

	@Test
	public void exclusionListLeavesOutMatchingFilesAndFolders() throws Exception {
		// One regular expression with two alternatives, paths ending in .txt and paths containing
		// /sub/, which leaves out the text file and the whole sub folder.
		importDirectory(ApertureFileSystemImporter.EXCLUSION_LIST_KEY, "\\.txt$|/sub/");

		assertEquals(0, m_store.search(new StringQuery("krill")).size());
		assertEquals(0, m_store.search(new StringQuery("elephants")).size());
		// Besides the root only the documents category remains, since sub was excluded.
		assertEquals(1, m_store.getAllCategories().size() - 1);
	}
}
