/*
 * Turns a translation object's XML into content whose property elements name the parser to use,
 * and turns translated XML back. getTranslationResource parses the content and takes the first
 * translationObjectFile element as root. For each property element beneath it, it asks the
 * injected mapping service for a rule and renames the element to "property-" plus that rule's
 * parser name. It then serializes the DOM and wraps it as an I18N or XML resource, chosen by the
 * root's fileType. removeCustomizations undoes the renaming by text replacement for the html, text
 * and markdown suffixes.
 */
package com.dalverix.aem.connector.automation.impl.property.mapping.service;

import com.adobe.granite.translation.api.TranslationException;
import com.adobe.granite.translation.api.TranslationObject;
import com.dalverix.aem.connector.automation.impl.TranslationObjectType;
import com.dalverix.aem.connector.automation.impl.property.mapping.PropertyMappingException;
import com.dalverix.aem.connector.automation.impl.property.mapping.PropertyMappingService;
import com.dalverix.aem.connector.automation.impl.property.mapping.PropertyMappingTranslationService;
import com.dalverix.aem.connector.automation.impl.property.mapping.data.PropertyMappingRule;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.DalverixFacade;
import com.dalverix.aem.connector.core.impl.TranslationObjectToResourceAdapter;
import com.dalverix.aem.connector.core.impl.integration.NoTranslatableContentException;
import com.dalverix.aem.connector.core.impl.integration.NotSupportedFormatException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Component
@Service
/**
 * Translation Service for manipulating (setting and removing) customizations
 * related to property mapping from translation resources
 *
 * With help of tag localName translation service and corresponding parsing settings
 * will be selected
 */
public class DalverixPropertyMappingTranslationService implements PropertyMappingTranslationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DalverixPropertyMappingTranslationService.class);

    /**
     * Set by SCR through bindPropertyMappingService and cleared by unbindPropertyMappingService;
     * getTranslationResource needs it to choose a rule for every property element.
     */
    @Reference
    private PropertyMappingService propertyMappingService;

    /**
     * Set customizations into translation resource according to original translation object
     *
     * @param translationObject original translation object
     * @return DalverixFacade.Resource which contains all original content, but also contains information about
     *         Dalverix customizations (mainly used parser)
     * @throws DalverixException exception which might be thrown during the process
     */
    @Override
    public DalverixFacade.Resource getTranslationResource(TranslationObject translationObject,
                                                           TranslationObjectType translationObjectType)
        throws DalverixException {

        // Checked failures are rethrown as connector exceptions: TranslationException and
        // transformer errors as PropertyMappingException, parser and I/O errors as
        // NotSupportedFormatException.
        try {
            InputStream translationObjectInputStream
                = translationObject.getTranslationObjectXMLInputStream();

            // The whole stream is read into one UTF-8 string so it can be logged and then parsed
            // from memory.
            String originalContent = IOUtils.toString(translationObjectInputStream, StandardCharsets.UTF_8);

            LOGGER.trace("Property mapping will be applied to original source content={}", originalContent);

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource inputSource = new InputSource(new StringReader(originalContent));

            Document doc = db.parse(inputSource);

            // getElementsByTagName searches the whole document, so the first translationObjectFile
            // element in document order is used as root; item(0) gives null when there is none.
            Node rootNode = doc.getElementsByTagName("translationObjectFile").item(0);

            if (rootNode == null) {
                throw new NotSupportedFormatException("Couldn't not find \"translationObjectFile\" "
                    + "root element in translation object");
            }

            // Matches property elements at any depth under the root, in document order, not only
            // its direct children.
            NodeList translationObjectPropertyNodes = ((Element) rootNode).getElementsByTagName("property");

            int propertyNodesLength = translationObjectPropertyNodes.getLength();

            LOGGER.debug("Found propertyCount={} properties in original XML", propertyNodesLength);

            // An object with no property element is rejected as having no translatable content
            // rather than sent on.
            if (propertyNodesLength == 0) {
                throw new NoTranslatableContentException("No translatable properties found");
            }

            for (int i = 0; i < propertyNodesLength; i++) {

                Node propertyNode = translationObjectPropertyNodes.item(i);

                String propertyName = ((Element) propertyNode).getAttribute("propertyName");
                String nodePath = ((Element) propertyNode).getAttribute("nodePath");
                // getTextContent joins the text of all descendants, so nested elements add only
                // their text to the value used for the lookup.
                String content = propertyNode.getTextContent();

                // The rule is chosen from the node path, property name and current text; its
                // parser name decides how this value is parsed later.
                PropertyMappingRule rule =
                    propertyMappingService.getRuleByProperty(nodePath, propertyName, content);

                String parserName = rule.getDalverixParser();

                // The element keeps its attributes, content and namespace URI and only takes a new
                // tag name, e.g. a rule with parser "html" turns <property propertyName="text">
                // into <property-html propertyName="text">.
                doc.renameNode(propertyNode, propertyNode.getNamespaceURI(), "property-" + parserName);

            }

            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            // A transformer made without a stylesheet is an identity transform, so it copies the
            // DOM as it is into the writer.
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);

            String translatingObjectContent = writer.toString();

            InputStream stream = IOUtils.toInputStream(translatingObjectContent, StandardCharsets.UTF_8);

            // fileType is read from the root element and compared ignoring case, so
            // "i18nDictionary" selects I18N; any other value, including a missing attribute,
            // selects XML.
            String fileType = ((Element) rootNode).getAttribute("fileType");
            DalverixFacade.Type type = StringUtils.equalsIgnoreCase(fileType, "I18NDICTIONARY")
                ? DalverixFacade.Type.I18N
                : DalverixFacade.Type.XML;

            return new TranslationObjectToResourceAdapter(translationObject, stream, type, translationObjectType);

        } catch (TranslationException e) {

            throw new PropertyMappingException("Translation object is invalid", e);

        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new NotSupportedFormatException("Couldn't parse translation object content", e);

        } catch (TransformerException e) {
            throw new PropertyMappingException("Couldn't translate object's DOM into stream", e);
        }
    }

    /**
     * Removing all customizations from translated content
     *
     * @param stream translated XML with customizations
     * @return XML content without customizations
     * @throws PropertyMappingException exception which might be thrown during the process
     */
    @Override
    public InputStream removeCustomizations(InputStream stream) throws PropertyMappingException {
        try {
            String content = IOUtils.toString(stream, StandardCharsets.UTF_8);

            // Replacement is plain text over the whole content, so every occurrence of these names
            // becomes "property", e.g. <property-text a="x">Hi</property-text> becomes <property
            // a="x">Hi</property>. Any other suffix is left as it is.
            content = content.replace("property-html", "property");
            content = content.replace("property-text", "property");
            content = content.replace("property-markdown", "property");

            InputStream cleanStream = IOUtils.toInputStream(content, StandardCharsets.UTF_8);

            LOGGER.trace("Property mapping is removed from translated content={}", content);

            return cleanStream;

        } catch (IOException e) {
            throw new PropertyMappingException("Couldn't remove dalverix customizations", e);
        }
    }

    protected void bindPropertyMappingService(
        final PropertyMappingService propertyMappingService) {
        this.propertyMappingService = propertyMappingService;
    }

    /**
     * The field is cleared only when the service being unbound is the one currently held, so
     * unbinding an old instance after a new one was bound keeps the new one.
     */
    protected void unbindPropertyMappingService(
        final PropertyMappingService service) {
        if (propertyMappingService == service) {
            propertyMappingService = null;
        }
    }
}
