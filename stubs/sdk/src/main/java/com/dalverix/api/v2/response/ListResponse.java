/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.v2.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ListResponse<T> {
    private long totalCount;
    private List<T> items;
}
