/** Stand-in for AEM's ProductInfoProvider: names the product and version of the host (AEM as a Cloud Service). */
package com.dalverix.aem.host;

import com.adobe.granite.license.ProductInfo;
import com.adobe.granite.license.ProductInfoProvider;
import org.osgi.framework.Version;

public class HostProductInfoProvider implements ProductInfoProvider {

    private final ProductInfo info = StandIn.of(ProductInfo.class, new Object() {
        public String getName() {
            return "Adobe Experience Manager";
        }

        public String getShortName() {
            return "AEM";
        }

        public Version getVersion() {
            return new Version(2026, 4, 0);
        }
    });

    @Override
    public ProductInfo getProductInfo() {
        return info;
    }
}
