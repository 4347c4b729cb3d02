/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.files.v2.pto;

public enum FileType {
    XML("xml"), PLAIN_TEXT("plain_text"), DOC("doc"), DOCX("docx"), XLS("xls"), XLSX("xlsx"), PPTX("pptx"), DITA("dita");

    private final String identifier;

    FileType(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
