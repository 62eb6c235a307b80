/*
 * Tests the configuration file format by writing text to a temporary file, pointing the
 * configuration property at it and reading it back through Catwiesel.getConfiguration. The cases
 * cover repeated keys kept in order, nested sections, values with a braced description, and keys
 * that contain separators. They also cover overriding a value by system property and the errors
 * raised by unique lookups and broken files.
 */
package de.dfki.catwiesel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dfki.inquisition.collections.ConfigurationException;
import de.dfki.inquisition.collections.ConfigurationValue;
import de.dfki.inquisition.collections.MultiValueConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The configuration file format, read the way the store reads it (Catwiesel.getConfiguration).
 */
public class CatwieselConfigurationTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * Each call writes a new file and repoints the property, so the store reads exactly this text.
	 */
	private MultiValueConfiguration load(String text) throws Exception {
		File file = m_folder.newFile();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		System.setProperty(Catwiesel.CATWIESEL_CONFIGURATION_FILENAME_KEY, file.getPath());
		return Catwiesel.getConfiguration();
	}

	@Test
	public void repeatedKeysNestedSectionsAndDescriptions() throws Exception {
		MultiValueConfiguration configuration = load("# comment\n"
				+ "section = {\n"
				+ "  filter = first\n"
				+ "  manager = some.Manager {\n"
				+ "    type = text\n"
				+ "    type = date\n"
				+ "  }\n"
				+ "  filter = second\n"
				+ "  http://host/a#b = x = y\n"
				+ "}\n");
		MultiValueConfiguration section = configuration.getUniqueAsConfiguration("section");
		List<String> filters = new ArrayList<String>();
		for (ConfigurationValue value : section.get("filter")) {
			filters.add(value.getValueAsString());
		}
		assertEquals("[first, second]", filters.toString());
		// Keys keep the order of their first appearance, and the repeated filter key is listed
		// once.
		assertEquals("[filter, manager, http://host/a#b]", section.keySet().toString());
		ConfigurationValue manager = section.getFirst("manager");
		assertEquals("some.Manager", manager.getValueAsString());
		// A value followed by a braced block carries that block as its description, here with two
		// type values.
		assertEquals(2, manager.getDescription().valueSize("type"));
		assertEquals("x = y", section.getUniqueAsString("http://host/a#b"));
		assertTrue(section.get("missing").isEmpty());
		assertNull(section.getFirstAsString("missing"));
	}

	@Test
	public void systemPropertyOverridesConfiguredValue() throws Exception {
		// A system property named section.directory replaces that key's configured value, while
		// other keys in the section keep theirs.
		System.setProperty("section.directory", "elsewhere");
		try {
			MultiValueConfiguration configuration = load("section = {\n directory = data/index\n name = db\n}\n");
			assertEquals("elsewhere", configuration.getFirstAsConfiguration("section").getUniqueAsString("directory"));
			assertEquals("db", configuration.getFirstAsConfiguration("section").getUniqueAsString("name"));
		} finally {
			System.clearProperty("section.directory");
		}
	}

	@Test
	public void missingOrRepeatedUniqueKeyAndBrokenFileAreErrors() throws Exception {
		// key is repeated and absent is missing, so a unique lookup fails for both.
		MultiValueConfiguration configuration = load("key = a\nkey = b\nnested = {\n}\n");
		for (String key : new String[] {"key", "absent"}) {
			try {
				configuration.getUniqueAsString(key);
				fail("no error for " + key);
			} catch (ConfigurationException e) {
				// expected
			}
		}
		try {
			// nested holds a section, which cannot be read as a string.
			configuration.getFirstAsString("nested");
			fail("a configuration was read as a string");
		} catch (ConfigurationException e) {
			// expected
		}
		// An unclosed section, a stray closing brace and a line without a separator must each make
		// loading fail.
		for (String broken : new String[] {"section = {\n key = value\n", "}\n", "no separator\n"}) {
			try {
				load(broken);
				fail("no error for " + broken);
			} catch (ConfigurationException e) {
				// expected
			}
		}
	}
}
