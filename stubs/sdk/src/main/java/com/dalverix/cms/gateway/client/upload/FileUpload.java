/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.cms.gateway.client.upload;

import com.dalverix.cms.gateway.client.command.BaseCommand;
import lombok.Getter;
import lombok.Setter;

import java.io.InputStream;

/** Answer to a command: a resource's content. */
@Getter
public class FileUpload {
    private final BaseCommand command;
    @Setter
    private InputStream contentStream;
    private String contentType;
    private String charset;

    public FileUpload(BaseCommand command) {
        this.command = command;
    }

    public void setContentType(String contentType, String charset) {
        this.contentType = contentType;
        this.charset = charset;
    }
}
