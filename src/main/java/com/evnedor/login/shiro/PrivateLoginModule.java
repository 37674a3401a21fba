/*
 * Guice private module that binds the login and user service implementations plus a named private
 * salt. It exposes only the two service interfaces, so the salt and hasher bindings can be
 * injected only inside this module.
 */
package com.evnedor.login.shiro;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.name.Names;
import com.evnedor.login.business.FullLoginService;
import com.evnedor.login.business.InsecureStringHasher;
import com.evnedor.login.business.LoginService;
import com.evnedor.login.business.SecureStringHasher;
import com.evnedor.login.business.UserService;
import com.evnedor.login.business.UserServiceImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrivateLoginModule extends PrivateModule {

	private static final Logger LOGGER = LoggerFactory.getLogger(PrivateLoginModule.class);

	private final String privateSalt;
	private final boolean insecure;
	
	public PrivateLoginModule(String privateSalt, boolean insecure) {
		this.privateSalt =privateSalt;
		this.insecure = insecure;
	}
	
	@Override
	protected void configure() {
		// With the insecure flag, every SecureStringHasher injected inside this module becomes an
		// InsecureStringHasher, and an error is logged each time configure runs.
		if (insecure) {
			LOGGER.error("SECURITY ISSUE: INSECURE PRIVATE LOGIN MODULE INSTALLED! PLEASE SHUTDOWN THIS SERVER IF YOUR ARE IN A PRODUCTION ENVIRONMENT!");
			bind(SecureStringHasher.class).to(InsecureStringHasher.class);
		}
		bind(Key.get(String.class,Names.named("internal.login.privateSalt"))).toInstance(privateSalt);
		bind(LoginService.class).to(FullLoginService.class);
		bind(UserService.class).to(UserServiceImpl.class);

		expose(LoginService.class);
		expose(UserService.class);
	}

}
