/*
 * Declares the workflow operations the connector runs on a WorkflowSession: creating and updating
 * language copies, syncing a translation job, and preparing asset and form language copies. Each
 * operation reports failure as a WorkflowException. Callers fill a Parameters object through its
 * setters and pass it in. Only createLanguageCopy takes the source page path as a separate
 * argument, and syncTranslationJob takes just a translation job path with no Parameters.
 */
package com.dalverix.aem.connector.automation.impl;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;

import java.util.List;

public interface WcmWorkflows {

    void createLanguageCopy(WorkflowSession workflowSession, String sourcePagePath, Parameters param) throws WorkflowException;
    void updateLanguageCopy(WorkflowSession workflowSession, Parameters param) throws WorkflowException;
    void syncTranslationJob(WorkflowSession workflowSession, String translationJobPath) throws WorkflowException;
    void prepareAssetLanguageCopy(WorkflowSession workflowSession, Parameters params) throws WorkflowException;
    void prepareFormLanguageCopy(WorkflowSession workflowSession, Parameters params) throws WorkflowException;

    /**
     * Mutable holder for workflow arguments. Every unset field starts at its default: null for the
     * strings and lists, false for deep, and true for createNonEmptyAncestors.
     */
    public static class Parameters {

        /**
         * Only a getter exists for this field, so every Parameters instance reports true.
         */
        private boolean createNonEmptyAncestors = true;
        /**
         * Stays false unless setDeep is called.
         */
        private boolean deep = false;
        private String sourcePageTitle;
        private String title;
        private String sourceLanguage;
        private String folderPath;
        /**
         * The getter and setter share this list reference, so changes a caller makes to the list
         * after passing it in are seen here.
         */
        private List<LanguageCopyManager.LanguageCopy> languageCopies;
        private String initiatorUserID;
        /**
         * Null until set, like languageCopies, and shared by reference in the same way.
         */
        private List<String> sourcePaths;

        public boolean isCreateNonEmptyAncestors() {
            return createNonEmptyAncestors;
        }

        public boolean isDeep() {
            return deep;
        }

        public void setDeep(boolean deep) {
            this.deep = deep;
        }

        public String getSourcePageTitle() {
            return sourcePageTitle;
        }

        public void setSourcePageTitle(String sourcePageTitle) {
            this.sourcePageTitle = sourcePageTitle;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getSourceLanguage() {
            return sourceLanguage;
        }

        public void setSourceLanguage(String sourceLanguage) {
            this.sourceLanguage = sourceLanguage;
        }

        public List<LanguageCopyManager.LanguageCopy> getLanguageCopies() {
            return languageCopies;
        }

        public void setLanguageCopies(List<LanguageCopyManager.LanguageCopy> languageCopies) {
            this.languageCopies = languageCopies;
        }

        public String getFolderPath() {
            return folderPath;
        }

        public void setFolderPath(String folderPath) {
            this.folderPath = folderPath;
        }

        public String getInitiatorUserID() {
            return initiatorUserID;
        }

        public void setInitiatorUserID(String initiatorUserID) {
            this.initiatorUserID = initiatorUserID;
        }

        public List<String> getSourcePaths() {
            return sourcePaths;
        }

        public void setSourcePaths(List<String> sourcePaths) {
            this.sourcePaths = sourcePaths;
        }
    }
}
