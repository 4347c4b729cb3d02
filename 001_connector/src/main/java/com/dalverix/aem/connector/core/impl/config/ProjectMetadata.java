/*
 * Provides the connector's client name and a combined version string as an OSGi service. The name
 * and project version come from project.properties on the class's classpath, which the nested
 * holder loads once on first use. The platform name and version come from ProductInfoProvider, and
 * the Java version comes from a system property.
 */
package com.dalverix.aem.connector.core.impl.config;

import com.adobe.granite.license.ProductInfo;
import com.adobe.granite.license.ProductInfoProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(ProjectMetadata.class)
public class ProjectMetadata {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProjectMetadata.class);
    private static final String PROJECT_PROPERTIES_FILE = "project.properties";
    private static final String PROJECT_VERSION = "version";
    private static final String CLIENT_PROPERTY_NAME = "client";

    @Reference
    private ProductInfoProvider productInfoProvider;

    public String getName() {
        return PropertiesHolder.PROPERTIES.getProperty(CLIENT_PROPERTY_NAME);
    }

    public String getVersion() {
        // Produces the form "<project version> <short name>/<product version>
        // Java/<java.version>". A property missing from the file shows up as "null" in the result.
        return getProjectVersion() + " " + getAemVersion() + " " + getJavaVersion();
    }

    private String getProjectVersion() {
        return PropertiesHolder.PROPERTIES.getProperty(PROJECT_VERSION);
    }

    private String getAemVersion() {
        final ProductInfo productInfo = productInfoProvider.getProductInfo();
        // Requires productInfoProvider to be bound; it is null after an unbind.
        return productInfo.getShortName() + "/" + productInfo.getVersion().toString();
    }

    private String getJavaVersion() {
        return "Java/" + System.getProperty("java.version");
    }

    protected void bindProductInfoProvider(ProductInfoProvider productInfoProvider) {
        this.productInfoProvider = productInfoProvider;
    }

    protected void unbindProductInfoProvider(ProductInfoProvider productInfoProvider) {
        if (this.productInfoProvider == productInfoProvider) {
            this.productInfoProvider = null;
        }
    }

    @SuppressWarnings("PMD.AvoidFieldNameMatchingTypeName")
    private static class PropertiesHolder {
        private static Properties PROPERTIES = new Properties();
        static {
            // Uses this class's own class loader, so the file is looked up on the bundle's
            // classpath.
            try (InputStream resourceAsStream = PropertiesHolder.class
                    .getClassLoader()
                    .getResourceAsStream(PROJECT_PROPERTIES_FILE)) {
                PROPERTIES.load(resourceAsStream);
            } catch (IOException e) {
                LOGGER.error("Could not find properties file {}", PROJECT_PROPERTIES_FILE);
                throw new IllegalStateException("Could not load connector metadata", e);
            }
        }
    }
}
