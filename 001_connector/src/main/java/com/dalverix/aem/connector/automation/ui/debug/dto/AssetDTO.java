/*
 * Carries one asset's path, name, MIME type, id and image flag, built through Lombok's builder.
 */
package com.dalverix.aem.connector.automation.ui.debug.dto;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class AssetDTO {
    String path;
    String name;
    String mimeType;
    String id;
    boolean isImage;
}
