/*
 * Carries one project choice for the UI: its uid and name, the source locale set in the config,
 * the project's own source locale and whether it is preselected. Instances come from the nested
 * builder, which collects values through chained setters and passes them to the package-private
 * constructor on build. The setters on the built object let callers change fields afterwards, as
 * the list servlet does with the selected flag.
 */
package com.dalverix.aem.connector.automation.ui;

public class ProjectConfig {
    private String projectUid;
    private String projectName;
    private String configuredSourceLocale;
    private String projectSourceLocale;
    /**
     * False unless it is set through the builder or setSelected.
     */
    private boolean isSelected;

    /**
     * Package-private, so code outside this package must go through builder().
     */
    ProjectConfig(String projectUid, String projectName, String configuredSourceLocale, String projectSourceLocale, boolean isSelected) {
        this.projectUid = projectUid;
        this.projectName = projectName;
        this.configuredSourceLocale = configuredSourceLocale;
        this.projectSourceLocale = projectSourceLocale;
        this.isSelected = isSelected;
    }

    /**
     * Returns a new builder on each call, with every field unset: strings null and the flag false.
     */
    public static ProjectConfigBuilder builder() {
        return new ProjectConfigBuilder();
    }

    public String getProjectUid() {
        return projectUid;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getConfiguredSourceLocale() {
        return configuredSourceLocale;
    }

    public String getProjectSourceLocale() {
        return projectSourceLocale;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setProjectUid(String projectUid) {
        this.projectUid = projectUid;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setConfiguredSourceLocale(String configuredSourceLocale) {
        this.configuredSourceLocale = configuredSourceLocale;
    }

    public void setProjectSourceLocale(String projectSourceLocale) {
        this.projectSourceLocale = projectSourceLocale;
    }

    /**
     * Mutable after build so that the selection can be decided once all entries are known.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public static class ProjectConfigBuilder {
        private String projectUid;
        private String projectName;
        private String configuredSourceLocale;
        private String projectSourceLocale;
        private boolean isSelected;

        /**
         * Also package-private; callers outside the package obtain a builder through
         * ProjectConfig.builder().
         */
        ProjectConfigBuilder() {
        }

        public ProjectConfig.ProjectConfigBuilder projectUid(String projectUid) {
            this.projectUid = projectUid;
            return this;
        }

        public ProjectConfig.ProjectConfigBuilder projectName(String projectName) {
            this.projectName = projectName;
            return this;
        }

        public ProjectConfig.ProjectConfigBuilder configuredSourceLocale(String configuredSourceLocale) {
            this.configuredSourceLocale = configuredSourceLocale;
            return this;
        }

        public ProjectConfig.ProjectConfigBuilder projectSourceLocale(String projectSourceLocale) {
            this.projectSourceLocale = projectSourceLocale;
            return this;
        }

        public ProjectConfig.ProjectConfigBuilder isSelected(boolean isSelected) {
            this.isSelected = isSelected;
            return this;
        }

        /**
         * Takes the current field values, so calling build twice yields two separate objects with
         * equal contents.
         */
        public ProjectConfig build() {
            return new ProjectConfig(this.projectUid, this.projectName, this.configuredSourceLocale, this.projectSourceLocale, this.isSelected);
        }

        @Override
        public String toString() {
            // Describes the builder's pending values, not a built ProjectConfig.
            return "ProjectConfig.ProjectConfigBuilder(projectUid=" + this.projectUid + ", projectName=" + this.projectName +
                ", configuredSourceLocale=" + this.configuredSourceLocale + ", projectSourceLocale=" + this.projectSourceLocale +
                ", isSelected=" + this.isSelected + ")";
        }
    }
}
