/** Stand-in for the Dalverix platform's client SDK. */
package net.dalverix.api.internal.languagegroups.v2.pto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LanguageGroupListCommandPTO {
    private int limit;
    private long offset;
}
