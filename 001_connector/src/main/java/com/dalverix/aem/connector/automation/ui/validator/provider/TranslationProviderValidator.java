package com.dalverix.aem.connector.automation.ui.validator.provider;

import com.adobe.granite.translation.core.MachineTranslationCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * Checks that the cloud configuration uses human translation and the Dalverix provider for the
 * area (Assets or Sites) that the path falls in.
 */
@Component
@Service(TranslationProviderValidator.class)
public class TranslationProviderValidator {

    public static final String DAM_ROOT_FOLDER = "/content/dam";
    public static final String CONTENT_ROOT_FOLDER = "/content";
    public static final String DALVERIX_PROVIDER_NAME = "dalverix";

    /**
     * Dalverix supports only human translation, so translation method should be checked, as well as selected translation provider.
     */
    public void validate(String path, MachineTranslationCloudConfig machineTranslationCloudConfig) throws DalverixException {
        // The method check runs first. A configuration that is wrong in both respects reports the
        // method error, not the provider error.
        validateTranslationMethod(path, machineTranslationCloudConfig);
        validateTranslationProvider(path, machineTranslationCloudConfig);
    }

    /**
     * Dalverix supports only human translation, so human translation should be set in Cloud Configuration as translation method
     */
    private void validateTranslationMethod(String path, MachineTranslationCloudConfig machineTranslationCloudConfig) throws DalverixException {
        // The DAM branch must come before the /content branch, because every /content/dam path
        // also starts with /content. Paths under neither root pass unchecked.
        if (StringUtils.startsWithIgnoreCase(path, DAM_ROOT_FOLDER)) {
            if (machineTranslationCloudConfig.getDefaultTranslationProviderWorkflowForAssets() != MachineTranslationCloudConfig.TranslationProviderWorkflow.HUMAN_TRANSLATION) {
                throw new WrongTranslationMethodException("Dalverix supports `Human translation` translation method only." +
                        " Set proper method in Cloud Configuration");
            }
        }
        else if (StringUtils.startsWithIgnoreCase(path, CONTENT_ROOT_FOLDER)) {
            if (machineTranslationCloudConfig.getDefaultTranslationProviderWorkflowForSites() != MachineTranslationCloudConfig.TranslationProviderWorkflow.HUMAN_TRANSLATION) {
                throw new WrongTranslationMethodException("Dalverix supports `Human translation` translation method only." +
                        " Set proper method in Cloud Configuration");
            }
        }
    }

    /**
     * A null provider never equals "dalverix", so it is rejected and the message ends with
     * "null".
     */
    public void validateTranslationProvider(String path, MachineTranslationCloudConfig machineTranslationCloudConfig) throws DalverixException {
        if (StringUtils.startsWithIgnoreCase(path, DAM_ROOT_FOLDER)) {
            if (!StringUtils.equalsIgnoreCase(machineTranslationCloudConfig.getDefaultPostEditProviderForAssets(), DALVERIX_PROVIDER_NAME)) {
                throw new WrongProviderException("Dalverix is not specified as a Translation Provider for Assets." +
                        " Current provider is " + machineTranslationCloudConfig.getDefaultPostEditProviderForAssets());
            }
        }
        else if (StringUtils.startsWithIgnoreCase(path, CONTENT_ROOT_FOLDER)) {
            if (!StringUtils.equalsIgnoreCase(machineTranslationCloudConfig.getDefaultPostEditProviderForSites(), DALVERIX_PROVIDER_NAME)) {
                throw new WrongProviderException("Dalverix is not specified as a Translation Provider for Sites." +
                        " Current provider is " + machineTranslationCloudConfig.getDefaultPostEditProviderForSites());
            }
        }
    }
}
