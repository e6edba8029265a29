package com.norrilor.serendipity.internal.cvcql.action;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;
import com.norrilor.serendipity.api.notification.SerendipityNotificationButton;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlAction;

import java.util.ArrayList;
import java.util.List;

/**
 * An action sent by the server, shown as a notification at its timestamp. It arrives as the JSON
 * of a push message's "serendipity" value.
 */
public final class ContainerAction {

    /**
     * How the notification looks: with or without a picture, with or without buttons.
     */
    public enum NotificationType {
        IMAGE_BUTTON,
        IMAGE,
        TEXT_BUTTON,
        TEXT
    }

    @SerializedName("action_id")
    private String actionId;
    @SerializedName("type")
    private CvcqlAction.Type type = CvcqlAction.Type.NOTIFICATION;
    @SerializedName("notification_type")
    private NotificationType notificationType = NotificationType.TEXT;
    @SerializedName("timestamp")
    private long absoluteTimestamp;
    @SerializedName("title")
    private String title;
    @SerializedName("text")
    private String text;
    @SerializedName("uri")
    private String uri;
    @SerializedName("image_uri")
    private String imageUri;
    @SerializedName("buttons")
    private List<SerendipityNotificationButton> buttons = new ArrayList<>();

    private transient Bitmap bitmap;

    private ContainerAction() {
    }

    public ContainerAction(String actionId) {
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }

    public CvcqlAction.Type getType() {
        return type;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    /**
     * @return when to show the action, in epoch milliseconds
     */
    public long getAbsoluteTimestamp() {
        return absoluteTimestamp;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getUri() {
        return uri;
    }

    public String getImageUri() {
        return imageUri;
    }

    public List<SerendipityNotificationButton> getButtons() {
        return buttons;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
