/*
 * Stand-in for the account server: real accounts kept in memory. /account/verify says whether an
 * e-mail has an account, /account/register and /account/login (form posts) answer in the init
 * feed's format with the user's id and an X-Authorization token, /account/session opens the web
 * session of the token's user, /account/reset records the reset mail it would send,
 * /account/logout ends the user's sessions and /account/settings saves the consents. /init.xml
 * answers for the logged-in user.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Accounts {

    /** How long a session token lasts, in seconds. */
    static final long SESSION_SECONDS = 30L * 24 * 3600;

    public static final class Account {
        public final String id;
        public final String email;
        public final String fullname;
        String password;
        public boolean newsletter;
        public boolean spam;
        public boolean terms;

        Account(String id, Map<String, String> form) {
            this.id = id;
            this.email = form.get("email");
            this.fullname = form.get("fullname");
            this.password = form.get("password");
        }
    }

    public static final Map<String, Account> byEmail = new ConcurrentHashMap<>();
    static final Map<String, Account> byToken = new ConcurrentHashMap<>();
    static final Map<String, Long> expiries = new ConcurrentHashMap<>();
    /** The reset mails the server would have sent, by e-mail address. */
    public static final List<String> resetMails = new CopyOnWriteArrayList<>();

    private Accounts() {
    }

    public static void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = ContentServer.params(ex);
        String path = ex.getRequestURI().getPath();
        String email = p.get("email") == null ? null : p.get("email").trim().toLowerCase();
        Account account = email == null ? null : byEmail.get(email);
        String body;
        String type = "text/xml; charset=utf-8";
        if (path.endsWith("/verify")) {
            body = "<verify registered=\"" + (account != null) + "\"/>";
        } else if (path.endsWith("/register")) {
            body = register(ex, email, account, p);
        } else if (path.endsWith("/login")) {
            if (account == null || !account.password.equals(p.get("password"))) {
                body = error("The e-mail address or password is incorrect.");
            } else {
                body = "<init message=\"Welcome back, " + escape(account.fullname) + "\">" + startSession(ex, account) + "</init>";
            }
        } else if (path.endsWith("/reset")) {
            if (account == null) {
                body = error("No account uses this e-mail address.");
            } else {
                resetMails.add(account.email);
                body = "<init message=\"A password reset e-mail is on its way.\"/>";
            }
        } else if (path.endsWith("/logout")) {
            // Every session of the user ends, whichever device holds it.
            String userId = p.get("userId");
            byToken.values().removeIf(a -> a.id.equals(userId));
            body = "{\"loggedOut\": true, \"error\": false}";
            type = "application/json; charset=utf-8";
        } else if (path.endsWith("/session")) {
            Account user = user(ex);
            if (user != null) {
                ex.getResponseHeaders().set("Set-Cookie", "session=" + ex.getRequestHeaders().getFirst("Authorization") + "; Path=/; HttpOnly");
            }
            body = "<html><body>" + (user == null ? "Not signed in" : "Signed in as " + escape(user.fullname)) + "</body></html>";
            type = "text/html; charset=utf-8";
        } else if (path.endsWith("/settings")) {
            Account user = byId(p.get("userId"));
            if (user == null) {
                body = error("No such user.");
            } else {
                user.newsletter = "1".equals(p.get("newsletter"));
                user.spam = "1".equals(p.get("spam"));
                user.terms = "1".equals(p.get("terms"));
                body = "<settings message=\"Settings saved.\"/>";
            }
        } else {
            ContentServer.send(ex, 404, "text/plain", "not found");
            return;
        }
        ContentServer.send(ex, 200, type, body);
    }

    private static String register(HttpExchange ex, String email, Account account, Map<String, String> p) {
        if (account != null) {
            return error("An account already uses this e-mail address.");
        }
        String password = p.get("password");
        if (email == null || !email.contains("@") || p.get("fullname") == null || p.get("fullname").isEmpty()
                || password == null || password.length() < 6) {
            return error("Please give a name, an e-mail address and a password of six characters or more.");
        }
        int age;
        try {
            age = Integer.parseInt(p.get("age"));
        } catch (Exception e) {
            age = -1;
        }
        if (age < 16 || age > 120) {
            return error("Please give an age from 16 to 120.");
        }
        synchronized (byEmail) {
            account = new Account(String.valueOf(100000 + byEmail.size() + 1), p);
            byEmail.put(email, account);
        }
        return "<init message=\"Welcome, " + escape(account.fullname) + "\">" + startSession(ex, account) + "</init>";
    }

    /**
     * A new session: its token and expiry (seconds since the epoch) go out in the answer's
     * headers; gives the user's part of the answer.
     */
    private static String startSession(HttpExchange ex, Account account) {
        String token = UUID.randomUUID().toString();
        long expiry = System.currentTimeMillis() / 1000 + SESSION_SECONDS;
        byToken.put(token, account);
        expiries.put(token, expiry);
        ex.getResponseHeaders().set("X-Authorization", token);
        ex.getResponseHeaders().set("X-Authorization-Expiry", String.valueOf(expiry));
        return userPart(account);
    }

    /** The account whose live session the request's Authorization header names, or null. */
    public static Account user(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("Authorization");
        if (token == null || !byToken.containsKey(token)) return null;
        if (expiries.get(token) < System.currentTimeMillis() / 1000) {
            byToken.remove(token);
            return null;
        }
        return byToken.get(token);
    }

    /**
     * The init feed (DATA/init.xml) with, when the request's token and its userId are one logged-in
     * user's, that user's part.
     */
    public static void init(HttpExchange ex) throws IOException {
        String init = new String(Files.readAllBytes(new File(ContentServer.DATA, "init.xml").toPath()), StandardCharsets.UTF_8);
        Account account = user(ex);
        if (account != null && account.id.equals(ContentServer.params(ex).get("userId"))) {
            init = init.replace("</init>", userPart(account) + "</init>");
        }
        ContentServer.send(ex, 200, "text/xml; charset=utf-8", init);
    }

    private static String userPart(Account account) {
        return "<userID>" + account.id + "</userID><newsletter>" + (account.newsletter ? 1 : 0)
                + "</newsletter><spam>" + (account.spam ? 1 : 0) + "</spam>";
    }

    static Account byId(String id) {
        for (Account a : new ArrayList<>(byEmail.values())) {
            if (a.id.equals(id)) return a;
        }
        return null;
    }

    private static String error(String message) {
        return "<error message=\"" + escape(message) + "\"/>";
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
