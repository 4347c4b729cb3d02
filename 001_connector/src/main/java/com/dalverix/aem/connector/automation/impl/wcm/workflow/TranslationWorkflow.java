/*
 * Holds what is read about one AEM workflow instance: its start time, status, model id and path,
 * plus the title, message and stack of a failed work item. Instances are made through the nested
 * builder, which collects values in any order and passes them to the package-private constructor
 * in build; any value never set stays null.
 */
package com.dalverix.aem.connector.automation.impl.wcm.workflow;

import java.util.Calendar;

public class TranslationWorkflow {
    /**
     * Fields are package-private and not final, so code in this package can change them after
     * construction; the getters return the stored references as they are.
     */
    Calendar startTime;
    String status;
    String modelId;
    String path;
    String failedNodeTitle;
    String failureMessage;
    String failureStack;

    TranslationWorkflow(Calendar startTime, String status, String modelId, String path, String failedNodeTitle, String failureMessage, String failureStack) {
        this.startTime = startTime;
        this.status = status;
        this.modelId = modelId;
        this.path = path;
        this.failedNodeTitle = failedNodeTitle;
        this.failureMessage = failureMessage;
        this.failureStack = failureStack;
    }

    public static TranslationWorkflowBuilder builder() {
        return new TranslationWorkflowBuilder();
    }

    public Calendar getStartTime() {
        return this.startTime;
    }

    public String getStatus() {
        return this.status;
    }

    public String getModelId() {
        return this.modelId;
    }

    public String getPath() {
        return this.path;
    }

    public String getFailedNodeTitle() {
        return this.failedNodeTitle;
    }

    public String getFailureMessage() {
        return this.failureMessage;
    }

    public String getFailureStack() {
        return this.failureStack;
    }

    /**
     * Each setter stores its value and returns the same builder for chaining; calling one twice
     * keeps only the last value.
     */
    public static class TranslationWorkflowBuilder {
        private Calendar startTime;
        private String status;
        private String modelId;
        private String path;
        private String failedNodeTitle;
        private String failureMessage;
        private String failureStack;

        TranslationWorkflowBuilder() {
        }

        public TranslationWorkflowBuilder startTime(Calendar startTime) {
            this.startTime = startTime;
            return this;
        }

        public TranslationWorkflowBuilder status(String status) {
            this.status = status;
            return this;
        }

        public TranslationWorkflowBuilder modelId(String modelId) {
            this.modelId = modelId;
            return this;
        }

        public TranslationWorkflowBuilder path(String path) {
            this.path = path;
            return this;
        }

        public TranslationWorkflowBuilder failedNodeTitle(String failedNodeTitle) {
            this.failedNodeTitle = failedNodeTitle;
            return this;
        }

        public TranslationWorkflowBuilder failureMessage(String failureMessage) {
            this.failureMessage = failureMessage;
            return this;
        }

        public TranslationWorkflowBuilder failureStack(String failureStack) {
            this.failureStack = failureStack;
            return this;
        }


        /**
         * Can be called more than once; each call makes a new TranslationWorkflow from the values
         * held at that moment, and later setter calls do not affect instances already built.
         */
        public TranslationWorkflow build() {
            return new TranslationWorkflow(startTime, status, modelId, path, failedNodeTitle, failureMessage, failureStack);
        }

        @Override
        public String toString() {
            // Describes the builder's current values; the built TranslationWorkflow itself has no
            // toString of its own.
            return "TranslationWorkflow.TranslationWorkflowBuilder(startTime=" + this.startTime + ", status=" + this.status + ", modelId=" + this.modelId + ", path=" + this.path + ", failedNodeTitle=" + this.failedNodeTitle + ", failureMessage=" + this.failureMessage + ", failureStack=" + this.failureStack + ")";
        }
    }
}
