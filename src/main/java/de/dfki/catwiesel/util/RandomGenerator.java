package de.dfki.catwiesel.util;

import java.util.Random;

/**
 * A helper class that creates random strings.
 * Note that a random generator with a seed can be provided
 * to produce reproducible sequences of random strings.
 * 
 */
public class RandomGenerator {
	
	private Random m_randomGenerator;
	
	/**
	 * Character set containing the letters a..z, A..Z and the underscore.
	 */
	private static char[] m_asciiCharacterArray = ("abcdefghijklmnopqrstuvwxyz_ABCDEFGHIJKLMNOPQRSTUVWXYZ").toCharArray();

	
	/**
	 * Constructor passing a long seed.
	 * 
	 * @param seed The seed for initializing random generator
	 */
	public RandomGenerator(long seed){
		m_randomGenerator = new Random(seed);
	}
	
	/**
	 * Constructor passing a customized random generator.
	 * 
	 * @param randomToUse customized random generator 
	 */
	public RandomGenerator(Random randomToUse){
		m_randomGenerator = randomToUse;
	}
	
	/**
	 * Generates a random string of the given length
	 * that contains only the letters a..z, A..Z and the underscore.
	 * 
	 * @param length - length of the generated string
	 * @return a random string
	 */
	public String getAsciiRandomString(int length){
		// The set has 53 characters, each equally likely to be picked.
		return getRandomString(length, m_asciiCharacterArray);
	}
	
	/**
	 * Generates a random string of the specified length.
	 * Only characters in allowedCharacters are used for string generation.
	 * 
	 * @param length - length of the generated string
	 * @param allowedCharacters - characters to use for construction the random string 
	 * @return the random string that was created
	 */
	public String getRandomString(int length, char[] allowedCharacters){
		String toReturn = "";
		
		for(int i = 0; i < length; i++){
			// allowedCharacters must be non-empty when length is positive, because Random.nextInt
			// rejects a bound of 0. A length of 0 or less returns "".
			int nextIndex = m_randomGenerator.nextInt(allowedCharacters.length);
			char nextChar = allowedCharacters[nextIndex];
			toReturn += nextChar;
		}
		
		return toReturn;
	}
}
