/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.sdk;

import lombok.Getter;
import lombok.Setter;

/** Client library identity reported to the platform with each call. */
public final class LibNameVersionHolder {
    @Getter
    @Setter
    private static volatile String clientLibName;
    @Getter
    @Setter
    private static volatile String clientLibVersion;

    private LibNameVersionHolder() {
    }
}
