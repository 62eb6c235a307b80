package de.dfki.catwiesel.util;

import de.dfki.catwiesel.search.query.ANDQuery;
import de.dfki.catwiesel.search.query.ORQuery;
import de.dfki.catwiesel.search.query.Query;
import de.dfki.catwiesel.search.query.StringQuery;
import de.dfki.catwiesel.search.query.StringSimilarityQuery;
import de.dfki.catwiesel.vocabulary.AttributeURIs;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;

import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.impl.URIImpl;

/**
 * A query parser class that converts a given query string to its reverse polish notation.
 * 
 */
public class QueryParserReversePolishNotation {

	/**
	 * Operator words are matched case-insensitively against whole tokens, so an unquoted "OR" or
	 * "And" is an operator.
	 */
	private static final String OR = "or";

	private static final String AND = "and";

	/**
	 * Recognised only as the first character of a term token, in createStringQuery; it is never a
	 * separate operator token.
	 */
	private static final String NEGATION = "-";

	private static boolean isLowPriorityOperator(String current) {
		return current.equalsIgnoreCase(OR);
	}

	/**
	 * True for and/or only. Terms and parentheses return false, which the stack-draining loops use
	 * to stop at a "(".
	 */
	private static boolean isOperator(String current) {
		if(isLowPriorityOperator(current) || isHighPriorityOperator(current)){
			return true;
		}else{
			return false;
		}
	}

	private static boolean isHighPriorityOperator(String current) {
		return current.equalsIgnoreCase(AND);
	}

	/**
	 * Token representing a backslash.
	 */
	private static final Character BACKSLASH = '\\';

	/**
	 * Token representing a doublequote.
	 */
	private static final Character DOUBLEQUOTE = '"';

	/**
	 * Token representing a left parenthesis.
	 */
	private static final Character LEFT_PARENTHESIS = '(';

	/**
	 * Token representing a right parenthesis.
	 */
	private static final Character RIGHT_PARENTHESIS = ')';

	private static final String LEFT_PARENTHESIS_STRING = String.valueOf(LEFT_PARENTHESIS);

	private static final String RIGHT_PARENTHESIS_STRING = String.valueOf(RIGHT_PARENTHESIS);

	/**
	 * Each entry is a URI plus ":", so a prefix counts as an attribute only when a colon follows
	 * it directly. getAttributePrefix takes the first entry that matches, so if one entry is a
	 * prefix of another, the one listed earlier wins.
	 */
	private static LinkedList<String> m_possibleAttributes = new LinkedList<String>();
	static {
		m_possibleAttributes.add(AttributeURIs.ABSTRACT.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.CATEGORY_NAME.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.CHARACTER_SET.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.CONTENT.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.CONTENT_MIME_TYPE.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.CONTRIBUTOR.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.CREATION_DATE.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.CREATOR.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.DATE.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.DESCRIPTION.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.ENTRY_TYPE.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.KEYWORDS.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.LANGUAGE.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.LINKS_IN_CONTENT.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.MAIL_BLIND_CARBON_COPY.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.MAIL_CARBON_COPY.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.MAIL_TO.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.MIME_TYPE.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.MODIFICATION_DATE.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.MOVIE_ACTORS.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.MOVIE_ALSO_KNOWN_AS.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.MOVIE_CERTIFICATES.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.MOVIE_CINEMATOGRAPHER.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.MOVIE_COMPOSERS.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.MOVIE_DIRECTORS.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.MOVIE_FILMED_IN.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.MOVIE_GENRES.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.MOVIE_LANGUAGE.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.MOVIE_NUMBER_OF_RATINGS.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.MOVIE_PRODUCERS.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.MOVIE_QUOTES.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.MOVIE_RELEASE_DATE.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.MOVIE_RUNNING_TIME.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.MOVIE_SOUNDTRACK.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.MOVIE_SUMMARY.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.MOVIE_TITLE.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.MOVIE_RATING.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.MOVIE_ROLES.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.MOVIE_YEAR_OF_RELEASE.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.MY_URI.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.NUMBER_OF_PAGES.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.PUBLISHER.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.SENT_DATE.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.SOURCE.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.SOURCE_HUMAN_READABLE.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.SUBJECT.toString() + ":");
		m_possibleAttributes.add(AttributeURIs.TITLE.toString() + ":");
	}

