/*
 * Wraps a Lucene TopDocs hit list as a ResultList, turning each hit into a document or category
 * through the DocumentFactory by reading the stored MY_URI field. Hit ids mean something only for
 * the reader of the searcher that ran the query, so that searcher is kept and every read goes
 * through it. The coordinator is used only after a failure, to tell whether a different searcher
 * now serves the index; that case is reported as concurrent write access. Read and I/O failures
 * are logged and rethrown as IndexManagerException.
 */
package de.dfki.catwiesel.index.lucene;

import de.dfki.catwiesel.document.Category;
import de.dfki.catwiesel.document.DocumentFactory;
import de.dfki.catwiesel.index.IndexManagerException;
import de.dfki.catwiesel.util.RatedDocument;
import de.dfki.catwiesel.util.ResultList;
import de.dfki.catwiesel.vocabulary.AttributeURIs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TopDocs;
import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.impl.URIImpl;

public class LuceneResultList extends ResultList {

    /**
     * Positions passed to getDocument index into scoreDocs, in the order Lucene returned the hits.
     */
    private TopDocs m_topDocs;

    private DocumentFactory m_documentFactory;

    /**
     * Consulted only by indexSearcherIsValid when reading a hit has failed.
     */
    private ReadWriteCoordinator m_coordinator;

    private IndexSearcher m_indexSearcher;

    /**
     * Named after the package plus "#IndexManager" rather than after the class name.
     */
    private static Logger m_logger = Logger.getLogger( LuceneResultList.class.getPackage().getName() + "#IndexManager" );

    public LuceneResultList(TopDocs topDocs, DocumentFactory documentFactory,
            IndexSearcher indexSearcher, ReadWriteCoordinator coordinator) {
        m_topDocs = topDocs;
        m_documentFactory = documentFactory;
        m_coordinator = coordinator;
        m_indexSearcher = indexSearcher;
    }

    @Override
    public RatedDocument getDocument(int index) {
        try {
            // An index outside 0 to size()-1 throws ArrayIndexOutOfBoundsException. That exception
            // lands in the generic catch below and comes back out as IndexManagerException.
            int idOfDocument = m_topDocs.scoreDocs[index].doc;
            Document doc = m_indexSearcher.getIndexReader().document(idOfDocument);
            URI uri = new URIImpl(doc.get(AttributeURIs.MY_URI.toString()));
            de.dfki.catwiesel.document.Document document = m_documentFactory.getDocument(uri);
            // The entry type is read from the factory document here, whereas getDocuments reads it
            // from the stored Lucene field. Any value other than "document" makes the same URI be
            // fetched again as a Category.
            if (document.getValue(AttributeURIs.ENTRY_TYPE).equals("document")) {
                return new RatedDocument(document, m_topDocs.scoreDocs[index].score);
            }
            Category category = m_documentFactory.getCategory(uri);
            return new RatedDocument(category, m_topDocs.scoreDocs[index].score);
        } catch (IOException e) {
            // A failed read is blamed on concurrent writes only when the coordinator now hands out
            // a different searcher.
            if (!indexSearcherIsValid()) {
                getLogger().log( Level.WARNING, "Searcher is not valid any more (concurrent write access)", e);
                throw new IndexManagerException("Searcher is not valid any more (concurrent write access)", e);
            } else {
                getLogger().log( Level.WARNING, "Error when trying to read from Lucene index", e );
                throw new IndexManagerException("Error when trying to read from Lucene index", e);
            }
        } catch (Exception e) {
            if (!indexSearcherIsValid()) {
                getLogger().log( Level.WARNING, "Searcher is not valid any more (concurrent write access)", e);
                throw new IndexManagerException("Searcher is not valid any more (concurrent write access)", e);
            } else {
                getLogger().log( Level.WARNING, "Unknown error when trying to read from Lucene index", e );
                throw new IndexManagerException("Unknown error when trying to read from Lucene index", e);
            }
        }
    }

