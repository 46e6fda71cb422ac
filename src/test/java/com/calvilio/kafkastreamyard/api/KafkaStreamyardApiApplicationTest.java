/*
 * Boots the application through the shared test support and checks the exact JSON that the mode
 * endpoint returns when no sign-in is configured.
 */
package com.calvilio.kafkastreamyard.api;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class KafkaStreamyardApiApplicationTest extends ApiTestSupport {

    @Test
    void startsAndAnswersMode() throws Exception {
        assertThat(get("/api/mode").toString())
                .isEqualTo("{\"mode\":\"desktop\",\"authMode\":\"none\",\"webMode\":false}");
    }
}
