/*
 * Turns the RDF statements about one subject in an Aperture model into a SimpleMultiValueMap from
 * attribute URI to Java values. Each statement is first filed under its own predicate, except that
 * creator and mail-address links are followed to contact nodes and replaced by flat statements
 * holding a name or e-mail address. Each Catwiesel alias of the predicate then also gets the
 * statement, unless a higher-priority source for that alias is present on the subject. Priorities
 * come from the order of addAlias calls, and objectify finally turns values into strings or dates.
 */
package de.dfki.catwiesel.util;

import de.dfki.catwiesel.synchronizer.importer.ImporterException;
import de.dfki.catwiesel.vocabulary.AttributeURIs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ontoware.aifbcommons.collection.ClosableIterator;
import org.ontoware.rdf2go.ModelFactory;
import org.ontoware.rdf2go.RDF2Go;
import org.ontoware.rdf2go.exception.ModelException;
import org.ontoware.rdf2go.model.Model;
import org.ontoware.rdf2go.model.Statement;
import org.ontoware.rdf2go.model.TriplePattern;
import org.ontoware.rdf2go.model.node.Literal;
import org.ontoware.rdf2go.model.node.Node;
import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.Variable;
import org.semanticdesktop.aperture.rdf.RDFContainer;
import org.semanticdesktop.aperture.vocabulary.NCO;
import org.semanticdesktop.aperture.vocabulary.NIE;
import org.semanticdesktop.aperture.vocabulary.NMO;

public class CatwieselApertureTranslator {
	
	/**
	 * Aperture predicate to the Catwiesel attributes it is copied into; filled only by addAlias.
	 */
	private SimpleMultiValueMap<URI, URI> m_translationTableApertureToCatwiesel;
	/**
	 * Catwiesel attribute to its Aperture source predicates, in the order their aliases were
	 * added.
	 */
	private HashMap<URI, LinkedList<URI>> m_translationTableCatwieselToSortedAperture;
	private PriorityManager m_priorityManager;
	/**
	 * Running count of addAlias calls; its value after each call becomes the priority of that
	 * alias, so later aliases rank higher.
	 */
	private int m_counter;

	private static Logger m_logger = Logger.getLogger(CatwieselApertureTranslator.class.getName());
	
	public static Logger getLogger() {
		return m_logger;
	}
	
	/**
	 * The three collections must exist before createTranslationTables runs, since each addAlias
	 * writes into all of them.
	 */
	public CatwieselApertureTranslator() {
		m_translationTableApertureToCatwiesel = new SimpleMultiValueMap<URI, URI>();
		m_translationTableCatwieselToSortedAperture = new HashMap<URI, LinkedList<URI>>();
		m_priorityManager = new PriorityManager();
		m_counter = 0;
		createTranslationTables();
	}
	
	/**
	 * Holds, per Catwiesel target attribute, the priority of each Aperture predicate that
	 * translates into it, and decides which source wins when several are present on a subject.
	 */
	private class PriorityManager {
        private HashMap<URI, HashMap<URI, Integer>> m_attributeWeight;
	    
	    public PriorityManager() {
	        m_attributeWeight = new HashMap<URI, HashMap<URI,Integer>>();
	    }
	    
