/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.cms.gateway.client.upload;

import com.dalverix.cms.gateway.client.command.BaseCommand;
import lombok.Getter;
import lombok.Setter;

/** Answer to a GetHtmlCommand: the rendered page and the base URL of its resources. */
@Getter
@Setter
public class HtmlUpload extends FileUpload {
    private String baseUrl;
    private String body;

    public HtmlUpload(BaseCommand command) {
        super(command);
    }
}
