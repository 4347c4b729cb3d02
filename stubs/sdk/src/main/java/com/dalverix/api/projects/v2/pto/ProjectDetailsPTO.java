/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.projects.v2.pto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProjectDetailsPTO {
    private String projectId;
    private String projectName;
    private String accountUid;
    private String sourceLocaleId;
    private String sourceLocaleDescription;
    private boolean archived;
    private List<LocaleDetailsPTO> targetLocales;
}
