/*
 * Wraps a translation object resource as a TranslationObject, mapping each accessor to one
 * property of the resource's ModifiableValueMap, with the path captured once when the object is
 * built. setId and setStatus only stage changes in that map, so the resource resolver must be
 * committed for them to be saved. TranslationJobResource creates these objects from its descendant
 * query.
 */
package com.dalverix.aem.connector.automation.impl.wcm.project;

import com.adobe.granite.translation.api.TranslationConstants;
import com.dalverix.aem.connector.automation.impl.TranslationObject;

import org.apache.commons.lang3.EnumUtils;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.Resource;

class TranslationObjectResource implements TranslationObject {
    private static final String ID_PROP = "translationObjectID";
    private static final String STATUS_PROP = "translationStatus";
    private static final String TRANSLATION_FILE_TYPE_PROP = "translationFileType";
    private static final String SOURCE_PATH_PROP = "sourcePath";
    private static final String MIME_TYPE_PROP = "mimeType";
    static final String RESOURCE_TYPE = "cq/gui/components/projects/admin/card/translation_object";

    private final ModifiableValueMap translationObjectProperties;
    private final String path;

    TranslationObjectResource(Resource resource) {
        // This has the same precondition as the job wrapper: if the resource cannot adapt to
        // ModifiableValueMap, every property accessor throws.
        translationObjectProperties = resource.adaptTo(ModifiableValueMap.class);
        path = resource.getPath();
    }

    @Override
    public String getId() {
        return translationObjectProperties.get(ID_PROP, String.class);
    }

    @Override
    public void setId(String id) {
        translationObjectProperties.put(ID_PROP, id);
    }

    @Override
    public TranslationConstants.TranslationStatus getStatus() {
        final String status = translationObjectProperties.get(STATUS_PROP, String.class);
        // A missing or unrecognised status string maps to null rather than an exception.
        return EnumUtils.getEnum(TranslationConstants.TranslationStatus.class, status);
    }

    @Override
    public String getTranslationFileType() {
        return translationObjectProperties.get(TRANSLATION_FILE_TYPE_PROP, String.class);
    }

    @Override
    public void setStatus(TranslationConstants.TranslationStatus status) {
        // The status is stored as its enum name so that getStatus can read it back through
        // EnumUtils, while a null status is passed on as null instead of raising an error.
        translationObjectProperties.put(STATUS_PROP, status != null ? status.name() : null);
    }

    @Override
    public String getSourcePath() {
        return translationObjectProperties.get(SOURCE_PATH_PROP, String.class);
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getMimeType() {
        return translationObjectProperties.get(MIME_TYPE_PROP, String.class);
    }
}
