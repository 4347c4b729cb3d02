/*
 * Gathers the language copies whose locale code is accepted by a predicate built from the target
 * codes and that do not exist. It then fails with one message naming all their paths. When no such
 * copy is found, it returns without effect.
 */
package com.dalverix.aem.connector.automation.ui.validator.page;

import com.dalverix.aem.connector.automation.impl.LanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.workflow.WorkflowUtil;
import com.dalverix.aem.connector.core.Predicates;
import com.dalverix.aem.connector.core.DalverixException;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Service
@Component
public class TargetPageExistingValidatorImpl implements TargetPageExistingValidator {

    public static final String TARGET_PAGES_MISSED_MESSAGE_FORMAT = "Following target pages are missed: %s";

    @Override
    public void validate(Iterable<LanguageCopyManager.LanguageCopy> languageCopies, Set<String> targetLocaleCodes) throws DalverixException {
        // The iterable is streamed sequentially, so paths in the message keep the order in which
        // the copies were supplied.
        List<LanguageCopyManager.LanguageCopy> missedLanguageCopies =
                StreamSupport.stream(languageCopies.spliterator(),false)
                        .filter(WorkflowUtil.byLocaleCode(Predicates.in(targetLocaleCodes)))
                        .filter(languageCopy -> !languageCopy.exists())
                        .collect(Collectors.toList());
        if (!missedLanguageCopies.isEmpty()) {
            List<String> missedPaths = missedLanguageCopies.stream().map(LanguageCopyManager.LanguageCopy::getPath).collect(Collectors.toList());
            // Paths are joined with a bare comma: two missing copies with paths p1 and p2 give
            // "Following target pages are missed: p1,p2".
            String missedPathsStr = StringUtils.join(missedPaths, ",");
            throw new DalverixException(String.format(TARGET_PAGES_MISSED_MESSAGE_FORMAT, missedPathsStr));
        }
    }
}
