/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.cms.gateway.client.command;

import lombok.Getter;

import java.util.UUID;

/** A command sent by the platform; its id correlates the answer. */
@Getter
public abstract class BaseCommand {
    private final String commandId = UUID.randomUUID().toString();
    private final String uri;

    protected BaseCommand(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(commandId=" + commandId + ", uri=" + uri + ")";
    }
}
