/*
 * Writes one document with the store once for the whole class, then runs the dumper and the
 * optimizer in separate Java processes against the resulting index directory. It checks their
 * printed output and exit codes. The run helper records each process's exit code in a field, so
 * every check of that field must follow the call it belongs to.
 */
package de.dfki.catwiesel.index.lucene.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import de.dfki.catwiesel.CatwieselDocumentStore;
import de.dfki.catwiesel.ShippedStore;
import de.dfki.catwiesel.document.Document;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The index tools, run as programs (as the README starts them) on an index that the store wrote.
 */
public class LuceneToolsTest {

	/**
	 * A class rule, so the folder and the index in it outlive every test and are removed only
	 * after the last one.
	 */
	@ClassRule
	public static TemporaryFolder m_folder = new TemporaryFolder();

	private static String m_index;

	private static Document m_fox;

	/**
	 * Set by each run call, so reading it reports the last process only.
	 */
	private int m_exitCode;

	@BeforeClass
	public static void writeIndex() throws Exception {
		CatwieselDocumentStore store = ShippedStore.start(m_folder.getRoot());
		m_fox = store.addRootCategory("Animals").addNewDocument("The quick brown fox jumps over the lazy dog");
		// The store is shut down before any tool opens the index it wrote under the index
		// subfolder.
		store.shutDown();
		m_index = new File(m_folder.getRoot(), "index").getPath();
	}

	private String run(Class<?> program, String... arguments) throws Exception {
		// The child JVM is the one running the tests and uses the same class path, so it finds the
		// tool classes.
		List<String> command = new ArrayList<String>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), program.getName()));
		command.addAll(Arrays.asList(arguments));
		// Error output is merged into standard output, so usage messages printed to either stream
		// appear in the returned text.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read before waitFor, because waiting first could stall if the child fills
		// the pipe buffer.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		m_exitCode = process.waitFor();
		return output;
	}

	@Test
	public void dumperPrintsSummaryCutContentOrEveryField() throws Exception {
		String summary = run(LuceneDumper.class, m_index);
		assertEquals(0, m_exitCode);
		// The summary line carries the document URI, then placeholders for fields the document
		// lacks, then its content.
		assertTrue(summary, summary.contains(m_fox.getURI() + ": '<N.A.>' (parent  <N.A.>) : The quick brown fox jumps over the lazy dog"));

		// -m 9 keeps the first nine characters, so the content is cut to 'The quick' and 'brown'
		// is missing.
		String cut = run(LuceneDumper.class, "-m", "9", m_index);
		assertTrue(cut, cut.contains(": The quick"));
		assertFalse(cut, cut.contains("brown"));

		// -d prints each stored field as name --> value.
		String fields = run(LuceneDumper.class, "-d", m_index);
		assertTrue(fields, fields.contains("urn:catwiesel:attribute:entry_type --> document"));
		assertTrue(fields, fields.contains("urn:catwiesel:attribute:category_name --> Animals"));
	}

	@Test
	public void dumperRefusesWrongArguments() throws Exception {
		// No arguments, an unknown flag, and the -d with -m combination are each refused with
		// usage text and a non-zero exit.
		for (String[] arguments : new String[][] {{}, {"-x", m_index}, {"-d", "-m", m_index}}) {
			String output = run(LuceneDumper.class, arguments);
			assertNotEquals(0, m_exitCode);
			assertTrue(output, output.contains("Usage: java " + LuceneDumper.class.getName()));
		}
		run(LuceneDumper.class, new File(m_folder.getRoot(), "missing").getPath());
		assertNotEquals(0, m_exitCode);
	}

	@Test
	public void optimizerOptimizesAnExistingIndexOnly() throws Exception {
		assertTrue(run(LuceneOptimizer.class, m_index).contains("Optimized index in directory"));
		assertEquals(0, m_exitCode);
		// The optimized index still yields the document's content.
		assertTrue(run(LuceneDumper.class, m_index).contains("The quick brown fox"));

		assertTrue(run(LuceneOptimizer.class).contains("Usage: java " + LuceneOptimizer.class.getName()));
		assertNotEquals(0, m_exitCode);
		// A missing directory is reported and ends with a non-zero exit.
		assertTrue(run(LuceneOptimizer.class, new File(m_folder.getRoot(), "missing").getPath()).contains("does not exist or is not a directory"));
		assertNotEquals(0, m_exitCode);
	}
}
