/*
 * Holds static, shared knowledge about attributes: which ones may carry only one value per object,
 * and which ones denote dates, in priority order. The static initializer fills both collections
 * once, when the class loads. The order of the date list then decides which attribute
 * getMostSignificantDynaqDate picks from an AllTypesMultiValueMap.
 * checkValidityOfMapAndAutocorrect walks the single-valued attributes and logs a warning for each
 * one that holds several text values.
 */
package de.dfki.catwiesel.util;

import de.dfki.catwiesel.index.AllTypesMultiValueMap;
import de.dfki.catwiesel.vocabulary.AttributeURIs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.impl.URIImpl;
import org.semanticdesktop.aperture.vocabulary.NIE;

public class MetaData {
	/*
	 * information about uniqueness singular/multiple representations per object
	 * true if singular per object, otherwise multiple
	 */
	private static HashMap<URI, Boolean> m_uniqueMap = new HashMap<URI, Boolean>();

	/**
	 * Ordered by priority: an earlier entry wins in getMostSignificantDynaqDate.
	 */
	private static LinkedList<URI> m_dateAttributes = new LinkedList<URI>();
	
	static {
		m_uniqueMap.put( AttributeURIs.DYNAQ_SIGNIFICANT_DATE, true );
		m_uniqueMap.put( AttributeURIs.DYNAQ_SIGNIFICANT_TIME, true );
		m_uniqueMap.put( AttributeURIs.CREATION_DATE, true );
		
		// Runs before the adds below and uses addFirst, so the final order is the peek annotation
		// time, then sent, modification, creation, date and content created.
		addPeekDateAttributeToDateAttributes();
		
		m_dateAttributes.add( AttributeURIs.SENT_DATE );
		m_dateAttributes.add( AttributeURIs.MODIFICATION_DATE );
		m_dateAttributes.add( AttributeURIs.CREATION_DATE );
		m_dateAttributes.add( AttributeURIs.DATE );
		m_dateAttributes.add( NIE.contentCreated );
	}
	
	
	/**
	 * 
	 * @param attribute
	 * @return true iff you can only have one link to objects through this
	 *         attribute
	 */
	public static boolean isUnique( URI attribute ) {
		// Only the presence of the key counts; the stored Boolean is never read, so an entry
		// mapped to false would still count as unique.
		return m_uniqueMap.containsKey( attribute );
	}

	public static void checkValidityOfMapAndAutocorrect(
			AllTypesMultiValueMap map) {

		for ( URI uniqueAttribute: m_uniqueMap.keySet() ) {
			if ( map.containsAttribute( uniqueAttribute ) ) {

				// Only values of the "text" type are counted here; values of other types are not
				// checked.
				Set<Object> values = map
						.get( "text", uniqueAttribute );
				
				if ( values.size() > 1 ) {
					Catwiesel.getLogger()
					.warning( "Attribute " + uniqueAttribute + " is not unique" );
				}
			}
		}
	}
	
	public static List<URI> getDateCandidates() {
		// Returns the shared list itself, so any change made by a caller alters the order that
		// every later lookup uses.
		return m_dateAttributes;
	}
	
	public static URI getMostSignificantDynaqDate(AllTypesMultiValueMap data) {
        List<URI> candidates = getDateCandidates();
        Iterator<URI> i = candidates.iterator();
        URI candidate;
        while (i.hasNext()) {
            candidate = i.next();
            
            // Example: if data has both a creation date and a sent date, the sent date is returned
            // because it comes earlier in the list.
            if (data.containsAttribute(candidate))
                return candidate;
        }
        return null;
    }

    public static boolean isRepresentingADateObject(URI attribute) {
        if (m_dateAttributes.contains(attribute))
            return true;
        
        return false;
    }
	
	/*
	 * setup hidden properties
	 */
	
	@Deprecated
	public static void addPeekDateAttributeToDateAttributes() {
		URI ofInterest = new URIImpl( "http://www.dfki.de/peek/penannotation#annotationModifiedTime" );
		m_dateAttributes.addFirst( ofInterest );
	}
}
