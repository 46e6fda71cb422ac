package com.calvilio.kafkastreamyard.stubs;

import java.util.Map;

/**
 * Stand-in for the licence server that always refuses. Every call gets a 4xx JSON answer with a
 * detail message, the field LicenseService reads first: 401 on the session calls
 * (/api/auth/me, /api/auth/refresh), 403 on everything else. No email, code, key or date can
 * authenticate the app against it.
 */
final class LicenceServerStandIn extends StandIn {
    @Override
    Reply answer(Call c) {
        boolean session = c.rawPath().endsWith("/api/auth/me") || c.rawPath().endsWith("/api/auth/refresh");
        return reply(session ? 401 : 403, Map.of("detail",
                "Refused by the local licence server stand-in (" + c.method() + " " + c.rawPath() + "): it never grants a licence."));
    }
}
