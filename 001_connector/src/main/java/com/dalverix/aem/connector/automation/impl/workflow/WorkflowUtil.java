/*
 * Static helpers for workflow steps: a check for an aborted workflow, function and predicate
 * builders that reach a language copy's locale code, a title lookup for a payload, and updating
 * last-modified stamps on a payload's content. The last-modified path goes from the public
 * setContentLastModifiedNow overloads to setLastModified, which writes through a
 * ModifiableValueMap and falls back to the JCR Node when the resource cannot be adapted to one.
 */
package com.dalverix.aem.connector.automation.impl.workflow;

import com.adobe.cq.dam.cfm.ContentFragment;
import com.adobe.granite.workflow.exec.WorkItem;
import com.day.cq.wcm.api.Page;
import com.dalverix.aem.connector.automation.impl.Language;
import com.dalverix.aem.connector.automation.impl.LanguageCopyManager.LanguageCopy;

import java.util.Calendar;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WorkflowUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowUtil.class);

    private WorkflowUtil() {
    }

    /**
     * Compares the workflow state case-insensitively against ABORTED; any other state gives false.
     */
    static boolean isWorkflowAborted(WorkItem workItem) {
        return "ABORTED".equalsIgnoreCase(workItem.getWorkflow().getState());
    }

    /**
     * Builds a filter on language copies: each copy is mapped to its language, then to that
     * language's code, and the code is handed to the given predicate; with Set.of("de")::contains,
     * only copies whose language code is "de" pass.
     */
    public static Predicate<LanguageCopy> byLocaleCode(final Predicate<String> localeCodesFilter) {
        return new Predicate<LanguageCopy>() {
            public boolean test(LanguageCopy languageCopy) {
                return localeCodeOfLanguageCopy().andThen(localeCodesFilter::test).apply(languageCopy);
            }
        };
    }

    static Function<LanguageCopy, Language> languageOfLanguageCopy() {
        return new Function<LanguageCopy, Language>() {
            public Language apply(LanguageCopy languageCopy) {
                return languageCopy.getLanguage();
            }
        };
    }

    private static Function<LanguageCopy, String> localeCodeOfLanguageCopy() {
        // compose runs languageOfLanguageCopy first and feeds its Language into codeOfLanguage.
        return codeOfLanguage().compose(languageOfLanguageCopy());
    }

    private static Function<Language, String> codeOfLanguage() {
        return new Function<Language, String>() {
            public String apply(Language language) {
                return language.getCode();
            }
        };
    }

    /**
     * Prefers a page title, then a content fragment title, and falls back to the resource's node
     * name when the resource adapts to neither.
     */
    public static String getPayloadTitle(Resource resource) {
        Page page;

        if ((page = resource.adaptTo(Page.class)) != null) {
            return page.getTitle();
        }

        ContentFragment contentFragment;

        if ((contentFragment = resource.adaptTo(ContentFragment.class)) != null) {
            return contentFragment.getTitle();
        }

        return resource.getName();
    }

    /**
     * Neither branch saves; the new values stay pending until the caller commits the resolver or
     * session.
     */
    private static void setLastModified(Resource resource, Calendar date) {
        ModifiableValueMap properties = resource.adaptTo(ModifiableValueMap.class);

        if (properties == null) {
            LOGGER.warn("Resource path=\"{}\" is not modifiable as ValueMap", resource.getPath());
            setNodeLastModified(resource, date);
            return;
        }

        setLastModifiedValue(properties, date);
    }

    private static void setNodeLastModified(Resource contentResource, Calendar date) {
        final Node node = contentResource.adaptTo(Node.class);

        if (node == null) {
            LOGGER.warn("Resource path=\"{}\" is not modifiable as JCR Node", contentResource.getPath());
            return;
        }

        try {
            // Existing timestamps are overwritten, but absent ones are never created, here and in
            // setLastModifiedValue alike.
            if (node.hasProperty("cq:lastModified")) {
                node.setProperty("cq:lastModified", date);
            }

            if (node.hasProperty("jcr:lastModified")) {
                node.setProperty("jcr:lastModified", date);
            }
        } catch (RepositoryException e) {
            LOGGER.error("Cannot get access to node path=\"{}\"", contentResource.getPath(), e);
        }
    }

    private static void setLastModifiedValue(ModifiableValueMap properties, Calendar date) {
        if (properties == null) {
            return;
        }

        if (properties.containsKey("cq:lastModified")) {
            properties.put("cq:lastModified", date);
        }

        if (properties.containsKey("jcr:lastModified")) {
            properties.put("jcr:lastModified", date);
        }
    }

    /**
     * Only the jcr:content child is stamped, with the current time in the default zone; a payload
     * without that child is left untouched.
     */
    public static void setContentLastModifiedNow(final Resource payloadResource) {
        Resource sourceContentResource = payloadResource.getChild("jcr:content");
        if (sourceContentResource != null) {
            setLastModified(sourceContentResource, Calendar.getInstance());
        }
    }

    public static void setContentLastModifiedNow(Page payloadPage) {
        Resource sourceContentResource = payloadPage.getContentResource();
        if (sourceContentResource != null) {
            setLastModified(sourceContentResource, Calendar.getInstance());
        }
    }
}
