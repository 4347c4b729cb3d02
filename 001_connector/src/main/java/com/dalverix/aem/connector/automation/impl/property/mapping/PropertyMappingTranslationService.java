/*
 * Declares turning a translation object into a connector resource for a given target type, and
 * producing a new XML stream from an original one without its customizations. Each method signals
 * failure through the connector's exception types.
 */
package com.dalverix.aem.connector.automation.impl.property.mapping;

import com.adobe.granite.translation.api.TranslationObject;
import com.dalverix.aem.connector.automation.impl.TranslationObjectType;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.DalverixFacade;

import java.io.InputStream;

public interface PropertyMappingTranslationService {

    DalverixFacade.Resource getTranslationResource(TranslationObject translationObject, TranslationObjectType targetType) throws DalverixException;

    InputStream removeCustomizations(InputStream originXml) throws PropertyMappingException;
}
