/*
 * Presents a Granite TranslationObject as a DalverixFacade.Resource. Mime type, title and source
 * path are read from the wrapped object on every call. The content stream, the facade type and the
 * translation object type are fixed by the constructor.
 */
package com.dalverix.aem.connector.core.impl;

import com.adobe.granite.translation.api.TranslationObject;
import com.dalverix.aem.connector.automation.impl.TranslationObjectType;

import java.io.InputStream;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public final class TranslationObjectToResourceAdapter implements DalverixFacade.Resource {
    /**
     * The same stream instance is returned on every call, so reading it once consumes it for all
     * callers.
     */
    private final InputStream contentStream;
    private final TranslationObject translationObject;
    private final DalverixFacade.Type type;
    private TranslationObjectType translationObjectType;

    public TranslationObjectToResourceAdapter(TranslationObject translationObject, InputStream inputStream, DalverixFacade.Type type,
                                              TranslationObjectType translationObjectType) {
        this.translationObject = translationObject;
        this.contentStream = inputStream;
        this.type = type;
        this.translationObjectType = translationObjectType;
    }

    @Override
    public InputStream getContentStream() {
        return contentStream;
    }

    @Override
    public String getMimeType() {
        return this.translationObject.getMimeType();
    }

    @Override
    public Optional<String> getPath() {
        // Both a null and an empty source path yield Optional.empty(). The getter is called a
        // second time to build the present value.
        if (StringUtils.isNotEmpty(translationObject.getTranslationObjectSourcePath())) {
            return Optional.of(this.translationObject.getTranslationObjectSourcePath());
        }
        return Optional.empty();
    }

    @Override
    public String getTitle() {
        return this.translationObject.getTitle();
    }

    @Override
    public DalverixFacade.Type getType() {
        return type;
    }

    @Override
    public TranslationObjectType getTranslationObjectType() {
        return this.translationObjectType;
    }
}