	/**
	 * Converts the query string into the reverse polish notation and builds
	 * the matching Query object from it.
	 * 
	 * The set of operations in the query string is limited to:
	 * and, or, - (negation)
	 * 
	 * parentheses may be added to overrule the default priority,
	 * where and binds stronger than or. Two consecutive terms
	 * without an operator are joined by or.
	 * 
	 * Search terms must be separated by whitespace, enclose terms in doublequotes
	 * to override this setting.
	 * 
	 * To search for a doublequote, prefix it with a backslash.
	 * 
	 * By default, you search for the content of a document, other attributes
	 * can be provided by prefixing a term with the attribute URI (as listed
	 * in AttributeURIs) followed by a colon.
	 * 
	 * If you want to search for two terms, but have one of those terms not to be included,
	 * prefix the term with -.
	 * Example: a -b
	 * This query returns all documents containing the term a, but does not contain the term b.
	 * 
	 * @param toSearch the query string the user provided, for example:
	 * "first term" and second
	 * first second
	 * "first term" -"second term"
	 * @param similarityFlag if true, the whole string is used for a similarity query
	 * instead of being parsed.
	 * 
	 * @return the root Query object matching the query string.
	 * @throws InvalidQueryStringException if the query string does not conform to grammar rules.
	 */
	public static Query parseQuery(String toSearch, boolean similarityFlag) throws InvalidQueryStringException {

		Query toReturn;
		// In similarity mode nothing is tokenised: operators, quotes and parentheses all stay in
		// the search text, and only a leading attribute prefix is stripped.
		if (similarityFlag) {
			toReturn =  createSimilarityQuery(toSearch);
		} else {
			char[] characters = new char[toSearch.length()];
			toSearch.getChars(0, toSearch.length(), characters, 0);

			/*
			 * Part 1: Split the query into tokens.
			 * Tokens are separated by spaces.
			 */
			LinkedList<String> tokens = getTokens(characters);
			/*
			 * Part 2: Use Dijkstra's SHUNTING YARD algorithm to convert the token stream
			 * into reverse polish notation.
			 */
			LinkedList<String> reversePolishNotationQueue = createPostfixQueue(tokens);

			/*
			 * Part 3: Create the nested Query objects from the postfix notation queue.
			 */
			toReturn = createQuery(reversePolishNotationQueue);
		}

		return toReturn;
	}

	/*
	 * Shunting Yard algorithm.
	 */
	/**
	 * Converts a queue which holds a query tokenized in natural reading order into a queue in
	 * reverse polish notation.
	 * 
	 * @param tokens the queue of query elements in natural order.
	 * @return a new queue of elements sorted through the shunting yard algorithm.
	 * @throws InvalidQueryStringException if the query string does not conform to grammar rules.
	 */
	private static LinkedList<String> createPostfixQueue(LinkedList<String> tokens) throws InvalidQueryStringException{
		Stack<String> operatorStack = new Stack<String>();
		LinkedList<String> outputQueue = new LinkedList<String>();

		// position of the current operator or operand, parentheses are not counted
		int index = 0;
		// Sentinel: any value other than -1 keeps the first operand, at index 0, from getting an
		// implicit or. Operands and operators advance index but parentheses do not. So in "a (b)"
		// a has index 0 and b has index 1, and the two are joined by or.
		int lastOperandIndex = -666;

		while(!tokens.isEmpty()) {
			String current = tokens.removeFirst();

			/*
			 * If token is "(", push it onto the stack.
			 * 
			 * If token is ")":
			 * 	Pop operators from the stack to the queue until token at top is a "(".
			 */
			if(current.equals(LEFT_PARENTHESIS_STRING)) {
				operatorStack.push(current);
			} else if(current.equals(RIGHT_PARENTHESIS_STRING)) {
				boolean found = false;
				// The matching "(" is popped and dropped; it never reaches the output.
				while(!operatorStack.isEmpty() && !found) {
					current = operatorStack.pop();
					if(current.equals(LEFT_PARENTHESIS_STRING)) {
						found = true;
					} else {
						outputQueue.addLast(current);
					}
				}
				if(!found) {
					throw new InvalidQueryStringException("Unbalanced parentheses");
				}
			/*
			 * If token is (any type of) operator:
			 * 	While there is an operator at the top of the stack with greater precedence
			 * OR
			 * the operator at the top of the stack has EQUAL precedence and is left associative
			 * AND the operator at the top of the stack is not a left parenthesis:
			 * 	Pop the operator from the stack and on to the output queue.
			 * 	Push the read operator onto the stack.
			 */
			} else if(isLowPriorityOperator(current)) {
				/*
				 * Drain the stack until there is no more operator with a higher precedence.
				 */
				String operator = current;
				// or has the lowest precedence and is left associative, so it flushes every and/or
				// down to the nearest "("; "a or b or c" becomes a b or c or.
				while(!operatorStack.isEmpty()) {
					current = operatorStack.pop();
					if(!isOperator(current)) {
						/*
						 * This may occur when a left
						 * parenthesis is found, push it back.
						 */
						operatorStack.push(current);
						break;
					}
					outputQueue.addLast(current);
				}
				operatorStack.push(operator);
				index++;

			} else if(isHighPriorityOperator(current)) {
				/*
				 * Drain the stack until there is no more operator with a higher precedence.
				 */
				String operator = current;
				// and pops only earlier ands and stops at an or or a "(", so "a or b and c"
				// becomes a b c and or.
				while(!operatorStack.isEmpty()) {
					current = operatorStack.pop();
					if(!isHighPriorityOperator(current)) {
						/*
						 * This may occur when a left
						 * parenthesis is found, push it back.
						 */
						operatorStack.push(current);
						break;
					}
					outputQueue.addLast(current);
				}
				operatorStack.push(operator);
				index++;

			} else {
				/*
				 * If we have two consecutive operands, insert an or operator (a b -> a or b).
				 */
				if(lastOperandIndex == index-1) {
					// Reached only when the previous counted token was an operand, so "a b" yields
					// a b or. Like an explicit or, the implicit one first drains the stack down to
					// the nearest "(", so "a and b c" becomes a b and c or.
					while(!operatorStack.isEmpty() && isOperator(operatorStack.peek())) {
						outputQueue.addLast(operatorStack.pop());
					}
					operatorStack.push(OR);
				} 
				// The stored operand still carries any leading "-", attribute prefix and
				// doublequotes; createStringQuery interprets them, so a quoted "and" stays a term.
				outputQueue.addLast(current);
				lastOperandIndex = index;
				index++;
			}
		}

		/*
		 * If there are no more tokens to read:
		 * 	While there are still operator tokens on the stack:
		 *		If the operator token on the top of the stack is a parenthesis,
		 * then there are mismatched parentheses.
		 * 		Pop the operator onto the output queue.
		 */
		while(!operatorStack.isEmpty()) {
			String current = operatorStack.pop();
			if(!isOperator(current)) {
				/*
				 * We might pop a left parenthesis in here.
				 * If we did, that is an invalid query syntax.
				 */
				throw new InvalidQueryStringException("Unbalanced parentheses");
			}
			outputQueue.addLast(current);
		}

		return outputQueue;
	}

