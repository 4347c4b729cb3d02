/*
 * OSGi service that lists the language copies of a source path and turns them into synthetic
 * resources for Granite UI data sources. getTargetLanguages picks a copy manager from the path
 * prefix and asks it for the copies. It maps each copy to a TargetLanguage with a code and a
 * display name. getTargetLanguageResources then turns each TargetLanguage into a ValueMapResource
 * whose "value" and "text" entries the data source servlet filters and sorts on. SCR sets the
 * three manager references through the bind and unbind methods.
 */
package com.dalverix.aem.connector.automation.ui;

import com.adobe.granite.ui.components.ds.ValueMapResource;
import com.dalverix.aem.connector.automation.impl.AssetLanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.FormLanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.LanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.PageLanguageCopyManager;

import java.util.HashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceMetadata;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.api.wrappers.ValueMapDecorator;

@Service
@Component
public class LanguageDataSourceProviderImpl implements LanguageDataSourceProvider {

    /**
     * These prefixes are compared case-insensitively. Any path that starts with neither one is
     * handled as a page.
     */
    public static final String ASSET_ROOT_FOLDER = "/content/dam";
    public static final String FORMS_ROOT_FOLDER = "/content/forms";

    @Nonnull
    @Override
    public Iterable<Resource> getTargetLanguageResources(@Nonnull ResourceResolver resourceResolver, @Nonnull Iterable<TargetLanguage> targetLanguages) {
        // Keeps the order of the input iterable and returns one resource for each TargetLanguage.
        return StreamSupport.stream(targetLanguages.spliterator(), false)
                .map(toResource(resourceResolver))
                .collect(Collectors.toList());
    }

    @Nonnull
    @Override
    public Iterable<TargetLanguage> getTargetLanguages(@Nonnull ResourceResolver resourceResolver, @Nonnull String sourcePath) {
        LanguageCopyManager languageCopyManager;
        // The asset prefix is checked before the forms prefix. For example,
        // "/content/dam/site/a.jpg" uses the asset manager, "/content/forms/af/x" uses the form
        // manager and "/content/site/en" uses the page manager.
        if (StringUtils.startsWithIgnoreCase(sourcePath, ASSET_ROOT_FOLDER)) {
            languageCopyManager = assetLanguageCopyManager;
        } else if (StringUtils.startsWithIgnoreCase(sourcePath, FORMS_ROOT_FOLDER)) {
            languageCopyManager = formLanguageCopyManager;
        } else {
            languageCopyManager = pageLanguageCopyManager;
        }
        Iterable<LanguageCopyManager.LanguageCopy> languageCopies = languageCopyManager.findLanguageCopies(resourceResolver, sourcePath);

        // Collected into a Set, so the result has no defined order and duplicates collapse as far
        // as TargetLanguage equality allows. Callers that need an order have to sort it.
        return StreamSupport.stream(languageCopies.spliterator(), false)
                .map(copy -> new TargetLanguage(copy.getLanguage().getCode(), copy.getLanguage().getDisplayName()))
                .collect(Collectors.toSet());
    }

    /**
     * Each resource carries the language code under "value" and the display name under "text", the
     * keys that Granite UI select options read.
     */
    private static Function<TargetLanguage, Resource> toResource(ResourceResolver resolver) {
        return targetLanguage -> {
            // Each language gets its own map, so the returned resources share no mutable state.
            ValueMap vm = new ValueMapDecorator(new HashMap<String, Object>());
            vm.put("value", targetLanguage.getCode());
            vm.put("text", targetLanguage.getName());
            return new ValueMapResource(resolver, new ResourceMetadata(), "nt:unstructured", vm);
        };
    }

    //************************************* Dependencies *******************************************

    /**
     * {@link PageLanguageCopyManager} instance.
     */
    @Reference
    private PageLanguageCopyManager pageLanguageCopyManager;

    /**
     * {@link AssetLanguageCopyManager} instance.
     */
    @Reference
    private AssetLanguageCopyManager assetLanguageCopyManager;

    /**
     * {@link FormLanguageCopyManager} instance.
     */
    @Reference
    private FormLanguageCopyManager formLanguageCopyManager;

    /**
     * @param pageLanguageCopyManager Invoked by SCR, never call directly.
     */
    protected void bindPageLanguageCopyManager(PageLanguageCopyManager pageLanguageCopyManager) {
        this.pageLanguageCopyManager = pageLanguageCopyManager;
    }

    /**
     * @param manager Invoked by SCR, never call directly.
     */
    protected void unbindPageLanguageCopyManager(PageLanguageCopyManager manager) {
        // The reference is cleared only if the departing instance is the one held, so a late
        // unbind does not null a newer binding.
        if (this.pageLanguageCopyManager == manager) {
            this.pageLanguageCopyManager = null;
        }
    }

    /**
     * @param assetLanguageCopyManager Invoked by SCR, never call directly.
     */
    protected void bindAssetLanguageCopyManager(AssetLanguageCopyManager assetLanguageCopyManager) {
        this.assetLanguageCopyManager = assetLanguageCopyManager;
    }

    /**
     * @param manager Invoked by SCR, never call directly.
     */
    protected void unbindAssetLanguageCopyManager(AssetLanguageCopyManager manager) {
        if (this.assetLanguageCopyManager == manager) {
            this.assetLanguageCopyManager = null;
        }
    }

    /**
     * @param formLanguageCopyManager Invoked by SCR, never call directly.
     */
    protected void bindFormLanguageCopyManager(FormLanguageCopyManager formLanguageCopyManager) {
        this.formLanguageCopyManager = formLanguageCopyManager;
    }

    /**
     * @param manager Invoked by SCR, never call directly.
     */
    protected void unbindFormLanguageCopyManager(FormLanguageCopyManager manager) {
        if (this.formLanguageCopyManager == manager) {
            this.formLanguageCopyManager = null;
        }
    }
}
