/*
 * Recognizes the accepted names and aliases for the CriteriaLogic filter language, ignoring case
 * and surrounding whitespace.
 */
package com.calvilio.kafkastreamyard.api.filter;

import java.util.Locale;

/**
 * Detection helpers for the CriteriaLogic (SL) filter language name.
 */
public final class FilterLanguage {

    private FilterLanguage() {
    }

    public static boolean isCriteriaLogic(String value) {
        // Null and blank input return false, so callers need no null check. " Criteria-Logic "
        // matches after trimming and root-locale lowercasing.
        String v = value == null ? "" : value.trim();
        if (v.isEmpty()) return false;
        String key = v.toLowerCase(Locale.ROOT);
        return key.equals("criterialogic")
                || key.equals("criteria-logic")
                || key.equals("criteria_logic")
                || key.equals("criteria")
                || key.equals("plugin")
                || key.equals("custom");
    }
}
