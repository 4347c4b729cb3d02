/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.filetranslations.v2.pto;

public enum FileType {
    XML, PLAIN_TEXT, DOC, DOCX, XLS, XLSX, PPTX, DITA
}
