/** Stand-in for the Dalverix platform's client SDK. */
package net.dalverix.api.internal.files.v2.pto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FileStringsResponse {
    private List<FileStringPTO> strings;
}
