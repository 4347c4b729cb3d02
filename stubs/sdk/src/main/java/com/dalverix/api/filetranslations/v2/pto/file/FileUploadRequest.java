/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.filetranslations.v2.pto.file;

import com.dalverix.api.filetranslations.v2.pto.FileType;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class FileUploadRequest {
    private FileType fileType;
}
