/*
 * Lombok data holder for a closed translation job matched by content, with its uid, target locale
 * and matching hashcodes, plus chained setters and a builder.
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
public class TranslationJobClosedFoundByContentPTO implements ResponseData {
    private String translationJobUid;
    private String targetLocaleId;
    private List<String> hashcodes;
}
