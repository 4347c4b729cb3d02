/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.filetranslations.v2.pto.file;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.InputStream;

@Data
@NoArgsConstructor
public class FileUploadPTO {
    private InputStream file;
    private FileUploadRequest request;
}
