/*
 * Tests that enabling adjustable logging does three things. It applies logger levels from a
 * logging properties file named by a system property, and lets system properties named like logger
 * levels override them. It also works when no file is given. resetLogging clears those properties
 * and resets the LogManager after each test, so levels and handlers do not carry into later tests.
 */
package de.dfki.catwiesel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdjustableLoggingTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@After
	public void resetLogging() throws Exception {
		for (String property : new String[] {LoggingReconfigurator.LOGGING_CONFIGURATION_FILE, "de.dfki.catwiesel.zoo.level", "de.dfki.catwiesel.park.level"}) {
			System.clearProperty(property);
		}
		LogManager.getLogManager().reset();
	}

	@Test
	public void loggingFileAndSystemPropertiesAreApplied() throws Exception {
		File configuration = m_folder.newFile("logging.properties");
		// The handler pattern uses the %catwieselBaseDirectory placeholder, which must resolve to
		// the base directory set below; with generation 0 the log lands in logs/catwiesel0.log.
		Files.write(configuration.toPath(), ("handlers = de.dfki.catwiesel.util.CatwieselLogFileHandler\n"
				+ "java.util.logging.FileHandler.pattern = %catwieselBaseDirectory/logs/catwiesel%g.log\n"
				+ "de.dfki.catwiesel.zoo.level = FINE\n"
				+ "de.dfki.catwiesel.park.level = FINE\n").getBytes(StandardCharsets.UTF_8));
		// The logs folder is created first, since FileHandler does not create missing directories.
		m_folder.newFolder("logs");
		Catwiesel.setCatwieselBaseDirectory(m_folder.getRoot().getPath());
		System.setProperty(LoggingReconfigurator.LOGGING_CONFIGURATION_FILE, configuration.getPath());
		// Overrides the file's FINE for the park logger, which the assertion then expects as
		// FINEST.
		System.setProperty("de.dfki.catwiesel.park.level", "FINEST");

		Catwiesel.enableAdjustableLogging();

		assertEquals(Level.FINE, Logger.getLogger("de.dfki.catwiesel.zoo").getLevel());
		assertEquals(Level.FINEST, Logger.getLogger("de.dfki.catwiesel.park").getLevel());
		Logger.getLogger("de.dfki.catwiesel.zoo").fine("The penguins were fed");
		// Resetting closes the handlers, which flushes the message to the file before it is read.
		LogManager.getLogManager().reset();
		String log = new String(Files.readAllBytes(new File(m_folder.getRoot(), "logs/catwiesel0.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("The penguins were fed"));
	}

	@Test
	public void systemPropertiesApplyWithoutALoggingFile() {
		System.setProperty("de.dfki.catwiesel.zoo.level", "FINER");

		Catwiesel.enableAdjustableLogging();

		assertEquals(Level.FINER, Logger.getLogger("de.dfki.catwiesel.zoo").getLevel());
	}
}
