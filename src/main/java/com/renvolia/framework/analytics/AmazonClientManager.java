package com.renvolia.framework.analytics;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;

import org.apache.http.conn.socket.PlainConnectionSocketFactory;

/**
 * Makes the message queue client that AimAnalytics sends its events through. Each message goes to
 * the queue URL it names, which takes unsigned messages.
 */
public class AmazonClientManager {

    private AmazonSQS sqsClient = null;

    public synchronized AmazonSQS sqs() {
        if (sqsClient == null) {
            ClientConfiguration configuration = new ClientConfiguration();
            // The queue is reached over http. Android's own org.apache.http.conn.ssl classes lack
            // what the client's default TLS socket factory needs, so it is not built.
            configuration.getApacheHttpClientConfig().setSslSocketFactory(PlainConnectionSocketFactory.getSocketFactory());
            sqsClient = new AmazonSQSClient(new AnonymousAWSCredentials(), configuration);
        }
        return sqsClient;
    }
}