	    /**
	     * Returns false as soon as the model has any statement on subjectUri whose predicate is
	     * another source for translationTo with a larger priority, else true. With the built-in
	     * table TITLE has nie:subject at 1 and nmo:messageSubject at 3, so nie:subject yields
	     * TITLE only when the subject has no nmo:messageSubject. A target or source never
	     * registered through addTranslation raises RuntimeException.
	     */
	    public boolean isTranslationOfHighestPriority(URI translationFrom, URI translationTo,
                Model model, URI subjectUri) {
            if (!m_attributeWeight.containsKey(translationTo)) {
                String message = "Error in internal data structure: translation target list is empty";
                getLogger().warning(message);
                throw new RuntimeException(message);
            }
            HashMap<URI, Integer> map = m_attributeWeight.get(translationTo);
            Integer compareAgainst = map.get(translationFrom);
            if (compareAgainst == null) {
                String message = "Error in internal data structure: value for comparator is missing";
                getLogger().warning(message);
                throw new RuntimeException(message);
            }
            Iterator<URI> keys = map.keySet().iterator();
            while (keys.hasNext()) {
                URI candidate = keys.next();
                Integer candidateRating = map.get(candidate);
                // Only strictly larger priorities are checked, which also skips translationFrom
                // itself.
                if (candidateRating.compareTo(compareAgainst) > 0) {
                    // check the model if the current URI contains a value at all
                    TriplePattern triplePattern = model.createTriplePattern(subjectUri, candidate, Variable.ANY);
                    ClosableIterator<? extends Statement> iterator = model.findStatements(triplePattern);
                    if (iterator.hasNext()) {
                        iterator.close();
                        return false;
                    }
                    iterator.close();
                }
            }
            return true;
        }
	    
	    /**
	     * A repeated (from, to) pair overwrites the earlier priority.
	     */
	    public void addTranslation(URI translationFrom, URI translationTo, int priority) {
	        if (!m_attributeWeight.containsKey(translationTo)) {
	            m_attributeWeight.put(translationTo, new HashMap<URI, Integer>());
	        }
	        HashMap<URI, Integer> map = m_attributeWeight.get(translationTo);
	        map.put(translationFrom, priority);
	    }
	}

	/**
	 * Records one translation in all three tables; one key may map to several values and one value
	 * may have several keys.
	 */
	private void addAlias(URI key, URI value) {
		m_translationTableApertureToCatwiesel.add(key, value);
		if (!m_translationTableCatwieselToSortedAperture.containsKey(value)) {
			m_translationTableCatwieselToSortedAperture.put(value, new LinkedList<URI>());
		}
		LinkedList<URI> addHere = m_translationTableCatwieselToSortedAperture.get(value);
		addHere.addLast(key);
		m_counter++;
		m_priorityManager.addTranslation(key, value, m_counter);
	}
	
	/**
	 * The call order sets priorities 1 to 6: for TITLE and KEYWORDS the nmo:messageSubject aliases
	 * come after the nie:subject ones and so take precedence.
	 */
	private void createTranslationTables() {
		// TODO read this from a file
		addAlias(NIE.subject, AttributeURIs.TITLE);
		addAlias(NIE.subject, AttributeURIs.KEYWORDS);
		addAlias(NMO.messageSubject, AttributeURIs.TITLE);
		addAlias(NMO.messageSubject, AttributeURIs.SUBJECT);
		addAlias(NMO.messageSubject, AttributeURIs.KEYWORDS);
		addAlias(NIE.dataSource, AttributeURIs.SOURCE);
	}
	
	public SimpleMultiValueMap<URI, Object> createMapFromTranslatedMetaData(RDFContainer container, URI subject) throws ModelException,
			ImporterException {
		return createMapFromTranslatedMetaData(container.getModel(), subject);
	}
	
