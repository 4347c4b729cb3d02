/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.jobs.facade.sdk.pto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CustomFieldValuePTO {
    private String fieldUid;
    private String fieldName;
    private String fieldValue;
}
