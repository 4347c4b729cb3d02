/*
 * Maps MIME types to the file types of the two file APIs: one map for regular file upload and one
 * for instant file translation. The second map is filled from the first in a static block, so both
 * hold the same keys.
 */
package com.dalverix.aem.connector.core.impl.integration.platform;

import com.dalverix.api.files.v2.pto.FileType;

import java.util.Map;
import java.util.TreeMap;

public class DalverixSupport {
    /**
     * Keys compare case-insensitively, so a lookup of "Text/HTML" finds the same entry as
     * "text/html".
     */
    public final static Map<String, FileType> FILE_TYPE_BY_MIME = new TreeMap<String, FileType>(String.CASE_INSENSITIVE_ORDER){
        {
            put("text/html", FileType.XML);
            put("text/xml", FileType.XML);
            put("text/plain", FileType.PLAIN_TEXT);
            put("application/msword", FileType.DOC);
            put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", FileType.DOCX);
            put("application/vnd.ms-excel", FileType.XLS);
            put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", FileType.XLSX);
            put("application/vnd.openxmlformats-officedocument.presentationml.presentation", FileType.PPTX);
            put("application/xml", FileType.DITA);
        }
    };

    /**
     * The same MIME types for instant (machine) file translation, which has its own FileType enum
     * with the same names.
     */
    public final static Map<String, com.dalverix.api.filetranslations.v2.pto.FileType> INSTANT_FILE_TYPE_BY_MIME =
            new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    static {
        // Converts each type by its enum name. A name that is missing from the instant enum makes
        // valueOf throw, and class initialization fails.
        FILE_TYPE_BY_MIME.forEach((mime, type) ->
                INSTANT_FILE_TYPE_BY_MIME.put(mime, com.dalverix.api.filetranslations.v2.pto.FileType.valueOf(type.name())));
    }
}
