/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.jobs.facade.sdk.pto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;
import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateJobCommandPTO {
    private String jobName;
    private String description;
    private List<String> targetLocaleIds;
    private Date dueDate;
    private List<CustomFieldValuePTO> customFields;
}