	/**
	 * The token represents a search term in doublequotes,
	 * so search for it literally. This is useful when you want to
	 * search for terms with spaces inside.
	 * @param current the token to process.
	 * @return token without the leading and trailing doublequotes.
	 * @throws InvalidQueryStringException if an unbalanced doublequote is found.
	 */
	private static String trimDoublequotes(String current) throws InvalidQueryStringException {
		String toReturn = current;
		// Only tokens that start with a quote are trimmed; a lone quote is unbalanced.
		if(current.startsWith("\"")) {
			if(current.length() == 1 || !current.endsWith("\"")) {
				throw new InvalidQueryStringException("Unbalanced doublequotes");
			}
			// Example: the token "first term", quotes included, becomes first term.
			toReturn = current.substring(1,current.length()-1);
		}
		return toReturn;
	}

	/**
	 * Splits the queries into tokens.
	 * Tokens are separated by spaces.
	 * When a token shall contain a space, enclose it in doublequotes.
	 * To enter the doublequote token itself, prefix it with a backslash.
	 * Backslashes may only occur inside a doublequotes token,
	 * a double backslash stands for a backslash itself.
	 * 
	 * A single backslash before any other character is dropped.
	 * 
	 * 
	 * @param characters the query string as a sequence of characters.
	 * @return the queue of query elements as they occurred in natural reading order.
	 * @throws InvalidQueryStringException if the query string does not conform to grammar rules.
	 */
	public static LinkedList<String> getTokens(
			char[] characters) throws InvalidQueryStringException {

		LinkedList<String> tokensFound = new LinkedList<String>();

		// true if the current character is inside doublequotes.
		boolean insideDoublequotes = false;

		// the token the iteration has found yet,
		// use "" instead of null because we have to "+" stuff during reading.
		String foundChunk = "";

		// the number of pending backslashes preceding the current character.
		int backslashes = 0;

		// State across iterations: insideDoublequotes, foundChunk (the token built so far) and
		// backslashes, the pending escape count, which is always 0 or 1.
		for(int currentIndex = 0; currentIndex < characters.length; currentIndex++) {
			// Character.isSpaceChar below accepts only Unicode space separators, so a tab or
			// newline does not split tokens and becomes part of a term.
			Character currentCharacter = characters[currentIndex];

			if(insideDoublequotes) {
				/*
				 * If it is an (unescaped) doublequote we know that we previously
				 * had a preceding doublequote. If we encounter another one, we assume
				 * the user has closed the token. If we encounter a backslash instead,
				 * interpret the next character as a doublequote, not as a terminating
				 * doublequote.
				 */
				if(currentCharacter.equals(DOUBLEQUOTE)) {
					/*
					 * An escaped doublequote belongs to the token,
					 * an unescaped one terminates it.
					 */
					if(backslashes>0) {
						// The escaping backslash was never appended, so \" inside quotes yields a
						// bare quote character.
						foundChunk += currentCharacter;
						backslashes = 0;
					} else {
						/*
						 * We found the end of the doublequotes.
						 */
						foundChunk += currentCharacter;
						// The closing quote is kept in the token so trimDoublequotes can check and
						// strip both ends.
						tokensFound.addLast(foundChunk);
						foundChunk = "";
						insideDoublequotes = false;
					}
				} else if (currentCharacter.equals(BACKSLASH)) {
					// Inside quotes, \\ yields one backslash. A single backslash before any other
					// character is dropped because it was never appended.
					if(backslashes == 1) {
						backslashes = 0;
						foundChunk += currentCharacter; 
					} else {
						backslashes ++;
					}
				} else {
					/*
					 * No backslash encountered, reset backslash find.
					 */
					foundChunk += currentCharacter;
					backslashes = 0;
				}
			} else if (Character.isSpaceChar(currentCharacter)){
				/*
				 * Hit a space, just reset the current token.
				 * However, only reset it if it is not empty.
				 */
				if(foundChunk.length()!=0) {
					tokensFound.addLast(foundChunk);
					foundChunk = "";
				}
			} else {
				/*
				 * Not in doublequotes, maybe we hit an escaped one?
				 * If it occurs outside DOUBLEQUOTES, 
				 * we should throw an InvalidQueryStringException.
				 */
				if(currentCharacter.equals(BACKSLASH)) {
					throw new InvalidQueryStringException("Backslashes may occur only inside doublequotes");
				} else if(currentCharacter.equals(DOUBLEQUOTE)){
					/*
					 * We need a space (or a negation) before starting doublequotes so we can
					 * remove them in the final query string as search term.
					 */
					if(foundChunk.length()!=0 && !foundChunk.equals(NEGATION)) {
						// So a"b" is rejected, while "a"b splits into two tokens because
						// foundChunk is emptied when the quote closes, and -"a b" is one token.
						throw new InvalidQueryStringException("Starting doublequotes must be preceded by a separator");
					}
					/*
					 * If it is the start of a doublequotes token,
					 * make sure that the terminating doublequotes appears in this chunk.
					 */
					foundChunk += "\"";
					insideDoublequotes = true;
				} else if(currentCharacter.equals(LEFT_PARENTHESIS)) {
					if(foundChunk.length()!=0) {
						throw new InvalidQueryStringException("Left parenthesis must be preceded by a separator");
					}
					/*
					 * If it is a left parenthesis, add it and continue
					 * parsing, it does not impact the state of the
					 * algorithm directly.
					 */
					tokensFound.addLast(String.valueOf(currentCharacter));
				} else if(currentCharacter.equals(RIGHT_PARENTHESIS)) {
					// A ")" ends the current token, so "(a)" tokenises to "(", "a", ")" without
					// spaces; a "(" instead must start a token.
					if(foundChunk.length()!=0) {
						tokensFound.addLast(foundChunk);
						foundChunk = "";
					}
					/*
					 * If it is a right parenthesis, add it and continue
					 * parsing, it does not impact the state of the
					 * algorithm directly.
					 */
					tokensFound.addLast(String.valueOf(currentCharacter));
				} else {
					/*
					 * Not inside doublequotes and not starting doublequotes,
					 * so just add the character.
					 */
					foundChunk += currentCharacter;
				}
			}
		}
		// An unterminated quoted token is still emitted here with its opening quote, for
		// trimDoublequotes to check.
		if(foundChunk.length()!=0) {
			tokensFound.addLast(foundChunk);
		}

		return tokensFound;
	}

