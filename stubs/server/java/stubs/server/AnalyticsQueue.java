/*
 * Stand-in for the hosted message queue that the framework's analytics send to: the SendMessage
 * action of the queue query protocol (form-encoded Action, MessageBody) on /queue/<name>. It keeps
 * each queue's messages in order and answers with the body's MD5, which the client checks.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class AnalyticsQueue {

    private static final String NS = "http://queue.amazonaws.com/doc/2012-11-05/";
    private static final Map<String, List<String>> queues = new HashMap<>();

    private AnalyticsQueue() {
    }

    /** The messages the queue has received so far, oldest first. */
    public static synchronized List<String> messages(String queue) {
        return new ArrayList<>(queues.getOrDefault(queue, List.of()));
    }

    static void handle(HttpExchange ex) throws IOException {
        String queue = ex.getRequestURI().getPath().substring("/queue/".length());
        Map<String, String> params = ContentServer.params(ex);
        String body = params.get("MessageBody");
        if (!"SendMessage".equals(params.get("Action")) || body == null || queue.isEmpty()) {
            ContentServer.send(ex, 400, "text/xml", "<ErrorResponse xmlns=\"" + NS + "\"><Error><Type>Sender</Type>"
                    + "<Code>InvalidAction</Code><Message>Only SendMessage with a MessageBody is accepted</Message></Error>"
                    + "<RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
            return;
        }
        synchronized (AnalyticsQueue.class) {
            queues.computeIfAbsent(queue, q -> new ArrayList<>()).add(body);
        }
        ContentServer.send(ex, 200, "text/xml", "<SendMessageResponse xmlns=\"" + NS + "\"><SendMessageResult>"
                + "<MD5OfMessageBody>" + md5(body) + "</MD5OfMessageBody><MessageId>" + UUID.randomUUID() + "</MessageId>"
                + "</SendMessageResult><ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>"
                + "</SendMessageResponse>");
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
