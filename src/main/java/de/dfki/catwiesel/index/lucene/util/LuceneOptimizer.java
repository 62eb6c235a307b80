package de.dfki.catwiesel.index.lucene.util;

import de.dfki.catwiesel.util.FileHandling;
import de.dfki.inquisition.lucene.IndexAccessor;

import java.io.File;

import org.apache.lucene.index.IndexWriter;

/**
 * This class uses Lucene to optimize the specified index
 */
public class LuceneOptimizer {

  /**
   * Main method receiving the Lucene index to optimize
   * 
   * @param args &lt;index dir&gt;
   */  
  public static void main(String[] args) throws Exception {
    // Exactly one argument is accepted. A wrong count raises an exception carrying the usage text.
    if (args.length != 1) {
      throw new Exception("Usage: java " + LuceneOptimizer.class.getName() + " <index dir>");
    }

    String fileName = FileHandling.getNormalizedPath(args[0]);
    File indexDir = new File(fileName);
    if (indexDir.exists() && indexDir.isDirectory()) {
      // The directory is checked before the writer is opened. The writer is closed only after
      // optimize returns.
      IndexWriter indexWriter = IndexAccessor.getIndexWriter(fileName);
      indexWriter.optimize();
      System.err.println("Optimized index in directory " + indexDir);
      indexWriter.close();
    } else {
      throw new Exception(indexDir + " does not exist or is not a directory.");
    }
  }
}
