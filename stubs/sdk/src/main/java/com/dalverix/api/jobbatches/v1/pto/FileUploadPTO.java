/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.jobbatches.v1.pto;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

@Data
@NoArgsConstructor
public class FileUploadPTO {
    private byte[] file;
    private String fileUri;
    private String fileType;
    private String callbackUrl;
    private List<String> localeIdsToAuthorize;
    private Map<String, String> directives;
    private boolean moveExistingStrings;
}
