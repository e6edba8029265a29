/*
 * Stand-in for the voice assistant's account linking page (the service is not rebuilt): it links
 * at once and sends the user back to the app's return link with a new refresh token,
 * redirect_uri/TOKEN.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.UUID;

final class AlexaLinking {

    private AlexaLinking() {
    }

    static void link(HttpExchange ex) throws IOException {
        String redirect = ContentServer.params(ex).get("redirect_uri");
        if (redirect == null) {
            ContentServer.send(ex, 400, "text/plain", "redirect_uri needed");
            return;
        }
        ex.getResponseHeaders().set("Location", redirect + "/" + UUID.randomUUID());
        ContentServer.send(ex, 302, "text/plain", "");
    }
}
