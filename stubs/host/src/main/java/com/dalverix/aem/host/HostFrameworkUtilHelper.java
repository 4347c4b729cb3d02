/**
 * Stand-in for the OSGi framework's class-to-bundle lookup (FrameworkUtil.getBundle) on a host with no framework: the
 * classes of the bundles the host registers (by package) belong to its one bundle; other classes, as the host API's own,
 * to none, as off OSGi. Found by FrameworkUtil through META-INF/services.
 */
package com.dalverix.aem.host;

import java.util.Optional;
import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

public final class HostFrameworkUtilHelper implements FrameworkUtilHelper {

    private static volatile Bundle hostBundle;
    private static volatile String bundlePackage;

    public static void setBundle(Bundle bundle, String packagePrefix) {
        hostBundle = bundle;
        bundlePackage = packagePrefix;
    }

    @Override
    public Optional<Bundle> getBundle(Class<?> classFromBundle) {
        return bundlePackage != null && classFromBundle.getName().startsWith(bundlePackage) ? Optional.of(hostBundle) : Optional.empty();
    }
}
