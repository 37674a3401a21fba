/*
 * Logback pattern converter that labels each log line with the current Shiro subject: its
 * principal when authenticated, a fixed anonymous label otherwise.
 */
package com.evnedor.login.logback;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.UnavailableSecurityManagerException;
import org.apache.shiro.subject.Subject;

public class UserConverter extends ClassicConverter {
    @Override
    public String convert(ILoggingEvent event) {
        try {
            Subject subject = SecurityUtils.getSubject();
            if (!subject.isAuthenticated()) {
                return "Anonymous user";
            }
            else {
                return "User: " + subject.getPrincipal();
            }
        }
        catch (UnavailableSecurityManagerException e) {
            return "Async, no user";
        }
    }
}
