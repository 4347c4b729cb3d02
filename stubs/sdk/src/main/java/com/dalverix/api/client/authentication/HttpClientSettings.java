/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.client.authentication;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** HTTP transport settings (proxy) of the platform clients. */
@Data
@NoArgsConstructor
public class HttpClientSettings {
    private Proxy proxy;

    @Data
    @AllArgsConstructor
    public static class Proxy {
        private String host;
        private Integer port;
        private String user;
        private String password;

        public static Proxy withAuthentication(String host, Integer port, String user, String password) {
            return new Proxy(host, port, user, password);
        }

        public static Proxy anonymous(String host, Integer port) {
            return new Proxy(host, port, null, null);
        }
    }
}
