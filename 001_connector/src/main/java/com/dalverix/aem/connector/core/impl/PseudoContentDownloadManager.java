/*
 * OSGi component holding two switches, read once at activation, that tell callers whether to
 * remove a file and whether to cancel an empty job after a pseudo translation has been downloaded.
 * activate copies each property into a field, and the two getters return those fields.
 */
package com.dalverix.aem.connector.core.impl;

import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;

@Service(PseudoContentDownloadManager.class)
@Component(label = "Dalverix - Pseudo content download manager (Touch)",
        description = "Allows to download pseudo translation for particular locales instantly",
        metatype = true)
public class PseudoContentDownloadManager {
    public static final boolean REMOVE_FILE_AFTER_DELIVERY_DEFAULT = true;
    @Property(label = "Remove a file after delivery",
            description = "Causes connector to remove a file after pseudo translation was already downloaded for them",
            boolValue = REMOVE_FILE_AFTER_DELIVERY_DEFAULT)
    public static final String REMOVE_FILE_AFTER_DELIVERY = "pseudo.download.remove.file";

    public static final boolean CANCEL_EMPTY_JOB_AFTER_DELIVERY_DEFAULT = true;
    @Property(label = "Cancel job files after delivery",
            description = "Causes connector to cancel an empty job (without source files) after pseudo translation was downloaded",
            boolValue = CANCEL_EMPTY_JOB_AFTER_DELIVERY_DEFAULT)
    public static final String CANCEL_JOB_AFTER_DELIVERY = "pseudo.download.cancel.job";

    private boolean removeFile;
    private boolean cancelJob;

    /**
     * A missing property falls back to its true default, and PropertiesUtil.toBoolean also parses
     * string values. Before activation both fields are false, so the getters only reflect
     * configuration after activate has run.
     */
    @Activate
    public void activate(Map<String, Object> properties) {
        removeFile = PropertiesUtil.toBoolean(properties.get(REMOVE_FILE_AFTER_DELIVERY), REMOVE_FILE_AFTER_DELIVERY_DEFAULT);
        cancelJob = PropertiesUtil.toBoolean(properties.get(CANCEL_JOB_AFTER_DELIVERY), CANCEL_EMPTY_JOB_AFTER_DELIVERY_DEFAULT);
    }

    public boolean shouldRemoveFileAfterDownload() {
        return removeFile;
    }

    public boolean shouldCancelJobAfterDownload() {
        return cancelJob;
    }

}
