package notification;

/**
 * A notification setting kept in NotificationTable. No field of it is read in the framework.
 */
public final class NotificationConfig {
}
