/**
 * Stand-in for Sling's SlingRequestProcessor (in-process rendering): a page is rendered as plain HTML holding its
 * title, the text properties of its components and their images (fileReference); a DAM asset answers with its
 * original rendition; other resources get 404.
 */
package com.dalverix.aem.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.engine.SlingRequestProcessor;

public class HostSlingRequestProcessor implements SlingRequestProcessor {

    private static final String[] TEXT_PROPERTIES = {"jcr:title", "jcr:description", "title", "text", "description"};

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, ResourceResolver resolver) throws IOException {
        String path = request.getPathInfo() != null ? request.getPathInfo() : request.getRequestURI();
        Resource resource = resolver.resolve(path);
        if (ResourceUtil.isNonExistingResource(resource)) {
            // Selectors and extension are stripped only to find the resource and never choose a
            // script, unlike Sling, where they select the servlet or script that renders it.
            resource = resolver.getResource(path.replaceFirst("\\.[^/]*$", ""));
        }
        if (resource == null || ResourceUtil.isNonExistingResource(resource)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No resource at " + path);
            return;
        }
        Resource original = resource.getChild("jcr:content/renditions/original/jcr:content");
        if (original != null) {
            response.setContentType(original.getValueMap().get("jcr:mimeType", "application/octet-stream"));
            try (InputStream in = original.getValueMap().get("jcr:data", InputStream.class)) {
                if (in != null) {
                    in.transferTo(response.getOutputStream());
                }
            }
            return;
        }
        Resource content = resource.getChild("jcr:content");
        if (content == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Not a page: " + path);
            return;
        }
        ValueMap props = content.getValueMap();
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        out.printf("<!DOCTYPE html>%n<html lang=\"%s\"><head><title>%s</title></head><body>%n",
            esc(props.get("jcr:language", "")), esc(props.get("jcr:title", resource.getName())));
        // Every descendant of jcr:content is walked regardless of its sling:resourceType, so no
        // component script runs and the markup differs from what a page's components would
        // produce.
        render(content, out);
        out.println("</body></html>");
        out.flush();
    }

    private static void render(Resource resource, PrintWriter out) {
        ValueMap props = resource.getValueMap();
        for (String name : TEXT_PROPERTIES) {
            String value = props.get(name, String.class);
            if (value != null && !value.isEmpty()) {
                out.printf("<div data-path=\"%s\" data-property=\"%s\">%s</div>%n", esc(resource.getPath()), name,
                    "text".equals(name) ? value : esc(value));
            }
        }
        if (props.get("fileReference", String.class) != null) {
            out.printf("<img data-path=\"%s\" src=\"%s\">%n", esc(resource.getPath()), esc(props.get("fileReference", String.class)));
        }
        resource.getChildren().forEach(child -> render(child, out));
    }

    private static String esc(String s) {
        return StringEscapeUtils.escapeHtml4(s);
    }
}
