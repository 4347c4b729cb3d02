/*
 * Resolves parser rules for content properties from the mappings that PropertyMappingRepository
 * returns, reading them on every call. getRuleByProperty asks getContextRulesRespectInheritance
 * for one merged context and picks a rule from it with findRule. It opens the resource tree only
 * to learn the node's resource type, and when no usable rule is found it falls back to detecting
 * the parser from the value. updateContext reads the whole mappings data, replaces the context of
 * the same name and writes everything back. Both references are set through the bind methods and
 * must be bound before any call.
 */
package com.dalverix.aem.connector.automation.impl.property.mapping.service;

import com.dalverix.aem.connector.automation.impl.property.mapping.PropertyMappingException;
import com.dalverix.aem.connector.automation.impl.property.mapping.PropertyMappingService;
import com.dalverix.aem.connector.automation.impl.property.mapping.data.PropertyMappingComponent;
import com.dalverix.aem.connector.automation.impl.property.mapping.data.PropertyMappingContext;
import com.dalverix.aem.connector.automation.impl.property.mapping.data.PropertyMappingData;
import com.dalverix.aem.connector.automation.impl.property.mapping.data.PropertyMappingRepository;
import com.dalverix.aem.connector.automation.impl.property.mapping.data.PropertyMappingRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ResourceUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Property mapping contexts kept by the {@link PropertyMappingRepository} (one mappings file). A context
 * is named by a content path; its rules apply to nodes at that path, and rules marked inherit also to
 * nodes below it. Within a context a rule of the node's component (sling:resourceType) wins over one of
 * the General component; a nearer context wins over a farther one.
 */
