package com.dalverix.aem.connector.core.impl.config;

import com.adobe.granite.license.ProductInfo;
import com.adobe.granite.license.ProductInfoProvider;

import org.osgi.framework.Version;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = AemVersionService.class)
public class AemVersionService {
    static final String LTS_QUALIFIER = "LTS";
    static final Version AEM_65_LTS_SP2 = new Version(
            6,
            5,
            2,
            LTS_QUALIFIER);

    @Reference
    private ProductInfoProvider productInfoProvider;

    public boolean isAem65LtsSp2OrLater() {
        // The qualifier must be "LTS" in any case. For example, 6.5.3.LTS passes, while 6.5.21
        // without a qualifier fails.
        Version version = getVersion();
        return version != null
                && LTS_QUALIFIER.equalsIgnoreCase(version.getQualifier())
                && version.compareTo(AEM_65_LTS_SP2) >= 0;
    }

    /**
     * AEM starts translation by itself in every version except 6.4 before SP8.
     * An unknown version is treated as starting translation by itself.
     */
    public boolean doesAemStartTranslationByItself() {
        // For example, 6.4.7 gives false, while 6.4.8 and 6.5.0 give true.
        Version version = getVersion();
        // unknown version or not the 6.x line
        return version == null
                || version.getMajor() != 6
                // or not the 6.4 branch, or 6.4 SP8 and later
                || version.getMinor() != 4
                || version.getMicro() >= 8;
    }

    private Version getVersion() {
        ProductInfo productInfo = productInfoProvider.getProductInfo();
        // Missing product info yields null, which callers treat as an unknown version.
        return productInfo != null ? productInfo.getVersion() : null;
    }
}
