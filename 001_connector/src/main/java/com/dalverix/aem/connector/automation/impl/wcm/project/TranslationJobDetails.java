/*
 * Carries the per-job values that TranslationDetailsManager.getTranslationJobDetails gathers: the
 * job's translation object ids, plus settings of the job and its project. Fields are set once
 * through the constructor, usually through the nested builder, whose build() passes its stored
 * values straight to that constructor.
 */
package com.dalverix.aem.connector.automation.impl.wcm.project;

import java.util.ArrayList;
import java.util.List;

public class TranslationJobDetails {

    /**
     * Never null: the constructor fills this list, and leaves it empty when it is given no ids.
     */
    private final List<String> translationObjectIds = new ArrayList<>();
    private final String targetLanguage;
    private final String configSourceLocaleCode;
    private final String projectUid;
    private final boolean pseudo;
    private final String accountUid;

    /**
     * The ids are copied into this object's own list, so later changes to the caller's or the
     * builder's list do not reach it. A null list yields an empty one.
     */
    public TranslationJobDetails(List<String> translationObjectIds, String targetLanguage, String configSourceLocaleCode, String projectUid, boolean pseudo, String accountUid) {
        if (translationObjectIds != null) {
            this.translationObjectIds.addAll(translationObjectIds);
        }

        this.targetLanguage = targetLanguage;
        this.configSourceLocaleCode = configSourceLocaleCode;
        this.projectUid = projectUid;
        this.pseudo = pseudo;
        this.accountUid = accountUid;
    }

    public static TranslationJobDetailsBuilder builder() {
        return new TranslationJobDetailsBuilder();
    }

    /**
     * Returns the internal list itself, so changes made through it are seen by this object.
     */
    public List<String> getTranslationObjectIds() {
        return translationObjectIds;
    }

    public String getTargetLanguage() {
        return targetLanguage;
    }

    public String getConfigSourceLocaleCode() {
        return configSourceLocaleCode;
    }

    public String getProjectUid() {
        return projectUid;
    }

    public boolean isPseudo() {
        return pseudo;
    }

    public String getAccountUid() {
        return accountUid;
    }

    /**
     * Holds values by reference until build() is called. Unset fields stay null, or false for
     * pseudo. A builder may be built more than once, and each call gives a separate object with
     * its own copy of the ids.
     */
    public static class TranslationJobDetailsBuilder {
        private List<String> translationObjectIds;
        private String targetLanguage;
        private String configSourceLocaleCode;
        private String projectUid;
        private boolean pseudo;
        private String accountUid;

        /**
         * Package-private, so code outside the package obtains a builder only through
         * TranslationJobDetails.builder().
         */
        TranslationJobDetailsBuilder() {
        }

        public TranslationJobDetailsBuilder translationObjectIds(final List<String> translationObjectIds) {
            this.translationObjectIds = translationObjectIds;
            return this;
        }

        public TranslationJobDetailsBuilder targetLanguage(final String targetLanguage) {
            this.targetLanguage = targetLanguage;
            return this;
        }

        public TranslationJobDetailsBuilder configSourceLocaleCode(final String configSourceLocaleCode) {
            this.configSourceLocaleCode = configSourceLocaleCode;
            return this;
        }

        public TranslationJobDetailsBuilder projectUid(final String projectUid) {
            this.projectUid = projectUid;
            return this;
        }

        public TranslationJobDetailsBuilder pseudo(final boolean pseudo) {
            this.pseudo = pseudo;
            return this;
        }

        public TranslationJobDetailsBuilder accountUid(final String accountUid) {
            this.accountUid = accountUid;
            return this;
        }

        public TranslationJobDetails build() {
            return new TranslationJobDetails(translationObjectIds, targetLanguage, configSourceLocaleCode, projectUid, pseudo, accountUid);
        }

        /**
         * Shows the builder's current field values, with the ids printed by the list's own
         * toString.
         */
        @Override
        public String toString() {
            return "TranslationJobDetails.TranslationJobDetailsBuilder(translationObjectIds=" + this.translationObjectIds + ", targetLanguage=" + this.targetLanguage + ", configSourceLocaleCode=" + this.configSourceLocaleCode + ", projectUid=" + this.projectUid + ", pseudo=" + this.pseudo + ", accountUid=" + this.accountUid + ")";
        }
    }
}
