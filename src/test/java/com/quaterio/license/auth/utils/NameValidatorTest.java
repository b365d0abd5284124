/*
 * Two words of two letters each pass isValidName; a one-letter word, a digit or an empty string
 * fail.
 */
package com.quaterio.license.auth.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The name check of the request wizard's user data. */
public class NameValidatorTest {

	@Test
	public void namesNeedWordsOfTwoOrMoreLetters() {
		assertTrue(NameValidator.isValidName("Jo Li"));
		assertFalse(NameValidator.isValidName("J Li"));
		assertFalse(NameValidator.isValidName("Jo3"));
		assertFalse(NameValidator.isValidName(""));
	}
}
