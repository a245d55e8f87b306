package com.pb.spectrum.common.spring;

import java.util.Properties;

import org.springframework.util.PropertyPlaceholderHelper;

/**
 * Substitutes {@code ${name}} placeholders in property values.
 */
public final class PropertyParser {
    private PropertyParser() {
    }

    /**
     * Replaces, in every value of props, each placeholder by the value of that name in props or,
     * failing that, in baseProps; placeholders nested in values are resolved too. Unresolvable
     * placeholders are left as they are when ignoreUnresolvable is true, and fail otherwise.
     */
    public static void parse(Properties props, Properties baseProps, boolean ignoreUnresolvable) {
        PropertyPlaceholderHelper helper = new PropertyPlaceholderHelper("${", "}", null, ignoreUnresolvable);
        Properties source = new Properties();
        source.putAll(baseProps);
        source.putAll(props);
        for (String name : props.stringPropertyNames()) {
            props.setProperty(name, helper.replacePlaceholders(props.getProperty(name), source));
        }
    }
}