	/**
	 * Queries every statement with the given subject, translates them and, at FINEST level, logs
	 * both the raw statements and the resulting map.
	 */
	public SimpleMultiValueMap<URI, Object> createMapFromTranslatedMetaData(Model model, URI subject)
			throws ModelException, ImporterException {
	    SimpleMultiValueMap<URI, Object> toReturn = null;
		TriplePattern subjectPattern = model.createTriplePattern(subject, Variable.ANY, Variable.ANY);
		ClosableIterator<? extends Statement> iterator = model.findStatements(subjectPattern);
		try {
			toReturn = createMapFromTranslatedMetaData(iterator, model, subject);
		} finally {
			// always force closing, even when exceptions occur
			iterator.close();
		}
		
		if (getLogger().isLoggable(Level.FINEST)) {
			StringBuffer toPrint = new StringBuffer("Aperture metadata:\n");
			// A fresh query is needed because the first iterator was consumed and closed by the
			// translation.
			ClosableIterator<? extends Statement> tmpIterator = model.findStatements(subjectPattern);
			while (tmpIterator.hasNext()) {
				Statement statement = tmpIterator.next();
				toPrint.append("  ");
				toPrint.append(statement.getSubject());
				toPrint.append(" -- ");
				toPrint.append(statement.getPredicate());
				toPrint.append(" --> ");
				// Objects are cut to 200 characters with newlines turned into spaces so each
				// statement stays on one log line.
				toPrint.append(cutTo(200, statement.getObject().toString(), true));
				toPrint.append("\n");
			}
			tmpIterator.close();
			getLogger().finest(toPrint.toString());

			toPrint = new StringBuffer("Catwiesel metadata:\n");
			Set<URI> keys = toReturn.getKeys();
			Iterator<URI> keysIterator = keys.iterator();
			while (keysIterator.hasNext()) {
				URI key = keysIterator.next();
				toPrint.append("  ");
				toPrint.append(key);
				toPrint.append(" --> ");
				toPrint.append(cutTo(200, toReturn.get(key).toString(), true));
				toPrint.append("\n");
			}
			getLogger().finest(toPrint.toString());

			return toReturn;
		} else {
			return toReturn;
		}
	}
	
	/**
	 * Truncation happens before newline replacement, so a 250-character value becomes its first
	 * 200 characters plus ..., 203 in all. Only \n is replaced; \r is kept.
	 */
	private static String cutTo(int maxLength, String toCut, boolean replaceNewlines) {
		String toReturn = toCut;
		if (toCut.length() > maxLength) {
			toReturn = toCut.substring(0, maxLength) + "...";
		}
		if (replaceNewlines) {
			String patternStr = "\n";
			String replacementStr = " ";
			Pattern pattern = Pattern.compile(patternStr);
			Matcher matcher = pattern.matcher(toReturn);
			toReturn = matcher.replaceAll(replacementStr);
		}
		return toReturn;
	}
	
	/**
	 * Appends to the list for key, creating it on first use; arrival order is kept and duplicates
	 * are allowed, which matters because objectify keeps only the first value of unique
	 * attributes.
	 */
	private void addToAttributes(URI key, Statement value, HashMap<URI, LinkedList<Statement>> collectingMap) {
		if (!collectingMap.containsKey(key)) {
			collectingMap.put(key, new LinkedList<Statement>());
		}
		LinkedList<Statement> sortedList = collectingMap.get(key);
		sortedList.add(value);
	}
	
	private SimpleMultiValueMap<URI, Object> createMapFromTranslatedMetaData(ClosableIterator<? extends Statement> iterator, Model model, URI subjectUri)
	        throws ImporterException {
        // Flattened statements are built through this temporary model rather than through the
        // input model.
        ModelFactory modelFactory = RDF2Go.getModelFactory();
        Model temporaryModel = modelFactory.createModel();
        temporaryModel.open();
		HashMap<URI, LinkedList<Statement>> translatedAttributes = new HashMap<URI, LinkedList<Statement>>();
		
		while (iterator.hasNext()) {
			Statement currentStatement = iterator.next();
			URI currentPredicate = currentStatement.getPredicate();
            // Every statement is first kept under its own predicate, or flattened for creator and
            // mail predicates, before its aliases are considered.
            addResolvedStatement(currentStatement, translatedAttributes, model, temporaryModel);
            Set<URI> possibleTranslations = m_translationTableApertureToCatwiesel.get(currentPredicate);
			Iterator<URI> possibleTranslationsIterator = possibleTranslations.iterator();
			while (possibleTranslationsIterator.hasNext()) {
				URI translation = possibleTranslationsIterator.next();
				// An alias equal to its own predicate would duplicate the entry
				// addResolvedStatement already made, so it is logged and skipped.
				if (!currentPredicate.equals(translation)) {
				    // The original statement is filed under the alias, so the alias value is the
				    // Aperture object itself.
				    if (m_priorityManager.isTranslationOfHighestPriority(currentPredicate, translation, model, subjectUri)) {
				        addToAttributes(translation, currentStatement, translatedAttributes);
				    } else {
				        getLogger().fine("Translation '" + translation + "' for attribute '" + currentPredicate + "' is not of highest priority: Skipped");
				    }
				} else {
					getLogger().warning("Translation of attribute " + currentPredicate + " into itself does not make any sense. Ignored");
				}
			}
		}
		
		// convert translatedAttributes into the right attributes and object types
		SimpleMultiValueMap<URI, Object> toReturn = objectify(translatedAttributes);
		// Closed after objectify has read every statement, including those created through it.
		temporaryModel.close();
		return toReturn;
	}

