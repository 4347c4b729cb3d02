/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.filetranslations.v2.pto.mt;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MtStatusResponse {
    private MtState state;
}
