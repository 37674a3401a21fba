/*
 * Stand-in for the host framework com.evnedor.stack (not served by any registry): only the members
 * that the login module and the example host call. There is no mail server here, so the finished
 * mail is written to the log instead of being sent.
 */
package com.evnedor.stack.mail;

import com.google.common.io.Resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailService {

    private static final Logger LOG = LoggerFactory.getLogger(MailService.class);

    /**
     * Loads the template "{templateName}.txt" from the classpath and replaces each "${key}" by its
     * value.
     */
    public void buildAndSendMail(String templateName, String locale, String recipient, Map<String, String> values) {
        String mail;
        try {
            mail = Resources.toString(Resources.getResource(templateName + ".txt"), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Map.Entry<String, String> value : values.entrySet()) {
            mail = mail.replace("${" + value.getKey() + "}", value.getValue());
        }
        LOG.info("Mail {} ({}) to {}:\n{}", templateName, locale, recipient, mail);
    }
}
