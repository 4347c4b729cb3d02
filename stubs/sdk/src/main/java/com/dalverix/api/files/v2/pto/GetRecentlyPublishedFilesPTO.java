/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.files.v2.pto;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class GetRecentlyPublishedFilesPTO {
    /** ISO-8601 instant. */
    private String publishedAfter;
    private int offset;
    private int limit;
}
