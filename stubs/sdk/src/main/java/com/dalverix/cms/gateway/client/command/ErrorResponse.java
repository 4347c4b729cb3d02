/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.cms.gateway.client.command;

import lombok.Getter;

import java.util.ArrayList;
import java.util.List;

/** Answer to a command that could not be served. */
@Getter
public class ErrorResponse {
    private final BaseCommand command;
    private final List<String> errorMessages = new ArrayList<>();

    public ErrorResponse(BaseCommand command) {
        this.command = command;
    }

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }
}
