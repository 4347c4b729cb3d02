/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.files.v2.pto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FileItemPTO {
    private String fileUri;
    private String fileType;
    private Date created;
    private Date lastUploaded;
}