    private boolean indexSearcherIsValid() {
        // Valid unless the coordinator returns a non-null searcher that is not equal to the stored
        // one; a null from the coordinator counts as valid.
        boolean toReturn = true;
        IndexSearcher temporarySearcher = m_coordinator.getIndexSearcher();
        if(temporarySearcher != null && !temporarySearcher.equals(m_indexSearcher)) {
            toReturn = false;
        }
        // The probe searcher is released on every path, and a null is ignored by
        // releaseIndexSearcher.
        m_coordinator.releaseIndexSearcher(temporarySearcher);
        return toReturn;
    }

    @Override
    public List<de.dfki.catwiesel.document.Document> getDocuments() {

        // Pre-sized to the hit count, since exactly one entry is added for each hit.
        ArrayList<de.dfki.catwiesel.document.Document> documents = new ArrayList<de.dfki.catwiesel.document.Document>(m_topDocs.scoreDocs.length);
        try {
            // Keeps the hit order of scoreDocs in the returned list.
            for (int i = 0; i < m_topDocs.scoreDocs.length; i++) {
                int idOfDocument = m_topDocs.scoreDocs[i].doc;
                Document doc = m_indexSearcher.getIndexReader().document(idOfDocument);
                URI uri = new URIImpl( doc.get(AttributeURIs.MY_URI.toString()) );
                // Decides by the stored entry type field, so an index hit and a factory lookup
                // never both run for one hit.
                if ( doc.get(AttributeURIs.ENTRY_TYPE.toString() ).equals( "document" ) )
                {
                    de.dfki.catwiesel.document.Document document = m_documentFactory.getDocument(uri);
                    documents.add(document);
                }
                else
                {
                    Category category = m_documentFactory.getCategory(uri);
                    documents.add(category);
                }
            }
            return documents;
        } catch (IOException e) {
            getLogger().log( Level.WARNING, "Error when trying to read from Lucene index", e );
            throw new IndexManagerException("Error when trying to read from Lucene index", e);
        }
    }

    @Override
    public boolean contains(RatedDocument rd) {
        IndexReader reader = null;
        TermDocs termDocs = null;
        de.dfki.catwiesel.document.Document document = rd.getDocument();
        // Looks the document up by its URI in the MY_URI field, which the result documents also
        // store.
        Term term = new Term(AttributeURIs.MY_URI.toString(),document.getURI().toString());
        try {
            // the hit ids belong to the reader of the searcher that ran the query
            reader = m_indexSearcher.getIndexReader();
            termDocs = reader.termDocs(term);
            // Only the first index document carrying this URI is compared, so a second document
            // with the same URI is never checked.
            if(termDocs.next()) {
                int doc = termDocs.doc();
                // A linear scan over all hits, so each call costs time proportional to size().
                for(int i = 0; i < m_topDocs.scoreDocs.length; i++) {
                    if(doc == m_topDocs.scoreDocs[i].doc) { //TODO check score as well?
                        return true;
                    }
                }
            } else {
                // The URI is not in the index at all.
                return false;
            }
            // The URI is indexed, but its document is not among this query's hits.
            return false;
        } catch(IOException e) {
            getLogger().log( Level.WARNING, "Error when trying to read from Lucene index", e );
            throw new IndexManagerException("Error when trying to read from Lucene index", e);
        } finally {
            // Runs on every path, including exceptions. termDocs is null when opening it failed.
            if(termDocs != null) {
                try {
                    termDocs.close();
                } catch(IOException e) {
                    getLogger().log( Level.WARNING, "Error when trying to close the term enumeration", e );
                }
            }
        }
    }

    @Override
    public void sort() {
        //TODO sort documents
    }

    @Override
    public int size() {
        // The number of hits held in scoreDocs, which can be smaller than the total match count
        // Lucene reports.
        return m_topDocs.scoreDocs.length;
    }

    public static Logger getLogger()
    {
        return m_logger;
    }

}