	/**
	 * Creates a new StringQuery based on the provided string.
	 * Optionally prefixed attributes as described in parseQuery are interpreted.
	 * 
	 * @param toSearch the search string.
	 * @return the new StringQuery.
	 */
	private static StringQuery createStringQuery(String toSearch) throws InvalidQueryStringException {
		boolean negated = false;
		String searchString = toSearch;
		URI attribute = AttributeURIs.CONTENT;

		// Negation is stripped before the doublequotes and the attribute prefix, so "-" must come
		// first; a "-" after the prefix or inside the quotes stays part of the search text.
		if(searchString.startsWith(NEGATION)){
			negated = true;
			searchString = searchString.substring(1);
		}
		searchString = trimDoublequotes(searchString);

		// Check whether the search token starts with an attribute URI
		String attributeString = getAttributePrefix(searchString);
		if (attributeString != null) {
			attribute = new URIImpl(attributeString);
			// The +1 skips the colon that getAttributePrefix cut off the returned URI.
			searchString = searchString.substring(attributeString.length() + 1);
		}

		StringQuery toReturn = new StringQuery(searchString, attribute);
		toReturn.setInvert(negated);

		return toReturn;
	}

	/**
	 * Unlike createStringQuery, this does not treat a leading "-" as negation.
	 */
	private static Query createSimilarityQuery(String toSearch) {
		String similarityString = toSearch;
		URI attribute = AttributeURIs.CONTENT;

		// Check whether the search token starts with an attribute URI
		String attributeString = getAttributePrefix(toSearch);
		if (attributeString != null) {
			attribute = new URIImpl(attributeString);
			similarityString = similarityString.substring(attributeString.length() + 1);
		}

		return (new StringSimilarityQuery(similarityString, attribute)); 
	}

