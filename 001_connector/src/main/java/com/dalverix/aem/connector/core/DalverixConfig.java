package com.dalverix.aem.connector.core;

import java.util.Set;

public interface DalverixConfig extends DalverixCredentials {
    /**
     * Returns a Set because one Dalverix code can map to several locales.
     */
    Set<String> mapDalverixCodeToLocale(String dalverixCode);
}
