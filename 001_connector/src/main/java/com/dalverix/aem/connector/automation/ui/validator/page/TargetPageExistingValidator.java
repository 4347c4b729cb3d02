package com.dalverix.aem.connector.automation.ui.validator.page;

import com.dalverix.aem.connector.automation.impl.LanguageCopyManager;
import com.dalverix.aem.connector.core.DalverixException;

import java.util.Set;

public interface TargetPageExistingValidator {

    /**
     * Throws DalverixException listing every language copy that is missing for the given locale
     * codes.
     */
    void validate(Iterable<LanguageCopyManager.LanguageCopy> languageCopies, Set<String> targetLocaleCodes) throws DalverixException;
}