	/**
	 * Returns the matching URI without its trailing colon, or null when the text starts with none
	 * of the listed prefixes.
	 */
	private static String getAttributePrefix(String toSearch) {
		for (String attribute : m_possibleAttributes) {
			if (toSearch.startsWith(attribute)) {
				return attribute.substring(0, attribute.length() - 1);
			}
		}
		return null;
	}

	/**
	 * Creates a new Query object.
	 * 
	 * @param queryChunks the queue of query elements in reverse polish notation
	 * (postfix).
	 * @return the root Query object matching the input string.
	 * @throws InvalidQueryStringException if the query string does not conform to grammar rules.
	 */
	private static Query createQuery(LinkedList<String> queryChunks) throws InvalidQueryStringException{

		Stack<Query> operandStack = new Stack<Query>();


		// Operands are popped in reverse, so second is the right-hand side; "a b and" builds
		// ANDQuery(a, b).
		for(Iterator<String> iter = queryChunks.iterator(); iter.hasNext();) {
			String next = iter.next();
			if(isOperator(next)) {
				// Fewer than two operands, as produced by "and a", makes the query invalid.
				if(operandStack.size()<2) {
					throw new InvalidQueryStringException("Not enough operands found in query");
				}
				Query second = operandStack.pop();
				Query first = operandStack.pop();

				if(isHighPriorityOperator(next)) {
					operandStack.push(new ANDQuery(first, second));
				} else{
					operandStack.push(new ORQuery(first, second));
				}
			} else {
				operandStack.push(createStringQuery(next));
			}
		}

		// An empty or all-space query yields an empty queue and fails here with zero operands.
		if(operandStack.size()!=1) {
			throw new InvalidQueryStringException("Not enough operators found in query");
		}
		return operandStack.pop();
	}


	/**
	 * This exception is thrown when the query string can not be
	 * parsed properly.
	 */
	public static class InvalidQueryStringException extends Exception{
		/**
		 * For serialization.
		 */
		private static final long serialVersionUID = -5514649436530273733L;

		/**
		 * Constructs a new exception with null as its detail message.
		 * The cause is not initialized, and may subsequently be initialized by a call to initCause.
		 * 
		 * Typically, at least one argument should be given
		 * to provide more details about the error.
		 * 
		 */
		public InvalidQueryStringException(){
			super();
		}
		/**
		 * Constructs a new exception with the specified detail message and cause.
		 * Note that the detail message associated with cause is not automatically incorporated into this exception's detail message.
		 * 
		 * @param message the detail message to show to the developer.
		 * @param cause the cause of this exception.
		 */
		public InvalidQueryStringException(String message, Throwable cause) {
			super(message, cause);
		}

		/**
		 * Constructs a new exception with the specified detail message.
		 * @param message the detail message to show to the developer.
		 */
		public InvalidQueryStringException(String message) {
			super(message);
		}

		/**
		 * Constructs a new exception with the specified cause and a detail message of (cause==null ? null : cause.toString()) (which typically contains the class and detail message of cause). This constructor is useful for IO exceptions that are little more than wrappers for other throwables.
		 * @param cause the cause of this exception.
		 */
		public InvalidQueryStringException(Throwable cause) {
			super(cause);
		}

	}


}
