/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.jobs.facade.sdk.pto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;
import java.util.List;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class JobPTO {
    private String translationJobUid;
    private String jobName;
    private String description;
    private Date dueDate;
    private JobStatus jobStatus;
    private List<String> targetLocaleIds;
    private List<CustomFieldValuePTO> customFields;
    private List<String> sourceFileUris;
    private Date createdDate;
}
