/*
 * Tests the XML importers by writing content to a temporary file and importing it under a root
 * category. RSS and mediawiki files go through native/text/xml, which hands each to the matching
 * importer; IMDB movie lists go through native/imdb and Wikipedia dumps through native/wikipedia.
 * FEED and openFilesIn are public static because NativeImportersTest reuses them. After each
 * import the tests search for a word, optionally in one attribute, and follow parent categories to
 * check where documents landed.
 */
package de.dfki.catwiesel.synchronizer.importer.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.dfki.catwiesel.CatwieselDocumentStore;
import de.dfki.catwiesel.ShippedStore;
import de.dfki.catwiesel.document.Category;
import de.dfki.catwiesel.document.Document;
import de.dfki.catwiesel.search.query.StringQuery;
import de.dfki.catwiesel.synchronizer.importer.ImportConfiguration;
import de.dfki.catwiesel.util.ResultList;
import de.dfki.catwiesel.vocabulary.AttributeURIs;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ontoware.rdf2go.model.node.URI;

/**
 * The XML importers: RSS and mediawiki files through native/text/xml, IMDB and Wikipedia dumps.
 */
public class XmlImportersTest {

	/** An RSS feed with two items. */
	public static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Zoo news</title>"
			+ "<item><title>New penguins</title><link>http://zoo.test/penguins</link><description>Two penguins arrived from Antarctica</description></item>"
			+ "<item><title>Giraffe birth</title><link>http://zoo.test/giraffe</link><description>A giraffe calf was born</description></item>"
			+ "</channel></rss>";

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private CatwieselDocumentStore m_store;

	private Category m_root;

	@Before
	public void startStore() throws Exception {
		m_store = ShippedStore.start(m_folder.newFolder("data"));
		m_root = m_store.addRootCategory("Imported");
	}

	@After
	public void shutDown() {
		m_store.shutDown();
	}

	/**
	 * keysAndValues must have even length, holding extra configuration keys each followed by its
	 * value.
	 */
	private URI importFile(String importType, String content, String... keysAndValues) throws Exception {
		// newFile without a name gives a fresh, uniquely named file, so two imports in one test
		// never share a source.
		File file = m_folder.newFile();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		ImportConfiguration configuration = new ImportConfiguration(importType);
		configuration.add(ImportConfiguration.SOURCE_KEY, file.getPath());
		configuration.add(ImportConfiguration.PARENT_URI_KEY, m_root.getURI().toString());
		for (int i = 0; i < keysAndValues.length; i += 2) {
			configuration.add(keysAndValues[i], keysAndValues[i + 1]);
		}
		return m_store.importData(configuration);
	}

	/**
	 * The attribute limits the search to one field, such as title or content.
	 */
	private Document findOne(String word, org.ontoware.rdf2go.model.node.URI attribute) {
		ResultList result = m_store.search(new StringQuery(word, attribute));
		assertEquals("hits for " + word, 1, result.size());
		return result.getDocument(0).getDocument();
	}

