/*
 * Describes one configuration node: path, locale, project id and string mappings, with nested
 * sub-configurations forming a tree.
 */
package com.dalverix.aem.connector.automation.ui.debug.dto;

import lombok.Builder;
import lombok.Getter;

import java.util.List;
import java.util.Map;

@Builder
@Getter
public class DalverixConfigDTO {

    private String path;
    private String locale;
    private String projectId;
    private Map<String, String> mappings;

    private List<DalverixConfigDTO> subConfigs;
}
