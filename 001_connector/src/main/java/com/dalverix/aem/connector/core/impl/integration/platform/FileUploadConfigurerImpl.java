/*
 * Turns a translation upload request into the FileUploadPTO that is sent with a job batch.
 * buildUploadParameters picks one of three paths by resource type. DITA and ASSET get smaller
 * directive sets; every other type gets parser, duplicate-string, JSON auto-detect, namespace,
 * placeholder and custom directives. Each path then sets the file type, URI, a single target
 * locale, an optional callback URL, the content bytes and the move-strings flag. The injected
 * services only supply directive values and the callback URL, and the configurer keeps no
 * per-request state between calls.
 */
package com.dalverix.aem.connector.core.impl.integration.platform;

import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.DalverixFacade;
import com.dalverix.aem.connector.core.impl.config.CallbackUriProviderConfig;
import com.dalverix.aem.connector.core.impl.config.StringDuplicatesProcessor;
import com.dalverix.aem.connector.core.impl.config.TranslatableContentConfigurationsService;
import com.dalverix.aem.connector.core.impl.integration.ResourceNamespaceResolver;
import com.dalverix.aem.connector.core.impl.integration.TranslationUploadRequest;
import com.dalverix.api.files.v2.pto.FileType;
import com.dalverix.api.jobbatches.v1.pto.FileUploadPTO;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FileUploadConfigurerImpl implements FileUploadConfigurer {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileUploadConfigurerImpl.class);
    static final String TRANSLATE_PATH_DIRECTIVE = "dalverix.translate_paths";
    static final String CUSTOM_PLACEHOLDER_FORMAT_DIRECTIVE = "dalverix.placeholder_format_custom";
    private static final String DALVERIX_NAMESPACE = "dalverix.namespace";
    /**
     * Built once per class load. It is copied into a new HashMap for each request, so the merging
     * done per request never changes it. translate_paths holds the three locations joined by bare
     * commas. string_format_paths pairs each location with a format, as "html: <html path>, txt:
     * <text path>, markdown: <markdown path>".
     */
    private static final Map<String, String> PARSER_DIRECTIVES = new TreeMap<String, String>() {
        {
            put(TRANSLATE_PATH_DIRECTIVE, String.join(",",
                    CONTENT_LOCATION_HTML_PATH,
                    CONTENT_LOCATION_TEXT_PATH,
                    CONTENT_LOCATION_MARKDOWN_PATH));
            put("dalverix.string_format_paths", String.format("html: %s, txt: %s, markdown: %s",
                    CONTENT_LOCATION_HTML_PATH,
                    CONTENT_LOCATION_TEXT_PATH,
                    CONTENT_LOCATION_MARKDOWN_PATH));
        }
    };

    private final StringDuplicatesProcessor stringDuplicatesProcessor;
    private final JsonAutoDetectStringProcessor jsonAutoDetectStringProcessor;
    private final ResourceNamespaceResolver resourceNamespaceResolver;
    private final CallbackUriProviderConfig callbackUriProviderConfig;
    private final TranslatableContentConfigurationsService translatableContentConfigurationsService;

    /**
     * Rejecting null services here means a missing dependency fails when the configurer is built
     * rather than partway through an upload.
     */
    FileUploadConfigurerImpl(final StringDuplicatesProcessor stringDuplicatesProcessor,
                       final JsonAutoDetectStringProcessor jsonAutoDetectStringProcessor,
                       final ResourceNamespaceResolver resourceNamespaceResolver,
                       final CallbackUriProviderConfig callbackUriProviderConfig,
                       final TranslatableContentConfigurationsService translatableContentConfigurationsService) {
        this.stringDuplicatesProcessor = Objects.requireNonNull(stringDuplicatesProcessor);
        this.jsonAutoDetectStringProcessor = Objects.requireNonNull(jsonAutoDetectStringProcessor);
        this.resourceNamespaceResolver = Objects.requireNonNull(resourceNamespaceResolver);
        this.callbackUriProviderConfig = Objects.requireNonNull(callbackUriProviderConfig);
        this.translatableContentConfigurationsService = Objects.requireNonNull(translatableContentConfigurationsService);
    }

    @Override
    public FileUploadPTO buildUploadParameters(final TranslationUploadRequest translationUploadRequest)
            throws DalverixException
    {
        // DITA and ASSET return early with their own directive sets; I18N takes the general path
        // and only changes which variants directives are used.
        if (translationUploadRequest.getResource().getType() == DalverixFacade.Type.DITA) {
            return buildUploadDitaParameters(translationUploadRequest);
        } else if (translationUploadRequest.getResource().getType() == DalverixFacade.Type.ASSET) {
            return buildUploadAssetParameters(translationUploadRequest);
        }
        // The order of the puts matters because a later put replaces an earlier value under the
        // same key: duplicate-string directives can override parser directives, JSON auto-detect
        // directives can override both, and custom directives are applied last.
        final Map<String, String> dalverixDirectives = new HashMap<>();
        dalverixDirectives.putAll(PARSER_DIRECTIVES);
        // I18N resources take the by-property-name variants directives, and every other type takes
        // the general ones.
        dalverixDirectives.putAll(
                translationUploadRequest.getResource().getType() == DalverixFacade.Type.I18N
                ? stringDuplicatesProcessor.getVariantsByPropertyNameDirectives()
                : stringDuplicatesProcessor.getVariantsDirectives());

        dalverixDirectives.putAll(jsonAutoDetectStringProcessor.getAutoDetectStringJsonFormatDirectives());
        // compute appends to whatever value the earlier puts left under translate_paths instead of
        // replacing it. For example, "a,b,c" with a JSON value "x" becomes "a,b,c, x", while an
        // empty JSON value leaves "a,b,c" unchanged.
        dalverixDirectives.compute(TRANSLATE_PATH_DIRECTIVE, (k, existingValue) ->
                mergeWithCommaDelimiter(existingValue, jsonAutoDetectStringProcessor.getTranslatePathsDirectiveValue()));
        dalverixDirectives.put(DALVERIX_NAMESPACE, resourceNamespaceResolver.resolveNamespace(
                translationUploadRequest,
                stringDuplicatesProcessor.shouldShareStrings(),
                stringDuplicatesProcessor.shouldUseUniqueStrings()));

        dalverixDirectives.put(CUSTOM_PLACEHOLDER_FORMAT_DIRECTIVE,
            translatableContentConfigurationsService.getCustomPlaceholderFormatValue());
        // Custom directives go last, so a configured custom entry overrides any key set above,
        // including the namespace and the placeholder format.
        dalverixDirectives.putAll(translatableContentConfigurationsService.getCustomDirectives());

        // A blank or unmapped MIME type falls back to XML; see fileTypeForMimeType.
        final FileType fileType = fileTypeForMimeType(translationUploadRequest.getResource().getMimeType(),
                    translationUploadRequest.getFileUri());
        FileUploadPTO parameters = new FileUploadPTO();
        parameters.setFileType(fileType.getIdentifier());
        parameters.setFileUri(translationUploadRequest.getFileUri());
        // Each upload authorizes exactly one locale, the request's target locale.
        parameters.setLocaleIdsToAuthorize(Collections.singletonList(translationUploadRequest.getDalverixTargetLocaleCode()));
        setCallback(parameters, callbackUriProviderConfig.getCallbackUrl());
        parameters.setFile(getFile(translationUploadRequest.getResource()));
        parameters.setDirectives(dalverixDirectives);
        parameters.setMoveExistingStrings(translationUploadRequest.isMoveStrings());

        return parameters;
    }

    /**
     * The DITA path sets a fixed DITA file type and adds a forced-inline tag list, the general
     * variants directives, the namespace and the custom directives. It adds no parser, JSON or
     * placeholder directives, and the resource's MIME type is not consulted.
     */
    private FileUploadPTO buildUploadDitaParameters(final TranslationUploadRequest translationUploadRequest)
            throws DalverixException
    {
        final Map<String, String> dalverixDirectives = new HashMap<>();
        // These are the tags that the platform is told to keep inline within the surrounding text
        // instead of splitting them into separate strings.
        dalverixDirectives.put("dalverix.force_inline_for_tags", "a,abbr,b,cite,code,dfn,em,i,kbd,q,small,span,strong,sub,sup,time,var,xref");
        dalverixDirectives.putAll(stringDuplicatesProcessor.getVariantsDirectives());
        dalverixDirectives.put(DALVERIX_NAMESPACE, resourceNamespaceResolver.resolveNamespace(
                translationUploadRequest,
                stringDuplicatesProcessor.shouldShareStrings(),
                stringDuplicatesProcessor.shouldUseUniqueStrings()));
        dalverixDirectives.putAll(translatableContentConfigurationsService.getCustomDirectives());

        FileUploadPTO parameters = new FileUploadPTO();
        parameters.setFileType(FileType.DITA.getIdentifier());
        parameters.setFileUri(translationUploadRequest.getFileUri());
        parameters.setLocaleIdsToAuthorize(Collections.singletonList(translationUploadRequest.getDalverixTargetLocaleCode()));
        setCallback(parameters, callbackUriProviderConfig.getCallbackUrl());
        parameters.setFile(getFile(translationUploadRequest.getResource()));
        parameters.setDirectives(dalverixDirectives);
        parameters.setMoveExistingStrings(translationUploadRequest.isMoveStrings());

        return parameters;
    }

    private FileUploadPTO buildUploadAssetParameters(final TranslationUploadRequest translationUploadRequest)
            throws DalverixException
    {
        // The ASSET path starts from a copy of the general variants directives, so the map the
        // processor returned is not modified by the puts below.
        final Map<String, String> dalverixDirectives = new HashMap<>(stringDuplicatesProcessor.getVariantsDirectives());
        dalverixDirectives.put(DALVERIX_NAMESPACE, resourceNamespaceResolver.resolveNamespace(
                translationUploadRequest,
                stringDuplicatesProcessor.shouldShareStrings(),
                stringDuplicatesProcessor.shouldUseUniqueStrings()));

        dalverixDirectives.putAll(translatableContentConfigurationsService.getCustomDirectives());

        // Unlike the DITA path, the ASSET file type is derived from the resource's MIME type.
        final FileType fileType = fileTypeForMimeType(translationUploadRequest.getResource().getMimeType(),
                translationUploadRequest.getFileUri());
        FileUploadPTO parameters = new FileUploadPTO();
        parameters.setFileType(fileType.getIdentifier());
        parameters.setFileUri(translationUploadRequest.getFileUri());
        parameters.setLocaleIdsToAuthorize(Collections.singletonList(translationUploadRequest.getDalverixTargetLocaleCode()));
        setCallback(parameters, callbackUriProviderConfig.getCallbackUrl());
        parameters.setFile(getFile(translationUploadRequest.getResource()));
        parameters.setDirectives(dalverixDirectives);
        parameters.setMoveExistingStrings(translationUploadRequest.isMoveStrings());

        return parameters;
    }

    /**
     * A blank URL leaves the callback unset. A URL that fails parsing is logged and also left
     * unset, and the upload still goes ahead without a callback. Converting to a URI as well
     * catches input that URL accepts but URI syntax rejects, such as an unencoded space.
     */
    private void setCallback(FileUploadPTO parameters, String callbackUrl) {
        if (StringUtils.isBlank(callbackUrl)) {
            return;
        }
        try {
            new URL(callbackUrl).toURI();
        } catch (MalformedURLException e) {
            LOGGER.error("Callback URL \"{}\" is malformed", callbackUrl, e);
            return;
        } catch (URISyntaxException e) {
            LOGGER.error("Callback URL \"{}\" has wrong syntax", callbackUrl, e);
            return;
        }
        parameters.setCallbackUrl(callbackUrl);
    }

    /**
     * IOException while reading the content becomes DalverixException, so the caller sees one
     * failure type.
     */
    private byte[] getFile(DalverixFacade.Resource resource) throws DalverixException {
        // try-with-resources closes the content stream even when reading fails. The whole resource
        // is read into memory as one byte array.
        try (InputStream contentStream = resource.getContentStream()) {
            return IOUtils.toByteArray(contentStream);
        } catch (IOException e) {
            throw new DalverixException("Can not serialize translation resource", e);
        }
    }

    /**
     * If both arguments have values, we concatenate them using comma
     * that delimits two different variants. If one of the arguments is empty and another one is not,
     * the not empty one is returned. If both are empty, an empty string is returned.
     *
     * @return the not-empty value or a non-empty concatenation of the two or an empty string
     */
    private String mergeWithCommaDelimiter(String existingValue, String newValue) {
        // The joined result uses a comma and a space, so merging "a,b" with "c" gives "a,b, c". A
        // null argument counts as empty.
        if (StringUtils.isEmpty(existingValue) && !StringUtils.isEmpty(newValue)) {
            return newValue;
        } else if (!StringUtils.isEmpty(existingValue) && StringUtils.isEmpty(newValue)) {
            return existingValue;
        } else if (!StringUtils.isEmpty(existingValue) && !StringUtils.isEmpty(newValue)) {
            return existingValue + ", " + newValue;
        } else {
            return "";
        }
    }

    /**
     * For example, a blank MIME type skips the lookup entirely, and a MIME type that is missing
     * from FILE_TYPE_BY_MIME gets the same result: a warning naming the file URI, and
     * FileType.XML.
     */
    private static FileType fileTypeForMimeType(final String mimeType, final String fileUri) {
        final FileType fileType = StringUtils.isNotBlank(mimeType) ?
                DalverixSupport.FILE_TYPE_BY_MIME.get(mimeType)
                : null;
        if (fileType == null) {
            LOGGER.warn("There is no file type for the resource fileUri=\"{}\"", fileUri);
            return FileType.XML;
        } else {
            return fileType;
        }
    }
}
