/*
 * Stand-in for the host framework com.evnedor.stack (not served by any registry): only the members
 * that the login module and the example host call.
 */
package com.evnedor.stack.features;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.evnedor.stack.mail.MailService;

import java.util.Collection;
import java.util.Optional;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * The feature that provides MailService.
 */
public class MailFeature implements Feature {

    @Override
    public Module buildModule(Properties config, ServletContext context) {
        return new AbstractModule() {
            @Override
            protected void configure() {
                bind(MailService.class);
            }
        };
    }

    @Override
    public Optional<ServletModuleConfig> buildServletConfig(Properties config, ServletContext context) {
        return Optional.empty();
    }

    @Override
    public void discoverSynergies(Collection<Feature> allFeatures) {
        // needs no other feature
    }
}
