package com.dalverix.aem.connector.automation.impl;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Language of a language copy: the code as the content names it (e.g. "de", "en_US", "fr-fr") and a
 * display name. Two languages are equal when their codes are.
 */
public final class Language {
    private final String code;
    private final String displayName;

    private Language(String code, String displayName) {
        this.code = code;
        this.displayName = displayName;
    }

    public static Language create(String code, String displayName) {
        return new Language(code, displayName);
    }

    /**
     * Language known only by its code (display name = code, as for languages AEM has not configured);
     * null for a blank code.
     */
    public static Language forCode(String code) {
        return StringUtils.isBlank(code) ? null : new Language(code, code);
    }

    public String getCode() {
        return code;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Language && Objects.equals(code, ((Language) o).code);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(code);
    }

    @Override
    public String toString() {
        return code;
    }
}
