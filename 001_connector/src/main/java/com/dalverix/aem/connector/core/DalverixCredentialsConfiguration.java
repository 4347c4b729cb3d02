/*
 * OSGi component that stores one environment-wide set of Dalverix credentials from its
 * configuration. activate reads the three properties into fields, the getters return them, and
 * isSpecified reports whether all three hold real text. The class offers the same three getters as
 * DalverixCredentials but does not implement that interface.
 */
package com.dalverix.aem.connector.core;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;

@Service(DalverixCredentialsConfiguration.class)
@Component(label = "Dalverix - Credentials (Touch)",
        description = "Allows to set up Dalverix credentials for the whole environment.",
        metatype = true)
public class DalverixCredentialsConfiguration {

    @Property(label = "Project ID", description = "Specify Dalverix project Id.")
    private static final String PROJECT_ID_PROP = "dalverix.credentials.project.id";

    @Property(label = "User Identifier", description = "Specify Dalverix user identifier.")
    private static final String USER_IDENTIFIER_PROP = "dalverix.credentials.user.identifier";

    /**
     * passwordValue makes the configuration console show the secret as a password field.
     */
    @Property(label = "Token Secret", passwordValue = "", description = "Specify Dalverix token secret.")
    private static final String TOKEN_SECRET_PROP = "dalverix.credentials.token.secret";

    private String projectId;
    private String userIdentifier;
    private String tokenSecret;

    @Activate
    protected void activate(Map<String, Object> properties) throws Exception {
        projectId = PropertiesUtil.toString(properties.get(PROJECT_ID_PROP), "");
        userIdentifier = PropertiesUtil.toString(properties.get(USER_IDENTIFIER_PROP), "");
        tokenSecret = PropertiesUtil.toString(properties.get(TOKEN_SECRET_PROP), "");
    }

    public String getProjectId() {
        return projectId;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    /**
     * Whitespace counts as blank, so projectId "p1" with userIdentifier " " gives false whatever
     * the token is. Before activate runs, the fields are null, and isNotBlank treats null as blank
     * too.
     */
    public boolean isSpecified() {
        return StringUtils.isNotBlank(projectId) && StringUtils.isNotBlank(userIdentifier) && StringUtils.isNotBlank(tokenSecret);
    }
}
