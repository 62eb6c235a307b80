package de.dfki.catwiesel.index.lucene.util;

import de.dfki.catwiesel.util.FileHandling;
import de.dfki.catwiesel.vocabulary.AttributeURIs;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * This class uses Lucene to print the content of all documents in a given
 * Lucene index.
 */
public class LuceneDumper {

  /** Max length (in characters) of content to print to screen */
  private static int m_maxLength = 50;
  
  /** Whether all fields of each document are printed instead of a short summary */
  private static boolean m_dumpMode = false;
  

  /**
   * Main method receiving the Lucene index to dump
   * 
   * @param args [[-m &lt;maxContentLength&gt;] | [-d]] &lt;index dir&gt;
   */  
  public static void main(
    final String[] args) throws Exception {
    // -m and -d are mutually exclusive. -m is recognised only with three arguments and -d only
    // with two.
    String indexPath = null;
    if (args.length == 3) {
      if (!"-m".equals(args[0])) {
        // System.exit does not return, so the code below never runs with a malformed argument
        // list.
        exitWithUsageMessage();
      }
      // Must parse as an int, otherwise NumberFormatException ends the program.
      m_maxLength = Integer.parseInt(args[1]);
      indexPath = args[2];
    } else if (args.length == 2) {
      if (!"-d".equals(args[0])) {
        exitWithUsageMessage();
      }
      m_dumpMode = true;
      indexPath = args[1];
    } else if (args.length != 1) {
      exitWithUsageMessage();
    } else {
      indexPath = args[0];
    }

    String fileName = FileHandling.getNormalizedPath(indexPath);
    File indexDir = new File(fileName);
    if (indexDir.exists() && indexDir.isDirectory()) {
      dump(indexDir);
    } else {
      throw new Exception(indexDir + " does not exist or is not a directory.");
    }
  }


  private static void exitWithUsageMessage() {
    System.err.println("Usage: java " + LuceneDumper.class.getName() + " [[-m <maxContentLength>] | [-d]] <index dir>");
    System.exit(-1);
  }


  /**
   * Dump specified index
   */
  public static void dump(
    final File indexDir)
  throws Exception {
    Directory fsDir = FSDirectory.getDirectory(indexDir);
    IndexReader indexReader = IndexReader.open(fsDir);
    System.err.println("Will print content of all documents in index below " + indexDir.getPath() + ":");
    // maxDoc also counts deleted slots, which is why each number is checked with isDeleted.
    int numberOfDocuments = indexReader.maxDoc();
    Document current;
    for (int i=0; i<numberOfDocuments; i++) {
      if (!indexReader.isDeleted(i)) {
        current = indexReader.document(i);
        if (m_dumpMode) {
          // The full dump goes to System.err, while the summary goes to System.out.
          printDocumentContent(current, indexReader);
        } else {
          printDocumentShortContent(current, indexReader);
        }
      }
    }
    indexReader.close();
    fsDir.close();
  }


  /**
   * Prints (to std::err) all the fields belonging to the given
   * document.
   * 
   * @param document description of content to print all fields of
   * @param reader reference to index to fetch from
   */  
  public static void printDocumentContent(
    final Document document,
    final IndexReader reader) throws Exception {
    List<?> fields = document.getFields();
    for (Object fieldAsObject : fields) {
      Field currentField = (Field) fieldAsObject;
      // Fields whose name contains this marker are highlighted with asterisks.
      if (currentField.name().indexOf("CatwieselInfoDocument") >= 0) {
        System.err.println(new StringBuilder("****  ")
          .append(currentField.name())
          .append(" --> ")
          .append(currentField.stringValue())
            .toString());
      } else {
        System.err.println(new StringBuilder("  ")
          .append(currentField.name())
          .append(" --> ")
          .append(currentField.stringValue())
            .toString());
      }
    }
    // println adds its own line break, so documents are separated by blank lines.
    System.err.println("\n");
  }


  /**
   * Prints (to std::out) uri, title and shortened content of the given
   * document.
   * 
   * @param document description of content to print all fields of
   * @param reader reference to index to fetch from
   */  
  public static void printDocumentShortContent(
    final Document document,
    final IndexReader reader) throws Exception {
    List<?> fields = document.getFields();
    // Slot 0 holds the uri, 1 the title and 3 the content. Slot 2 is printed as the parent. A slot
    // keeps the placeholder when its field is absent.
    String[] containedFields = new String[] {"<N.A.>", "<N.A.>", "<N.A.>", "<N.A.>", "<N.A.>", "<N.A.>", "<N.A.>", "<N.A.>", "<N.A.>", "<N.A.>"};
    for (Object fieldAsObject : fields) {
      Field currentField = (Field) fieldAsObject;
      String currentFieldName = currentField.name();
      // If a field occurs more than once, the last occurrence wins.
      if (currentFieldName.equals(AttributeURIs.MY_URI.toString())) {
        containedFields[0] = currentField.stringValue();
      }
      if (currentFieldName.equals(AttributeURIs.TITLE.toString())) {
        containedFields[1] = currentField.stringValue();
      }
      if (currentFieldName.equals(AttributeURIs.CONTENT.toString())) {
        containedFields[3] = currentField.stringValue();
      }
    }
    String contentShort;
    // Output is at most m_maxLength characters plus "...". Each run of \n and each run of \r
    // becomes one space, so "\r\n" becomes two spaces.
    if (containedFields[3].length() > m_maxLength) {
      contentShort = removeNewlines(new StringBuilder(containedFields[3].substring(0, m_maxLength)).append("...").toString());
    } else {
      contentShort = removeNewlines(containedFields[3]);
    }
    System.out.println(new StringBuilder("  ")
      .append(containedFields[0])
      .append(": '")
      .append(containedFields[1])
      .append("' (parent  ")
      .append(containedFields[2])
      .append(") : ")
      .append(contentShort)
        .toString());
  }


  /**
   * Removes all newline characters from given string.
   * 
   * @param stringToProcess input signal to strip newlines from
   */
  private static String removeNewlines(
    final String stringToProcess) {
    String patternStr = "\\n+|\\r+";
    String replaceStr = " ";
    Pattern pattern = Pattern.compile(patternStr);
    Matcher matcher = pattern.matcher(stringToProcess);
    return matcher.replaceAll(replaceStr);
  }
}
