/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.files.v2.pto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FileLocaleStatusResponse {
    private String fileUri;
    private String localeId;
    private int totalStringCount;
    private int authorizedStringCount;
    private int completedStringCount;
    private int excludedStringCount;
    private Date lastModified;
}
