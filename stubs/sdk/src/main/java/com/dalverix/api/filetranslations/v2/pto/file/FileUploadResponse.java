/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.filetranslations.v2.pto.file;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FileUploadResponse {
    private String fileUid;
}
