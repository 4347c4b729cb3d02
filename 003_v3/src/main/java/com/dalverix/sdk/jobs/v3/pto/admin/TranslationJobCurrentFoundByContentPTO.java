/*
 * Lombok data holder for a current translation job matched by content, with the job's details and
 * the matching hashcodes; setters return this for chaining.
 */
package com.dalverix.sdk.jobs.v3.pto.admin;

import com.dalverix.web.api.v2.ResponseData;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import java.util.List;

@Data
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TranslationJobCurrentFoundByContentPTO implements ResponseData {
    private String translationJobUid;
    private String jobName;
    private String description;
    /**
     * Kept as a plain String, so no date parsing or format check happens here.
     */
    private String dueDate;
    private String targetLocaleId;
    private List<String> hashcodes;
}