    /**
     * Chooses how one statement enters the collecting map: nco:creator becomes a CREATOR statement
     * with the linked contact's nco:fullname, the four mail predicates go through
     * flattenMailAddress, and any other predicate is filed unchanged. The original creator and
     * mail statements are not filed themselves, and a creator with no name found adds nothing.
     */
    private void addResolvedStatement(Statement currentStatement,
            HashMap<URI, LinkedList<Statement>> translatedAttributes, Model model, Model temporaryModel) {
        // TODO this is dirty and hardcoded, do it configurable ASAP!
        URI currentPredicate = currentStatement.getPredicate();
        if (NCO.creator.equals(currentPredicate)) {
            Statement flattenedStatement = flattenStatement(currentStatement, model, temporaryModel, NCO.fullname, AttributeURIs.CREATOR);
            if (flattenedStatement != null) {
                addToAttributes(AttributeURIs.CREATOR, flattenedStatement, translatedAttributes);
                getLogger().fine(NCO.creator + " statement was translated into " + flattenedStatement);
            }
        } else if (NMO.from.equals(currentPredicate)) {
            flattenMailAddress(currentStatement, translatedAttributes, model, temporaryModel, AttributeURIs.MAIL_FROM);
        } else if (NMO.to.equals(currentPredicate)) {
            flattenMailAddress(currentStatement, translatedAttributes, model, temporaryModel, AttributeURIs.MAIL_TO);
        } else if (NMO.cc.equals(currentPredicate)) {
            flattenMailAddress(currentStatement, translatedAttributes, model, temporaryModel, AttributeURIs.MAIL_CARBON_COPY);
        } else if (NMO.bcc.equals(currentPredicate)) {
            flattenMailAddress(currentStatement, translatedAttributes, model, temporaryModel, AttributeURIs.MAIL_BLIND_CARBON_COPY);
        } else {
            addToAttributes(currentPredicate, currentStatement, translatedAttributes);
        }
    }

    private void flattenMailAddress(Statement currentStatement, HashMap<URI, LinkedList<Statement>> translatedAttributes,
            Model model, Model temporaryModel, URI translationDestination) {
        Statement flattenedStatement = flattenStatement(currentStatement, model, temporaryModel, NCO.fullname, translationDestination);
        if (flattenedStatement != null) {
            addToAttributes(translationDestination, flattenedStatement, translatedAttributes);
            getLogger().fine(currentStatement.getPredicate() + " statement was translated into " + flattenedStatement);
        }
        flattenedStatement = flattenStatementTwice(currentStatement, model, temporaryModel, NCO.hasEmailAddress, NCO.emailAddress, translationDestination);
        if (flattenedStatement != null) {
            addToAttributes(translationDestination, flattenedStatement, translatedAttributes);
            getLogger().fine(translationDestination + " statement was added");
        }
    }

