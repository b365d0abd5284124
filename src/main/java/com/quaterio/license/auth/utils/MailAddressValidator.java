package com.quaterio.license.auth.utils;

public class MailAddressValidator {
    /**
     * A local part, one "@" and a domain with at least one dot, none of them holding blanks or a
     * further "@", so "jo@example.com" passes but "jo@example" fails.
     */
    private static final String MAIL_PATTERN = "[^@\\s]++@[^@\\s.]++(?:\\.[^@\\s.]++)++";
    /**
     * The possessive quantifiers never give back characters. This still matches because each part
     * stops exactly at the "@" or "." that the next part begins with.
     */
    public static boolean isValidEmailAddress(String address){
        // The whole string must match, and a null address throws.
        return  address.matches(MAIL_PATTERN);
    }
}
