/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.jobs.facade.sdk.pto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AddStringsCommandPTO {
    private List<String> hashcodes;
    private List<String> targetLocaleIds;
    /** When true, strings already in another job are moved into this one. */
    private boolean moveEnabled;
}
