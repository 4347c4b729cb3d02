/*
 * Returns the Jobs custom fields of a Dalverix project for the Request Translation dialog,
 * filtered by a configured list of titles and by field type. On activation it reads the allowed
 * titles from configuration. For each request it finds the Cloud Config applied on the resource,
 * narrows it by project UID or locale through the resolver, and opens a job API client for that
 * config. It then lists the project's custom fields and keeps the matches in the configured order.
 * Service references are set through the bind and unbind pairs.
 */
package com.dalverix.aem.connector.automation.impl;

import com.dalverix.aem.connector.automation.CloudConfigLocator;
import com.dalverix.aem.connector.automation.CloudConfigResolver;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.integration.platform.CustomField;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClientFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.PropertyUnbounded;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.commons.osgi.PropertiesUtil;

@Service(ProjectCustomFieldsProvider.class)
@Component(
        label = "Dalverix - Jobs Custom Fields settings (Touch)",
        description = "Displays Dalverix Jobs Custom Fields right in Request Translation dialog. " +
                "You should configure at least one existing custom filed (only \"Short Text\" types are supported)\n",
        metatype = true,
        immediate = true
)
public class ProjectCustomFieldsProvider {
    @Property(
            label = "Show custom fields",
            description = "Put Title of custom fields to show them in Dalverix Request Translation dialog",
            unbounded = PropertyUnbounded.ARRAY
    )
    public static final String ALLOWED_CUSTOM_FIELDS = "allowedCustomFields";
    /**
     * Compared case-insensitively, so a type of "short_text" still passes; it is static, filled in
     * activate and shared by every instance.
     */
    private static final Set<String> ALLOWED_CUSTOM_FIELD_TYPES = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    @Reference
    private JobApiClientFactory clientFactory;
    @Reference
    private CloudConfigLocator cloudConfigLocator;
    @Reference
    private CloudConfigResolver cloudConfigResolver;
    private List<String> allowedCustomFields;

    @Activate
    protected void activate(Map<String, Object> properties) {
        // A missing property yields an empty array, so no fields are returned until titles are
        // configured.
        String[] fields = PropertiesUtil.toStringArray(properties.get(ALLOWED_CUSTOM_FIELDS), new String[0]);
        // Its order decides the order of the returned fields.
        allowedCustomFields = Arrays.asList(fields.clone());
        // Repeated activations leave the set at two entries, because it ignores duplicate adds.
        ALLOWED_CUSTOM_FIELD_TYPES.add("SHORT_TEXT");
        ALLOWED_CUSTOM_FIELD_TYPES.add("LONG_TEXT");
    }

    public List<CustomField> getAssignedCustomFields(Resource resource, String projectUid) throws DalverixException {
        // Resolved outside the try, so a missing Cloud Config surfaces as
        // IllegalArgumentException, not DalverixException.
        DalverixCloudConfig cloudConfig = getDalverixConfig(resource, projectUid);
        // try-with-resources closes the client whether listing succeeds or fails.
        try (JobApiClient client = clientFactory.createClient(cloudConfig)) {
            List<CustomField> customFields = client.listProjectCustomFields(cloudConfig.getProjectId());
            // For each configured title, the first field whose name equals it, ignoring case, is
            // kept; it is then dropped unless its type is short or long text. Example: titles
            // [Cost, Owner] with fields Owner(SHORT_TEXT) and cost(NUMBER) give just Owner. A
            // title matching no field is skipped, and a title listed twice yields the same field
            // twice.
            return allowedCustomFields.stream()
                    .map(allowedCustomField -> customFields.stream()
                            .filter(customField -> StringUtils.equalsAnyIgnoreCase(customField.getFieldName(), allowedCustomField))
                            .findFirst())
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .filter(customField -> ALLOWED_CUSTOM_FIELD_TYPES.contains(customField.getFieldType()))
                    .collect(Collectors.toList());
        } catch (Exception ex) {
            // Catches failures from creating, using or closing the client and wraps them with the
            // project UID in the message, where a null UID prints as "null".
            throw new DalverixException("Couldn't list project custom fields for project=\"" + projectUid + "\".", ex);
        }
    }

    private DalverixCloudConfig getDalverixConfig(Resource resource, String projectUid) {
        // The resource must have a Cloud Config applied; without one the request fails fast with
        // IllegalArgumentException instead of returning null.
        DalverixCloudConfig cloudConfig = cloudConfigLocator.getCloudConfigAppliedOnResource(resource, DalverixCloudConfig.class);
        if (cloudConfig == null) {
            throw new IllegalArgumentException("The resource=\"" + resource.getPath() + "\" does not have any Dalverix Cloud Config associated with it");
        }
        // Narrows the base config by project UID, or by the resource's language when the UID is
        // blank.
        return cloudConfigResolver.getConfigByResource(cloudConfig, resource, projectUid);
    }

    protected void bindClientFactory(JobApiClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    /**
     * Nulls the field only when the departing factory is the one held, leaving a newer binding
     * intact; the other unbind methods follow the same rule.
     */
    protected void unbindClientFactory(JobApiClientFactory clientFactory) {
        if (this.clientFactory == clientFactory) {
            this.clientFactory = null;
        }
    }

    protected void bindCloudConfigLocator(CloudConfigLocator cloudConfigLocator) {
        this.cloudConfigLocator = cloudConfigLocator;
    }

    protected void unbindCloudConfigLocator(CloudConfigLocator cloudConfigLocator) {
        if (this.cloudConfigLocator == cloudConfigLocator) {
            this.cloudConfigLocator = null;
        }
    }

    protected void bindCloudConfigResolver(CloudConfigResolver cloudConfigResolver) {
        this.cloudConfigResolver = cloudConfigResolver;
    }

    protected void unbindCloudConfigResolver(CloudConfigResolver cloudConfigResolver) {
        if (this.cloudConfigResolver == cloudConfigResolver) {
            this.cloudConfigResolver = null;
        }
    }
}
