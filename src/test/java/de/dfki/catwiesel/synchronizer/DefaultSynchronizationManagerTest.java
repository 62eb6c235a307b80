/*
 * Drives the synchronization manager with a text file. A new element is imported, a changed one is
 * re-imported in place of its old content, and a change reported for an unknown source leaves the
 * store untouched.
 */
package de.dfki.catwiesel.synchronizer;

import static org.junit.Assert.assertEquals;

import de.dfki.catwiesel.CatwieselDocumentStore;
import de.dfki.catwiesel.ShippedStore;
import de.dfki.catwiesel.document.Category;
import de.dfki.catwiesel.search.query.StringQuery;
import de.dfki.catwiesel.synchronizer.importer.ImportConfiguration;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultSynchronizationManagerTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private static File write(File file, String content) throws Exception {
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		// Moves the modification time 10 seconds past the write, so each rewrite is seen as newer
		// than the one before, even when writes fall within the same second.
		file.setLastModified(file.lastModified() + 10000);
		return file;
	}

	@Test
	public void newAndChangedElementsAreImported() throws Exception {
		CatwieselDocumentStore store = ShippedStore.start(m_folder.newFolder("data"));
		Category notes = store.addRootCategory("Notes");
		DataSynchronizationManager manager = new DefaultSynchronizationManager(store);
		File note = write(m_folder.newFile("note.txt"), "Penguins eat krill");
		ImportConfiguration configuration = new ImportConfiguration("text/plain");
		configuration.add(ImportConfiguration.SOURCE_KEY, note.getPath());
		configuration.add(ImportConfiguration.PARENT_URI_KEY, notes.getURI().toString());

		manager.newElement(configuration);
		assertEquals(1, store.search(new StringQuery("krill")).size());

		write(note, "Penguins eat fish");
		// The element is named by the file's URI; afterwards the old term is gone and the new one
		// is found once.
		manager.elementChanged(note.toURI().toString(), configuration);
		assertEquals(0, store.search(new StringQuery("krill")).size());
		assertEquals(1, store.search(new StringQuery("fish")).size());

		write(note, "Penguins eat squid");
		// The file was rewritten, but the change names a source that was never imported, so the
		// new text is not taken in.
		manager.elementChanged("file:/unknown/source.txt", configuration);
		assertEquals(0, store.search(new StringQuery("squid")).size());
		store.shutDown();
	}
}
