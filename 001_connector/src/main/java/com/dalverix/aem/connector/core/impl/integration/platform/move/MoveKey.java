/*
 * Immutable value identifying one move request by project, file, job and target locale. It is used
 * as the key of the active-task map. Equality and hashing cover all four fields and tolerate nulls
 * through Objects.equals and Objects.hash. Two requests that differ only in locale therefore get
 * separate entries.
 */
package com.dalverix.aem.connector.core.impl.integration.platform.move;

import java.util.Objects;

final class MoveKey {
    private final String projectUid;
    private final String fileUri;
    private final String jobUid;
    private final String targetLocaleCode;

    MoveKey(String projectUid, String fileUri, String jobUid, String targetLocaleCode) {
        this.projectUid = projectUid;
        this.fileUri = fileUri;
        this.jobUid = jobUid;
        this.targetLocaleCode = targetLocaleCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MoveKey)) {
            return false;
        }
        final MoveKey other = (MoveKey) o;
        return Objects.equals(projectUid, other.projectUid)
            && Objects.equals(fileUri, other.fileUri)
            && Objects.equals(jobUid, other.jobUid)
            && Objects.equals(targetLocaleCode, other.targetLocaleCode);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal keys land in the same map
        // bucket.
        return Objects.hash(projectUid, fileUri, jobUid, targetLocaleCode);
    }

    @Override
    public String toString() {
        // Used in log lines when a prior chain is cancelled or a task is abandoned.
        return "MoveKey{projectUid=" + projectUid + ", fileUri=" + fileUri + ", jobUid=" + jobUid + ", locale=" + targetLocaleCode + "}";
    }
}
