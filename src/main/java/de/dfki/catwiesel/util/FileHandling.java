package de.dfki.catwiesel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * Static helpers for files, and the base directory against which Catwiesel resolves relative
 * path names.
 */
public class FileHandling {

	/**
	 * The base directory; null means the working directory.
	 */
	private static String m_baseDirectory = null;

	private static Logger m_logger = Logger.getLogger(FileHandling.class.getName());

	/**
	 * Resolves a relative path name against the base directory. Empty and absolute path names,
	 * and log file patterns starting with a '%' token (such as %h, %t or %catwieselBaseDirectory),
	 * are returned unchanged.
	 * 
	 * @param pathName the path name to resolve
	 * @return the resolved path name
	 */
	public static String getNormalizedPath(String pathName) {
		if (pathName == null || pathName.isEmpty() || pathName.startsWith("%") || new File(pathName).isAbsolute()) {
			return pathName;
		}
		return new File(getCatwieselBaseDirectory(), pathName).getPath();
	}

	/**
	 * Sets the directory against which relative path names are resolved.
	 * 
	 * @param baseDirectory the new base directory
	 */
	public static void setBaseDirectory(String baseDirectory) {
		m_baseDirectory = new File(baseDirectory).getAbsolutePath();
		m_logger.info("Catwiesel base directory is now " + m_baseDirectory);
	}

	/**
	 * @return the base directory, the working directory unless another was set
	 */
	public static String getCatwieselBaseDirectory() {
		return m_baseDirectory != null ? m_baseDirectory : new File("").getAbsolutePath();
	}

	/**
	 * Reads the first bytes of a file.
	 * 
	 * @param file the file to read
	 * @param n the number of bytes to read at most
	 * @return the first n bytes of the file, fewer if the file is shorter
	 * @throws IOException if the file cannot be read
	 */
	public static byte[] getFileContentAsOneBuffer(File file, int n) throws IOException {
		try (InputStream inputStream = new FileInputStream(file)) {
			byte[] buffer = new byte[n];
			int length = inputStream.readNBytes(buffer, 0, n);
			return Arrays.copyOf(buffer, length);
		}
	}

	/**
	 * Deletes the plain files in a directory and all its subdirectories; the directories stay.
	 * 
	 * @param directoryName the directory to empty
	 * @throws IOException if a file cannot be deleted
	 */
	public static void deletePlainFilesBelowDirectory(String directoryName) throws IOException {
		File[] children = new File(directoryName).listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				deletePlainFilesBelowDirectory(child.getPath());
			} else {
				Files.delete(child.toPath());
			}
		}
	}

	/**
	 * @param fileName the file to read (resolved against the base directory)
	 * @param encoding the character encoding of the file
	 * @return the lines of the file
	 * @throws IOException if the file cannot be read
	 */
	public static List<String> getLinesOfFileAsList(String fileName, String encoding) throws IOException {
		return Files.readAllLines(new File(getNormalizedPath(fileName)).toPath(), Charset.forName(encoding));
	}
}
