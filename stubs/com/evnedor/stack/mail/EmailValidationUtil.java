/*
 * Stand-in for the host framework com.evnedor.stack (not served by any registry): only the members
 * that the login module and the example host call.
 */
package com.evnedor.stack.mail;

import org.apache.commons.validator.routines.EmailValidator;

public final class EmailValidationUtil {

    private EmailValidationUtil() {
    }

    public static boolean emailIsValid(String email) {
        return EmailValidator.getInstance().isValid(email);
    }
}
