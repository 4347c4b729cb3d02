/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.v2.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Error {
    private String key;
    private String message;
}