    /**
     * Tries each fromUpperPredicate link of the statement's object in turn until its target has a
     * fromLowerPredicate value, then rebuilds that value as (original subject, toPredicate,
     * value). Returns null if no such pair exists.
     */
    private Statement flattenStatementTwice(Statement currentStatement, Model model,
            Model temporaryModel, URI fromUpperPredicate, URI fromLowerPredicate, URI toPredicate) {
        Statement toReturn = null;
        TriplePattern subjectPattern = model.createTriplePattern(currentStatement.getObject().asResource(), Variable.ANY, Variable.ANY);
        ClosableIterator<? extends Statement> iteratorUpper = model.findStatements(subjectPattern);
        while (iteratorUpper.hasNext() && toReturn == null) {
            Statement nextUpper = iteratorUpper.next();
            if (fromUpperPredicate.equals(nextUpper.getPredicate())) {
                TriplePattern emailAdressPattern = model.createTriplePattern(nextUpper.getObject().asResource(), Variable.ANY, Variable.ANY);
                ClosableIterator<? extends Statement> iteratorLower = model.findStatements(emailAdressPattern);
                while (iteratorLower.hasNext() && toReturn == null) {
                    Statement nextLower = iteratorLower.next();
                    if (fromLowerPredicate.equals(nextLower.getPredicate())) {
                        toReturn = temporaryModel.createStatement(currentStatement.getSubject(), toPredicate, nextLower.getObject());
                    } 
                }
                iteratorLower.close();
            } 
        }
        iteratorUpper.close();
        return toReturn;
    }
    
    /**
     * One-hop form: returns (original subject, toPredicate, object) for the first fromPredicate
     * statement on the current object's resource, or null if there is none.
     */
    private Statement flattenStatement(Statement currentStatement, Model model,
            Model temporaryModel, URI fromPredicate, URI toPredicate) {
        Statement toReturn = null;
        TriplePattern subjectPattern = model.createTriplePattern(currentStatement.getObject().asResource(), Variable.ANY, Variable.ANY);
        ClosableIterator<? extends Statement> iterator = model.findStatements(subjectPattern);
        while (iterator.hasNext() && toReturn == null) {
            Statement next = iterator.next();
            if (fromPredicate.equals(next.getPredicate())) {
                toReturn = temporaryModel.createStatement(currentStatement.getSubject(), toPredicate, next.getObject());
            }
        }
        iterator.close();
        return toReturn;
    }

	/**
	 * Each collected statement's object becomes a string, and
	 * Catwiesel.createAttributeValuesFromString turns date attributes into Date and leaves others
	 * as strings. An unparsable date throws ImporterException, which aborts the whole translation.
	 */
	private SimpleMultiValueMap<URI, Object> objectify(HashMap<URI, LinkedList<Statement>> translatedAttributes) throws ImporterException {
		SimpleMultiValueMap<URI, Object> toReturn = new SimpleMultiValueMap<URI, Object>();
		
		Iterator<URI> attributeIterator = translatedAttributes.keySet().iterator();
		while (attributeIterator.hasNext()) {
			URI attribute = attributeIterator.next();
			LinkedList<Statement> valueList = translatedAttributes.get(attribute);
			Iterator<Statement> valueListIterator = valueList.iterator();
			while (valueListIterator.hasNext()) {
				Statement statement = valueListIterator.next();
				String objectAsString;
				Node objectNode = statement.getObject();
				if (objectNode instanceof Literal) {
					Literal literal = (Literal)objectNode;
					// getValue gives the lexical form only, so datatype and language tags are
					// dropped.
					objectAsString = literal.getValue();
				} else {
					// it wasn't a literal whatever can be in our graph
					// we just call the toString method to make sure.
					objectAsString = objectNode.toString();
				}
				Object value = Catwiesel.createAttributeValuesFromString(attribute, objectAsString);
				addToMap(toReturn, attribute, value);
				// early exit when uniqueness is expected
				if (MetaData.isUnique(attribute)) {
					break;
				}
			}
		}
		
		return toReturn;
	}
	
	private void addToMap(SimpleMultiValueMap<URI, Object> addHere, URI newAttribute, Object newValue) {
		addHere.add(newAttribute, newValue);
	}
}
