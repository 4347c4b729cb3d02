/*
 * Response wrapper that splits matches by job state: current entries add name, description and due
 * date, while closed entries hold only uid, locale and hashcodes.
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
public class TranslationJobFoundByContentResponsePTO implements ResponseData {

    private List<TranslationJobCurrentFoundByContentPTO> currentTranslationJobs;
    /**
     * Left null rather than empty when neither the builder nor the no-arg constructor sets it.
     */
    private List<TranslationJobClosedFoundByContentPTO> closedJobs;

}