@Component
@Service
public class DalverixPropertyMappingService implements PropertyMappingService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DalverixPropertyMappingService.class);

    /**
     * Matches '<' followed by a letter and then anything up to '>'. "a <b>bold</b>" matches at
     * "<b>". "x < y" does not match, because a space follows '<'. A lone "</b>" does not match
     * either, since '/' is not a letter.
     */
    private static final Pattern MARKUP = Pattern.compile("<[a-zA-Z][^>]*>");

    /**
     * Every public method reads the mappings through this reference.
     */
    @Reference
    private PropertyMappingRepository propertyMappingRepository;

    /**
     * Used only by getResourceType.
     */
    @Reference
    private ResourceResolverFactory resourceResolverFactory;

    @Override
    public Optional<PropertyMappingContext> getContext(String name) throws PropertyMappingException {
        // Empty when the repository has no mappings or no context has exactly this name. Unlike
        // getContextRulesRespectInheritance, ancestor rules are not merged here.
        return propertyMappingRepository.readMappings().flatMap(data -> findContext(data, name));
    }

    @Override
    public void updateContext(PropertyMappingContext mapping) throws PropertyMappingException {
        // When the repository returns nothing, the update starts from empty data, so the data
        // written holds only this context.
        PropertyMappingData data = propertyMappingRepository.readMappings().orElseGet(PropertyMappingData::new);
        if (data.getContexts() == null) {
            data.setContexts(new ArrayList<>());
        }
        // Dropping every context with an equal name keeps names unique in the written data. The
        // new context goes to the end of the list rather than to the old position. The comparison
        // is null-safe, so a null name replaces a null-named context.
        data.getContexts().removeIf(context -> StringUtils.equals(context.getName(), mapping.getName()));
        data.getContexts().add(mapping);
        propertyMappingRepository.updateMappings(data);
    }

    /**
     * Rule for a property of the node at nodePath. Without a rule, or with an "auto" rule, the parser
     * follows the value: html when it holds markup, text otherwise.
     */
    @Override
    public PropertyMappingRule getRuleByProperty(String nodePath, String propertyName, String propertyValue)
            throws PropertyMappingException {
        PropertyMappingRule rule = null;
        Optional<PropertyMappingContext> context = getContextRulesRespectInheritance(nodePath);
        if (context.isPresent()) {
            // Looked up only when some context applies, so a node without mappings causes no
            // repository access.
            String resourceType = getResourceType(nodePath);
            rule = findRule(context.get(), propertyName, component -> StringUtils.equals(component.getType(), resourceType));
            if (rule == null) {
                // General is only the fallback: a component-type rule inherited from an ancestor
                // beats a General rule at the node's own path.
                rule = findRule(context.get(), propertyName, PropertyMappingComponent::isGeneral);
            }
        }
        if (rule == null || StringUtils.isBlank(rule.getDalverixParser())
                || PropertyMappingRule.AUTO_PARSER.equalsIgnoreCase(rule.getDalverixParser())) {
            // "<p>Hi</p>" gives HTML_PARSER, while "Hi" or a null value gives TEXT_PARSER.
            String parser = propertyValue != null && MARKUP.matcher(propertyValue).find()
                    ? PropertyMappingRule.HTML_PARSER : PropertyMappingRule.TEXT_PARSER;
            // The new rule keeps the inherit flag of the blank or auto rule it replaces. When
            // there was no rule at all, the flag is false.
            rule = new PropertyMappingRule(propertyName, parser, rule != null && rule.isInherit());
        }
        LOGGER.debug("Parser {} for property {} of {}", rule.getDalverixParser(), propertyName, nodePath);
        return rule;
    }

    /**
     * The named context merged with the inherited rules of the contexts named by its ancestor paths;
     * empty when none of them exists.
     */
    @Override
    public Optional<PropertyMappingContext> getContextRulesRespectInheritance(String name) throws PropertyMappingException {
        Optional<PropertyMappingData> data = propertyMappingRepository.readMappings();
        if (!data.isPresent()) {
            return Optional.empty();
        }
        Map<String, Map<String, PropertyMappingRule>> rulesByComponent = new LinkedHashMap<>();
        boolean found = false;
        // Walks up from the named path: "/content/site/en" visits "/content/site/en",
        // "/content/site", "/content" and "/". After "/", ResourceUtil.getParent gives null and
        // the loop ends. A name without a leading "/" is checked only by itself.
        for (String path = name; path != null; path = path.startsWith("/") ? ResourceUtil.getParent(path) : null) {
            Optional<PropertyMappingContext> context = findContext(data.get(), path);
            if (!context.isPresent() || context.get().getComponents() == null) {
                continue;
            }
            found = true;
            for (PropertyMappingComponent component : context.get().getComponents()) {
                // The component entry is created even if none of its rules applies at this level,
                // so the result can hold components with empty rule lists.
                Map<String, PropertyMappingRule> rules = rulesByComponent.computeIfAbsent(component.getType(), t -> new LinkedHashMap<>());
                for (PropertyMappingRule rule : component.getMappings() == null
                        ? Collections.<PropertyMappingRule>emptyList() : component.getMappings()) {
                    // At the named path every rule counts, and at ancestors only inherit rules do.
                    // Nearer levels are visited first, so putIfAbsent keeps the nearest rule. If
                    // "/content" and "/content/site" both map "title" for one component, the
                    // "/content/site" rule wins.
                    if (path.equals(name) || rule.isInherit()) {
                        rules.putIfAbsent(rule.getPropertyName(), rule);
                    }
                }
            }
        }
        // Any context found with a component list sets found, even if it contributed no rules.
        if (!found) {
            return Optional.empty();
        }
        List<PropertyMappingComponent> components = new ArrayList<>();
        // Components keep their first-seen order, nearest level first, and findRule takes the
        // first match.
        rulesByComponent.forEach((type, rules) -> components.add(new PropertyMappingComponent(type, new ArrayList<>(rules.values()))));
        return Optional.of(new PropertyMappingContext(name, components));
    }

    private static Optional<PropertyMappingContext> findContext(PropertyMappingData data, String name) {
        return data.getContexts() == null ? Optional.empty()
                : data.getContexts().stream().filter(context -> StringUtils.equals(context.getName(), name)).findFirst();
    }

    private static PropertyMappingRule findRule(PropertyMappingContext context, String propertyName,
                                                java.util.function.Predicate<PropertyMappingComponent> componentFilter) {
        // Tries components in list order and their rules in order. It returns the first rule with
        // the property name, or null when there is none.
        return context.getComponents().stream().filter(componentFilter)
                .flatMap(component -> component.getMappings().stream())
                .filter(rule -> StringUtils.equals(rule.getPropertyName(), propertyName))
                .findFirst().orElse(null);
    }

    private String getResourceType(String nodePath) throws PropertyMappingException {
        // Each call opens its own service resolver with empty authentication info and closes it on
        // return.
        try (ResourceResolver resolver = resourceResolverFactory.getServiceResourceResolver(Collections.<String, Object>emptyMap())) {
            Resource resource = resolver.getResource(nodePath);
            return resource != null ? resource.getResourceType() : null;
        } catch (LoginException e) {
            // A failed service login fails the whole lookup instead of falling back to value
            // detection.
            throw new PropertyMappingException("Couldn't get an access to JCR repository", e);
        }
    }

    protected void bindPropertyMappingRepository(final PropertyMappingRepository propertyMappingRepository) {
        this.propertyMappingRepository = propertyMappingRepository;
    }

    protected void unbindPropertyMappingRepository(final PropertyMappingRepository repository) {
        // Clears the field only when the departing instance is the one held, so a late unbind does
        // not drop a newer binding.
        if (propertyMappingRepository == repository) {
            propertyMappingRepository = null;
        }
    }

    protected void bindResourceResolverFactory(final ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    protected void unbindResourceResolverFactory(final ResourceResolverFactory factory) {
        // Uses the same identity check as unbindPropertyMappingRepository.
        if (resourceResolverFactory == factory) {
            resourceResolverFactory = null;
        }
    }
}
