package com.quaterio.license.auth.utils;

public class PasswordValidator {
    /**
     * The minimum length that the password change dialog asks for.
     */
    private static final int MIN_LENGTH = 5;
    /**
     * Length counts UTF-16 chars: "abcde" (5) passes and "abcd" (4) fails.
     */
    public static boolean isValidPassword(String password){
        // A null password throws.
        return  password.length() >= MIN_LENGTH;
    }
}
