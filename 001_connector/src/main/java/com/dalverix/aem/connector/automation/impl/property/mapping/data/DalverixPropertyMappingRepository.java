/*
 * Stores all property-mapping data as a single pretty-printed JSON file in the JCR. Every read or
 * write runs through sessionAction, which opens a service session, passes it to the given function
 * and logs it out afterwards. Reads prefer the file under /etc and fall back to the one under
 * /conf. Writes go to /etc only when a file already exists there and otherwise go to /conf, so an
 * existing /etc file keeps being the one that is read back. The SlingRepository is supplied
 * through OSGi reference binding.
 */
package com.dalverix.aem.connector.automation.impl.property.mapping.data;

import com.day.cq.commons.jcr.JcrUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dalverix.aem.connector.automation.impl.property.mapping.PropertyMappingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.IOUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.jcr.api.SlingRepository;
import org.jetbrains.annotations.NotNull;

@Slf4j
@Service
@Component
public class DalverixPropertyMappingRepository implements PropertyMappingRepository {

    public static final String CONFIGURATION_FOLDER = "/etc/dalverix/configuration";
    public static final String CONFIGURATION_FOLDER_CONF = "/conf/global/settings/dalverix/configuration";
    public static final String PROPERTY_MAPPINGS_FILE_NAME = "property_mappings.json";
    public static final String PROPERTY_MAPPINGS_FILE = CONFIGURATION_FOLDER + "/" + PROPERTY_MAPPINGS_FILE_NAME;
    public static final String PROPERTY_MAPPINGS_FILE_CONF = CONFIGURATION_FOLDER_CONF + "/" + PROPERTY_MAPPINGS_FILE_NAME;

    public static final String SLING_FOLDER = "sling:Folder";

    /**
     * Shared Gson instance used both to parse the file on read and to write it indented on save.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    @Reference
    private SlingRepository repository;

    /**
     * Read property mapping data from configuration file
     *
     * @return {@link PropertyMappingData} data about property mappings
     */
    @Override
    public Optional<PropertyMappingData> readMappings() throws PropertyMappingException {
        // Returns an empty Optional when neither location holds the file, and throws for any other
        // repository, I/O or JSON failure.
        return sessionAction(session -> getPropertyMappingData(session));
    }

    @NotNull
    private Optional<PropertyMappingData> getPropertyMappingData(Session session) throws PropertyMappingException {
        try {

            Node node;
            // Checking /etc first means a file there wins even when a /conf copy also exists.
            if (session.nodeExists(PROPERTY_MAPPINGS_FILE)) {
                node = session.getNode(PROPERTY_MAPPINGS_FILE);
            } else {
                // If the /conf file is missing too, getNode throws PathNotFoundException, and the
                // method returns an empty Optional.
                node = session.getNode(PROPERTY_MAPPINGS_FILE_CONF);
            }

            // readFile opens the binary content of the file node. Try-with-resources closes the
            // stream before the session is logged out.
            try (final InputStream contentStream = JcrUtils.readFile(node)) {
                final String content = IOUtils.toString(contentStream, StandardCharsets.UTF_8.name());
                return Optional.of(GSON.fromJson(content, PropertyMappingData.class));
            }

        } catch (PathNotFoundException e) {
            // This catch comes before the RepositoryException one because PathNotFoundException is
            // its subclass, so a missing file gives an empty result rather than an error.
            log.warn("Property mapping file is missed");
            return Optional.empty();
        } catch (RepositoryException e) {
            // Any other repository failure, such as a denied read, is raised instead of being
            // treated as a missing file.
            throw new PropertyMappingException("Couldn't readMappings property mapping file", e);
        } catch (JsonSyntaxException e) {
            throw new PropertyMappingException("Property mapping file has wrong format", e);
        } catch (IOException e) {
            throw new PropertyMappingException("Couldn't readMappings property mapping file stream", e);
        }
    }

    /**
     * Writes property mapping data to configuration file
     *
     * @param mappingData data about property mappings
     */
    @Override
    public void updateMappings(PropertyMappingData mappingData) throws PropertyMappingException {
        // The whole data set replaces the stored file, with no merge against what is already
        // there.
        sessionAction(session -> {
            try {
                final String content = GSON.toJson(mappingData);

                // Example: when /etc/.../property_mappings.json exists, it is overwritten in
                // place. Otherwise the data goes under /conf, even if no file has been stored
                // there before.
                String configurationFolder = CONFIGURATION_FOLDER_CONF;
                if (session.nodeExists(PROPERTY_MAPPINGS_FILE)) {
                    configurationFolder = CONFIGURATION_FOLDER;
                }

                // Creates any missing folders on the path as sling:Folder nodes before the file is
                // written.
                Node configurationNode = JcrUtil.createPath(configurationFolder, SLING_FOLDER, SLING_FOLDER, session, true);

                // Creates the file node or replaces its content, encoded as UTF-8 to match how the
                // read side decodes it.
                JcrUtils.putFile(configurationNode, PROPERTY_MAPPINGS_FILE_NAME, "application/json", new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));

                // Nothing is persisted until this save. Changes left unsaved would be discarded
                // when sessionAction logs the session out.
                session.save();

                // Returned only because PropertyMappingFunction must produce a value;
                // updateMappings ignores it.
                return content;
            } catch (RepositoryException e) {
                throw new PropertyMappingException("Couldn't updateMappings property mapping file", e);
            }
        });
    }

    /**
     * Logs in through loginService with null subservice and workspace, which is the bundle's
     * service user on the default workspace. The finally block logs the session out even when func
     * throws. The catch wraps login failures, since func itself can only throw
     * PropertyMappingException.
     */
    private <T> T sessionAction(PropertyMappingFunction<Session, T> func) throws PropertyMappingException {
        try {
            Session session = repository.loginService(null, null);
            try {
                return func.apply(session);
            } finally {
                session.logout();
            }
        } catch (RepositoryException e) {
            throw new PropertyMappingException("Couldn't get an access to JCR repository", e);
        }
    }

    /**
     * Called by the OSGi runtime when the SlingRepository reference becomes available.
     */
    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository(SlingRepository repository) {
        // Clears the field only when the service being unbound is the one currently held, so a
        // late unbind of an older service does not wipe a newer binding.
        if (this.repository == repository) {
            this.repository = null;
        }
    }

    /**
     * Needed because java.util.function.Function cannot throw a checked PropertyMappingException
     * out of the session lambdas.
     */
    @FunctionalInterface
    public interface PropertyMappingFunction<T, R> {

        R apply(T session) throws PropertyMappingException;
    }
}
