/*
 * Checks that a whole string is only words of ASCII letters, separated by optional whitespace.
 */
package com.quaterio.license.auth.utils;

public class NameValidator {
    /**
     * Each word needs at least two letters, so "Al Bo" passes but "A" fails.
     */
    private static final String NAME_PATTERN = "(?:[a-zA-Z]{2,}+\\s*+)++";
    public static boolean isValidName(String name){
        // matches requires the entire string to fit, so empty input fails and null throws.
        return  name.matches(NAME_PATTERN);
    }
}
