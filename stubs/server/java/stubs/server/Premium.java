/*
 * Stand-in for the premium status server: /premium/status answers for the user whose session the
 * request's Authorization header names, {"isPremium": ..., "isLapsed": ...}. A user is premium
 * while the store's subscription is paid, and lapsed after it has ended; the stand-in store takes
 * no payment, so nobody is either unless put in SUBSCRIBERS. Anonymous requests get neither.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Premium {

    /** By account id: true while the subscription is paid, false once it has lapsed. */
    public static final Map<String, Boolean> SUBSCRIBERS = new ConcurrentHashMap<>();

    private Premium() {
    }

    public static void status(HttpExchange ex) throws IOException {
        Accounts.Account user = Accounts.user(ex);
        Boolean paid = user == null ? null : SUBSCRIBERS.get(user.id);
        ContentServer.send(ex, 200, "application/json; charset=utf-8",
                "{\"isPremium\": " + Boolean.TRUE.equals(paid) + ", \"isLapsed\": " + Boolean.FALSE.equals(paid) + "}");
    }
}
