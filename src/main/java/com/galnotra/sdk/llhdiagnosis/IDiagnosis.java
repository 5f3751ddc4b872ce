/*
 * Describes one TCP ping for LLHNetworkDiagnosis.tcpPing: a host, a port and an optional payload,
 * fixed once built. The Builder starts from an empty domain, port 80 and an empty payload, so
 * build() with no setters gives a request for port 80 that sends nothing after connecting.
 */
package com.galnotra.sdk.llhdiagnosis;

public interface IDiagnosis {
    final class TCPPingRequest {
        public final String domain;
        public final int port;
        public final String payload;

        private TCPPingRequest(Builder b) {
            domain = b.domain;
            port = b.port;
            payload = b.payload;
        }

        public static final class Builder {
            private String domain = "";
            private int port = 80;
            private String payload = "";

            public Builder setDomain(String domain) {
                this.domain = domain;
                return this;
            }

            public Builder setPort(int port) {
                this.port = port;
                return this;
            }

            public Builder setPayload(String payload) {
                this.payload = payload;
                return this;
            }

            public TCPPingRequest build() {
                return new TCPPingRequest(this);
            }
        }
    }
}
