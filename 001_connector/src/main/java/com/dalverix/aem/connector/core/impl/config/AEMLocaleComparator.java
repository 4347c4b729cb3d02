package com.dalverix.aem.connector.core.impl.config;

import java.util.Comparator;

/**
 * Compares locales in the format of aem locales: language-country_variant.
 * The country part is after the country separator ("-") and before the variant separator ("_").
 * The variant part is after a variant separator.
 * Rules:
 * 1. Null is smaller than notNull strings.
 * 2. If both strings are empty or not present, they are equal.
 * 3. String "language-country" is smaller than string "language-country_variant", e.g. "en-us" < "en-us_extended".
 * 4. String "language1" must be smaller than "language-country" and "language-country_variant", e.g. "en" < "en-au".
 */
public class AEMLocaleComparator implements Comparator<String> {
    // Singleton Instance of the only needed object
    public static final AEMLocaleComparator INSTANCE = new AEMLocaleComparator();

    @Override
    public int compare(String locale1, String locale2) {
        // consider null is less than notNull
        if (null == locale1 && null == locale2) {
            return 0;
        }

        // Underscores become hyphens and case is ignored, so "en_US" equals "en-us". A shorter
        // prefix sorts first, e.g. "en" < "en-au".
        if (null != locale1 && null != locale2) {
            // normalize locales replacing underscore with hyphen.
            String lang1WithHyphen = locale1.replace("_", "-");
            String lang2WithHyphen = locale2.replace("_", "-");
            // compare normalized locales ignoring case
            return String.CASE_INSENSITIVE_ORDER.compare(lang1WithHyphen, lang2WithHyphen);
        }

        // Exactly one side is null here, and the null side sorts first.
        return null == locale1 ? -1 : 1;
    }
}
