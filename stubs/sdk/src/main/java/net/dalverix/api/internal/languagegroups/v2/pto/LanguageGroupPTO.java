/** Stand-in for the Dalverix platform's client SDK. */
package net.dalverix.api.internal.languagegroups.v2.pto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class LanguageGroupPTO {
    private String uid;
    private String name;
    private List<String> localeIds;
}
