/*
 * Stand-in for the host framework com.evnedor.stack (not served by any registry): only the members
 * that the login module and the example host call.
 */
package com.evnedor.stack.features;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.Filter;

/**
 * The servlet filters a feature asks the host to apply, by URL pattern, in the order added.
 */
public class ServletModuleConfig {

    private final Map<String, Class<? extends Filter>> filters = new LinkedHashMap<>();

    public static ServletModuleConfig empty() {
        return new ServletModuleConfig();
    }

    public ServletModuleConfig addFilter(String pattern, Class<? extends Filter> filter) {
        filters.put(pattern, filter);
        return this;
    }

    public Map<String, Class<? extends Filter>> getFilters() {
        return filters;
    }
}