	/**
	 * @param folder a folder
	 * @return the files directly in the folder that this process holds open
	 * @throws IOException if the descriptors cannot be listed
	 */
	public static List<Path> openFilesIn(File folder) throws IOException {
		List<Path> open = new ArrayList<Path>();
		// Lists the Linux /proc/self/fd directory, whose entries are symbolic links from this
		// process's open descriptors to their targets.
		try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path descriptor : descriptors) {
				try {
					// Descriptors can close while the directory is walked, including the one this
					// stream uses; readSymbolicLink then throws and the entry is skipped.
					Path target = Files.readSymbolicLink(descriptor);
					// Compares with the canonical folder because the links hold resolved paths;
					// only files directly in the folder match, and targets without a parent, such
					// as pipes, never do.
					if (folder.getCanonicalFile().toPath().equals(target.getParent())) {
						open.add(target);
					}
				} catch (IOException e) {
					// closed meanwhile
				}
			}
		}
		return open;
	}

	/**
	 * Takes the first parent, which is enough where a document has just one.
	 */
	private static Category parent(Document document) {
		return document.getParentCategories().iterator().next();
	}

	@Test
	public void rssFeedBecomesACategoryOfItems() throws Exception {
		importFile("native/text/xml", FEED);
		// The importer must have closed the source file; an empty list means no descriptor still
		// points into the folder.
		assertEquals(new ArrayList<Path>(), openFilesIn(m_folder.getRoot()));

		Document penguins = findOne("antarctica", AttributeURIs.CONTENT);
		assertEquals("New penguins", penguins.getValue(AttributeURIs.TITLE));
		assertEquals("http://zoo.test/penguins", penguins.getValue(AttributeURIs.SOURCE));
		Category feed = parent(penguins);
		assertEquals("Zoo news", feed.getName());
		assertEquals(m_root, parent(feed));
		// Both feed items end up in the feed's category.
		assertEquals(2, feed.getDocuments().size());
	}

	@Test
	public void mediawikiFileIsHandedToTheWikipediaImporter() throws Exception {
		// The mediawiki root element makes native/text/xml pass the file to the Wikipedia
		// importer, which turns the Category page into a category and files Zebra under it.
		importFile("native/text/xml", "<mediawiki><siteinfo><base>http://wiki.test/wiki/Main_Page</base></siteinfo><page><title>Category:Animals</title><revision><text>All animals</text></revision></page>"
				+ "<page><title>Zebra</title><revision><text>The zebra is striped. [[Category:Animals]]</text></revision></page></mediawiki>");

		Document zebra = findOne("striped", AttributeURIs.CONTENT);
		assertEquals("Animals", parent(zebra).getName());
		// The Animals category sits directly under the root.
		assertEquals(m_root, parent(parent(zebra)));
	}

	@Test
	public void imdbMoviesAreSearchableByTheirFields() throws Exception {
		// Two movies with different optional fields: genres and year for one, a director for the
		// other.
		importFile("native/imdb", "<movies>"
				+ "<movie><Title>The Lion King</Title><URL>http://imdb.test/title/1</URL><Summary>A young lion prince flees</Summary>"
				+ "<Genres><Genre>Animation</Genre></Genres><YearOfRelease>1994</YearOfRelease></movie>"
				+ "<movie><Title>Jaws</Title><URL>http://imdb.test/title/2</URL><Summary>A shark attacks swimmers</Summary>"
				+ "<Directors><Director>Steven Spielberg</Director></Directors></movie></movies>");

		Document jaws = findOne("shark", AttributeURIs.MOVIE_SUMMARY);
		assertEquals("Jaws", jaws.getValue(AttributeURIs.TITLE));
		assertEquals(jaws, findOne("spielberg", AttributeURIs.MOVIE_DIRECTORS));
		Document lionKing = findOne("animation", AttributeURIs.MOVIE_GENRES);
		assertEquals("1994", lionKing.getValue(AttributeURIs.MOVIE_YEAR_OF_RELEASE));
		// Both movies are placed directly under the root, read back from the store by its URI.
		assertEquals(2, m_store.getCategory(m_root.getURI()).getDocuments().size());
	}

	@Test
	public void wikipediaDumpPutsArticlesIntoTheirCategories() throws Exception {
		File exclusions = m_folder.newFile("exclusions.txt");
		// One pattern, stub.*; the assertions below expect the Stubs category and the Dodo article
		// in it to be left out.
		Files.write(exclusions.toPath(), "stub.*\n".getBytes("UTF-8"));
		String revision = "<revision><timestamp>2008-01-02T10:11:12Z</timestamp><contributor><username>keeper</username></contributor><text>";
		// Eight pages. Felines redirects to Big cats, so Lion should land in Big cats. King of
		// beasts redirects to Lion and should become another title of Lion. Stubs and Dodo should
		// fall to the exclusion pattern.
		String dump = "<mediawiki><siteinfo><base>http://wiki.test/wiki/Main_Page</base></siteinfo>"
				+ "<page><title>Category:Animals</title><id>1</id>" + revision + "Animals of the world</text></revision></page>"
				+ "<page><title>Category:Big cats</title><id>2</id>" + revision + "[[Category:Animals]]</text></revision></page>"
				+ "<page><title>Category:Felines</title><id>3</id>" + revision + "#REDIRECT [[:Category:Big cats]]</text></revision></page>"
				+ "<page><title>Lion</title><id>4</id>" + revision + "The lion roars. [[Category:Felines]]</text></revision></page>"
				+ "<page><title>King of beasts</title><id>5</id>" + revision + "#REDIRECT [[Lion]]</text></revision></page>"
				+ "<page><title>Zebra</title><id>6</id>" + revision + "The zebra is striped. [[Category:Animals]]</text></revision></page>"
				+ "<page><title>Category:Stubs</title><id>7</id>" + revision + "[[Category:Animals]]</text></revision></page>"
				+ "<page><title>Dodo</title><id>8</id>" + revision + "The dodo is gone. [[Category:Stubs]]</text></revision></page>"
				+ "</mediawiki>";
		// the second import in the same store must not find the excluded category it deleted
		for (int run = 0; run < 2; run++) {
			importFile("native/wikipedia", dump, "wikipediaExclusionPatternFile", exclusions.getPath());
		}

		Map<String, Category> categories = new HashMap<String, Category>();
		for (Category category : m_store.getAllCategories()) {
			categories.put(category.getName(), category);
		}
		// Only the root and the two real categories exist; the Felines redirect and the excluded
		// Stubs are absent after both runs.
		assertEquals(new HashSet<String>(Arrays.asList("Imported", "Animals", "Big cats")), categories.keySet());
		assertEquals(categories.get("Animals"), parent(categories.get("Big cats")));
		Document lion = findOne("roars", AttributeURIs.CONTENT);
		assertEquals(categories.get("Big cats"), parent(lion));
		// The redirect's title is added to the lion's titles rather than becoming a document of
		// its own.
		assertTrue(lion.getValues(AttributeURIs.TITLE).toString().contains("King of beasts"));
		// Creator and page id come from the revision's contributor name and the page's id element.
		assertEquals("keeper", lion.getValue(AttributeURIs.CREATOR));
		assertEquals("4", lion.getValue(AttributeURIs.WIKIPEDIA_PAGE_ID));
		assertEquals(categories.get("Animals"), parent(findOne("striped", AttributeURIs.CONTENT)));
		// No redirect page became a searchable document.
		assertFalse(m_store.search(new StringQuery("redirect")).size() > 0);
	}
}
