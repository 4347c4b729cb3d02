/** Stand-in for the Dalverix platform's client SDK. */
package net.dalverix.api.internal.workflows.v3.pto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class LocalePairsPTO {
    private String sourceLocaleId;
    private List<String> targetLocaleIds;
}
