/*
 * Serves GET requests at a fixed Sling path by loading the resource named in the path parameter
 * and streaming its bytes with the loader's content type and encoding. A ResourceLoadingException
 * becomes an HTTP 500 whose body is the exception message, while IOException and runtime
 * exceptions propagate to the servlet container.
 */
package com.dalverix.aem.connector.context.impl.connection;

import com.dalverix.aem.connector.context.impl.resources.ResourceLoader;
import com.dalverix.aem.connector.context.impl.resources.ResourceLoadingException;
import com.dalverix.aem.connector.context.impl.resources.ResourceStream;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;

@SlingServlet(paths = "/services/dalverix/context/connection/resource/load")
public class ResourceLoadingServlet extends SlingSafeMethodsServlet {

	@Reference
	private ResourceLoader resourceLoader;

	@Override
	protected void doGet(@Nonnull final SlingHttpServletRequest request, @Nonnull final SlingHttpServletResponse response) throws ServletException, IOException {

		// The parameter goes to the loader unchanged, with no .html or wcmmode tail added.
		String resourcePath = request.getParameter("path");

		try {
			ResourceStream stream = resourceLoader.loadResource(resourcePath);
			response.setContentType(stream.getContentType());
			response.setCharacterEncoding(stream.getEncoding());
			// The resource stream is closed after it has been copied to the response.
			try (InputStream contentStream = stream.getContentStream()) {
				IOUtils.copy(contentStream, response.getOutputStream());
			}
		} catch (ResourceLoadingException e) {
			// The exception message is written as the plain response body.
			response.getWriter().println(e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	@SuppressWarnings("unused")
	protected void bindResourceLoader(final ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	@SuppressWarnings("unused")
	protected void unbindResourceLoader(final ResourceLoader loader) {
		// The field is cleared only when the departing loader is the one currently bound.
		if (resourceLoader == loader)
			resourceLoader = null;
	}
}
