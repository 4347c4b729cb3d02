/*
 * Answers gateway commands by resolving each command's file URI to a repository path, loading it
 * through the ResourceLoader, and replying on the same client with an upload or an ErrorResponse.
 * HTML requests are served only for paths under /content, and buildTailedPath adds the .html
 * extension and the wcmmode query before loading. The caught failures are not rethrown; they are
 * logged and sent back as error messages built from the whole cause chain.
 */
package com.dalverix.aem.connector.context.impl.connection;

import com.dalverix.aem.connector.context.impl.resources.ResourceLoader;
import com.dalverix.aem.connector.context.impl.resources.ResourceLoadingException;
import com.dalverix.aem.connector.context.impl.resources.ResourceStream;
import com.dalverix.aem.connector.core.FileUriResolver;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.cms.gateway.client.CmsGatewayClient;
import com.dalverix.cms.gateway.client.CmsGatewayClientException;
import com.dalverix.cms.gateway.client.command.BaseCommand;
import com.dalverix.cms.gateway.client.command.ErrorResponse;
import com.dalverix.cms.gateway.client.command.GetHtmlCommand;
import com.dalverix.cms.gateway.client.command.GetResourceCommand;
import com.dalverix.cms.gateway.client.upload.FileUpload;
import com.dalverix.cms.gateway.client.upload.HtmlUpload;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceLoadingHandlerImpl
        implements ResourceLoadingHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceLoadingHandlerImpl.class);

    private final ResourceLoader resourcesFacade;
    private final FileUriResolver fileUriResolver;

    public ResourceLoadingHandlerImpl(final ResourceLoader resourcesFacade,
                                      final FileUriResolver fileUriResolver) {
        // Fails at construction with a NullPointerException if either service is null, for example
        // after the factory has lost its binding.
        this.resourcesFacade = Objects.requireNonNull(resourcesFacade);
        this.fileUriResolver = Objects.requireNonNull(fileUriResolver);
    }

    @Override
    public void loadHtml(final CmsGatewayClient client, final GetHtmlCommand command) {
        LOGGER.debug("Got GetHtmlCommand command '{}'", command);
        String path;
        try {
            path = fileUriResolver.getPathByFileUri(command.getUri(), resourcesFacade.takePreviewFromSource());
            // Paths outside /content get an error reply instead of a load attempt.
            if (isPagePath(path)) {
                loadPage(client, command, path);
            } else {
                LOGGER.info("File fileUri=\"{}\" does not correspond to any page", command.getUri());
                sendError(client, command, "It's not possible to provide context for this file");
            }
        } catch (DalverixException e) {
            LOGGER.error("Could not find page for fileUri=\"{}\"", command.getUri(), e);
            sendError(client, command, e);
        }
    }

    private static boolean isPagePath(final String path) {
        // The prefix check is case-sensitive, and DAM paths such as /content/dam/a.png also pass
        // it.
        return path.startsWith("/content");
    }

    private static boolean isDamPath(final String path) {
        return StringUtils.containsIgnoreCase(path, "/content/dam");
    }

    private void loadPage(final CmsGatewayClient client, final BaseCommand command, final String path) {
        try {
            final String tailedPath = buildTailedPath(path);
            // The tailed path is loaded, not the resolved path itself.
            final ResourceStream stream = resourcesFacade.loadResource(tailedPath);
            HtmlUpload response = new HtmlUpload(command);
            response.setBaseUrl(stream.getBaseUrl());
            // The content stream is closed once it has been read fully into a string using the
            // stream's encoding.
            try (InputStream contentStream = stream.getContentStream()) {
                response.setBody(IOUtils.toString(contentStream, stream.getEncoding()));
            }
            sendResponse(client, command, response);
        } catch (IOException | ResourceLoadingException | RuntimeException e) {
            LOGGER.error("Could not load page with path=\"{}\"", path, e);
            sendError(client, command, e);
        }
    }

    /**
     * The query is always added, and .html is added only when the path does not contain
     * /content/dam in any letter case. If the wcmmode is disabled, /content/site/en becomes
     * /content/site/en.html?wcmmode=disabled, and /content/dam/img.png becomes
     * /content/dam/img.png?wcmmode=disabled.
     */
    @Override
    public String buildTailedPath(final String path) {
        String tail = "?wcmmode=" + resourcesFacade.getWcmmode();
        if (!isDamPath(path)) {
            tail = ".html" + tail;
        }
        return path + tail;
    }

    @Override
    public void loadResource(final CmsGatewayClient client, final GetResourceCommand command) {
        LOGGER.debug("Got GetResourceCommand command '{}'", command);
        try {
            String path = fileUriResolver.getPathByFileUri(command.getUri(), resourcesFacade.takePreviewFromSource());
            // Unlike loadPage, the resolved path is loaded as is, with no tail.
            ResourceStream stream = resourcesFacade.loadResource(path);
            FileUpload response = new FileUpload(command);
            // This method hands the content stream to the upload and does not close it.
            response.setContentStream(stream.getContentStream());
            response.setContentType(stream.getContentType(), null);
            sendResponse(client, command, response);
        } catch (ResourceLoadingException | DalverixException | RuntimeException e) {
            LOGGER.warn("Could not load resource uri=\"{}\"", command.getUri(), e);
            sendError(client, command, e);
        }
    }

    /**
     * Send failures are only logged, so no error reply follows them.
     */
    private void sendResponse(final CmsGatewayClient client, final BaseCommand command, final FileUpload response) {
        try {
            LOGGER.debug("Sending response for command '{}'", command);
            client.send(response);
        } catch (CmsGatewayClientException | IOException e) {
            LOGGER.error("Failed to send response for command '{}'", command, e);
        }
    }

    /**
     * Follows getCause from the outermost exception inward and collects one toString message per
     * level. A DalverixException wrapping an IOException therefore yields two messages, the
     * wrapper's first.
     */
    private static void sendError(final CmsGatewayClient client, final BaseCommand command, final Exception e) {
        List<Throwable> causes = new ArrayList<>(4);
        for (Throwable throwable = e; throwable != null; throwable = throwable.getCause()) {
            causes.add(throwable);
        }
        String[] messages = causes.stream().map(Throwable::toString).toArray(String[]::new);
        sendError(client, command, messages);
    }

    /**
     * Also called directly with a single literal message for non-page paths.
     */
    private static void sendError(final CmsGatewayClient client, final BaseCommand command, final String... messages) {
        LOGGER.debug("Sending error for command {}: {}", command, messages);
        ErrorResponse error = new ErrorResponse(command);
        for (final String message : messages) {
            error.addErrorMessage(message);
        }
        client.send(error);
    }
}
