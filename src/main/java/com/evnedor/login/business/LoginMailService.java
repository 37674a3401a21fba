/*
 * Sends the activation and password-reset mails by passing a template key, locale, recipient and
 * template variables to MailService.
 */
package com.evnedor.login.business;

import com.google.common.collect.ImmutableMap;
import com.evnedor.stack.mail.MailService;

import javax.inject.Inject;

public class LoginMailService {
	
	private final MailService mailService;

	@Inject
	public LoginMailService(MailService mailService) {
		this.mailService = mailService;
	}

	public void sendActivationMail(String locale, String recipient, String username, String activationString) {
		// ImmutableMap.of rejects null values, so a null username or code fails before any mail is
		// built.
		mailService.buildAndSendMail("login.mail.activation", locale, recipient, 
				ImmutableMap.of(
						"username", username, 
						"activationString", activationString));
	}
	
	public void sendPasswordResetMail(String locale, String recipient, String validationString) {
		mailService.buildAndSendMail("login.mail.resetpassword", locale, recipient, 
				ImmutableMap.of("validationString", validationString));
	}
	
}
