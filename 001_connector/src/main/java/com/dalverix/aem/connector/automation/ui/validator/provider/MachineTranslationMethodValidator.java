/*
 * Finds the machine translation cloud config that applies to a content path and checks that the
 * default translation method for that path's area is machine translation. validate resolves the
 * config through the injected ServletUtils and then hands it to validateTranslationMethod. That
 * method picks the asset or site workflow setting by path prefix and throws
 * WrongTranslationMethodException on a mismatch.
 */
package com.dalverix.aem.connector.automation.ui.validator.provider;

import com.adobe.granite.translation.core.MachineTranslationCloudConfig;
import com.dalverix.aem.connector.automation.ui.ServletUtils;
import com.dalverix.aem.connector.core.DalverixException;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(
        service = MachineTranslationMethodValidator.class
)
public class MachineTranslationMethodValidator {

    public static final String DAM_ROOT_FOLDER = "/content/dam";
    public static final String CONTENT_ROOT_FOLDER = "/content";

    public static final String NO_CONFIG_ERROR_MESSAGE = "There is no Dalverix config associated with the resource %s";

    @Reference
    private ServletUtils servletUtils;

    public void validate(String path, ResourceResolver resourceResolver) throws DalverixException {
        MachineTranslationCloudConfig cloudConfig = servletUtils.getCloudConfigByPagePath(resourceResolver, path,
                MachineTranslationCloudConfig.class);

        // A path with no associated config fails here, before any method check, and the path is
        // put into the message.
        if (cloudConfig == null) {
            throw new DalverixException(String.format(NO_CONFIG_ERROR_MESSAGE, path));
        }

        validateTranslationMethod(path, cloudConfig);
    }

    /**
     * Paths matching neither prefix, such as /var/x, pass without any check.
     */
    void validateTranslationMethod(String path, MachineTranslationCloudConfig machineTranslationCloudConfig)
            throws DalverixException {
        // The DAM prefix must be tested before the general content prefix because every path under
        // /content/dam also starts with /content. For example, /content/dam/img.png takes the
        // assets branch. Matching ignores case.
        if (StringUtils.startsWithIgnoreCase(path, DAM_ROOT_FOLDER)) {
            if (machineTranslationCloudConfig.getDefaultTranslationProviderWorkflowForAssets() !=
                    MachineTranslationCloudConfig.TranslationProviderWorkflow.MACHINE_TRANSLATION) {
                throw new WrongTranslationMethodException(
                        "Instant translation requires `Machine translation` translation method. "
                                + "Set proper method in Cloud Configuration"
                );
            }
        } else if (StringUtils.startsWithIgnoreCase(path, CONTENT_ROOT_FOLDER)) {
            if (machineTranslationCloudConfig.getDefaultTranslationProviderWorkflowForSites() !=
                    MachineTranslationCloudConfig.TranslationProviderWorkflow.MACHINE_TRANSLATION) {
                throw new WrongTranslationMethodException(
                        "Instant translation requires `Machine translation` translation method. "
                                + "Set proper method in Cloud Configuration"
                );
            }
        }
    }


}
