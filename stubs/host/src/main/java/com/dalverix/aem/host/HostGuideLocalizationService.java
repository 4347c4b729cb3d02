/**
 * Stand-in for AEM Forms' GuideLocalizationService: the locales adaptive forms are offered in, as the host configures them.
 * Registered under the service's interface name; the connector calls getSupportedLocales reflectively.
 */
package com.dalverix.aem.host;

public final class HostGuideLocalizationService {

    public static final String NAME = "com.adobe.aemds.guide.service.GuideLocalizationService";

    private final String[] supportedLocales;

    public HostGuideLocalizationService(String... supportedLocales) {
        this.supportedLocales = supportedLocales;
    }

    public String[] getSupportedLocales() {
        return supportedLocales.clone();
    }
}
