/*
 * Looks up one metadata record by the fileUri query parameter. It then loads every record with the
 * same source content path, source language and target language, sorts them newest upload first,
 * and writes them as a JSON array. A missing parameter gives 400, while an unknown fileUri gives
 * an empty array.
 */
package com.dalverix.aem.connector.automation.ui.debug;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.dalverix.aem.connector.automation.impl.republish.MetadataRecord;
import com.dalverix.aem.connector.automation.impl.republish.MetadataStore;
import com.dalverix.aem.connector.automation.ui.DalverixBaseServlet;

import java.io.IOException;
import java.time.Instant;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import static javax.servlet.http.HttpServletResponse.SC_BAD_REQUEST;

/**
 * Debug endpoint. Returns {@link MetadataRecord} JSON for the record found by the given
 * {@code fileUri} together with all its sibling records (same source content path and
 * language pair), most recently uploaded first.
 * <p>
 * GET /services/dalverix/debug/metadata-records?fileUri=...
 */
@Component(
    service = Servlet.class,
    property = {"sling.servlet.paths=" + "/services/dalverix/debug/metadata-records"}
)
public class MetadataRecordsServlet extends DalverixBaseServlet {

    // Instant values are serialized through their toString, which gives ISO-8601 text in UTC
    // ending in Z, instead of Gson reflecting over Instant's internal fields.
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(Instant.class, (JsonSerializer<Instant>) (src, type, ctx) -> new JsonPrimitive(src.toString()))
        .create();

    // The transient modifier keeps the injected store out of the servlet's Java serialization
    // state; servlets are Serializable through HttpServlet.
    @Reference
    private transient MetadataStore metadataStore;

    @Override
    protected void doGetInternal(
        @Nonnull SlingHttpServletRequest request,
        @Nonnull SlingHttpServletResponse response,
        @Nonnull ResourceResolver resourceResolver
    ) throws ServletException, IOException {
        String sourcePath;
        try {
            // An IllegalArgumentException from the parameter check is turned into a 400 that
            // carries that exception's message.
            sourcePath = getMandatoryParameter(request, "fileUri", "Mandatory fileUri parameter is missing");
        } catch (IllegalArgumentException e) {
            servletUtils.addErrorDetails(response, SC_BAD_REQUEST, e.getMessage());
            return;
        }

        // Find the record for the given file URI, then return every record sharing
        // its source content path and source/target language pair.
        Optional<MetadataRecord> seed = metadataStore.findByFileUri(resourceResolver, sourcePath);
        if (!seed.isPresent()) {
            // An unknown file URI is not treated as an error: the caller gets [] with the
            // response's default status.
            writeRecords(response, Collections.emptyList());
            return;
        }
        MetadataRecord record = seed.get();
        List<MetadataRecord> siblings = metadataStore.findSiblings(
            resourceResolver,
            record.getSourceContentPath(),
            record.getSourceLanguage(),
            record.getTargetLanguage()
        );
        // Newest uploads come first, and records without an upload time go to the end: times
        // 10:00, null and 12:00 come out as 12:00, 10:00, null. The sort changes the list returned
        // by findSiblings in place.
        siblings.sort(Comparator.comparing(MetadataRecord::getFileUploadedAt,
            Comparator.nullsLast(Comparator.reverseOrder())));
        writeRecords(response, siblings);
    }

    private static void writeRecords(@Nonnull SlingHttpServletResponse response, @Nonnull List<MetadataRecord> records) throws IOException {
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        GSON.toJson(records, response.getWriter());
    }
}
