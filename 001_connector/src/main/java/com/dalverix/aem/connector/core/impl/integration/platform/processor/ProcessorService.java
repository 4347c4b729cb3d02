package com.dalverix.aem.connector.core.impl.integration.platform.processor;

import com.dalverix.aem.connector.core.impl.DalverixFacade;
import com.dalverix.api.files.v2.pto.FileLocaleStatusResponse;

/**
 * Turns the platform's string counts for one file locale into a connector status.
 */
public class ProcessorService {

    /**
     * COMPLETED once every string is translated, IN_PROGRESS once any string is authorized or
     * translated, NA otherwise (nothing authorized yet, or no strings).
     */
    public DalverixFacade.Status toStatus(FileLocaleStatusResponse response) {
        if (response.getTotalStringCount() > 0 && response.getCompletedStringCount() == response.getTotalStringCount()) {
            return DalverixFacade.Status.COMPLETED;
        } else if (response.getAuthorizedStringCount() + response.getCompletedStringCount() > 0) {
            return DalverixFacade.Status.IN_PROGRESS;
        }
        return DalverixFacade.Status.NA;
    }
}
