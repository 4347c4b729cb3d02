/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.projects.v2.pto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class LocaleDetailsPTO {
    private String localeId;
    private String description;
    private boolean enabled;
}
