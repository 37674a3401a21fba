/*
 * Stand-in for the host framework com.evnedor.stack (not served by any registry): only the members
 * that the login module and the example host call.
 */
package com.evnedor.stack.features;

import com.google.inject.Module;

import java.util.Collection;
import java.util.Optional;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * A part of the application that the host assembles: its Guice module, its servlet filters, and a
 * look at the other features once all are known.
 */
public interface Feature {

    Module buildModule(Properties config, ServletContext context);

    Optional<ServletModuleConfig> buildServletConfig(Properties config, ServletContext context);

    void discoverSynergies(Collection<Feature> allFeatures);
}
