/*
 * Holds the metadata for one on-demand audio item: id, title, description, two stream URLs, image,
 * MIME type and Chromecast extras. It can move between Android components through a Parcel or
 * through Java serialization, and the two routes keep different fields. The Parcel carries exactly
 * seven strings, written and read in the same fixed order. equals and hashCode compare only id,
 * title, description and the two stream URLs.
 */
package com.renvolia.framework.player;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public class OnDemandItem implements Parcelable, Serializable {

    public String id = null;
    public String title = null;
    public String description = null;
    public String hqUrl = null;
    public String lqUrl = null;
    public String imageUrl = null;
    /**
     * The constructors overwrite this default only when a non-null mimeType is passed, so passing
     * null keeps it.
     */
    public String mimeType = "audio/mpg";
    /**
     * Transient, so Java serialization drops it and it comes back null. It is still written to and
     * read from the Parcel.
     */
    public transient String remoteUrlForChromecast;
    /**
     * Transient and not parcelled, so it lives only in this in-memory instance.
     */
    public transient JSONObject chromecastCustomData;
    /**
     * HashMap is Serializable, so this map survives Java serialization. It is not written to the
     * Parcel, so a parcel-built item has it null.
     */
    public HashMap<String, String> chromecastCustomMetadata;

    public OnDemandItem() {
    }

    /**
     * Uses hqUrl for both qualities, so lqUrl equals hqUrl afterwards. id stays null.
     */
    public OnDemandItem(String title, String description, String hqUrl,
                        String imageUrl, String mimeType) {
        this.title = title;
        this.description = description;
        this.hqUrl = hqUrl;
        this.lqUrl = hqUrl;
        this.imageUrl = imageUrl;
        if (mimeType != null) {
            this.mimeType = mimeType;
        }
    }

    public OnDemandItem(String title, String description, String hqUrl,
                        String lqUrl, String imageUrl, String mimeType) {
        this.title = title;
        this.description = description;
        this.hqUrl = hqUrl;
        this.lqUrl = lqUrl;
        this.imageUrl = imageUrl;
        if (mimeType != null) {
            this.mimeType = mimeType;
        }
    }

    public OnDemandItem(String title, String description, String hqUrl,
                        String lqUrl, String imageUrl, String mimeType, String remoteUrlForChromecast) {
        this.title = title;
        this.description = description;
        this.hqUrl = hqUrl;
        this.lqUrl = lqUrl;
        this.imageUrl = imageUrl;
        if (mimeType != null) {
            this.mimeType = mimeType;
        }
        // A null argument leaves the field at its default of null.
        if (remoteUrlForChromecast != null) {
            this.remoteUrlForChromecast = remoteUrlForChromecast;
        }
    }

    public JSONObject getChromecastCustomData() {
        return chromecastCustomData;
    }

    public void setChromecastCustomData(JSONObject chromecastCustomData) {
        this.chromecastCustomData = chromecastCustomData;
    }

    public HashMap<String, String> getChromecastCustomMetadata() {
        return chromecastCustomMetadata;
    }

    public void setChromecastCustomMetadata(HashMap<String, String> chromecastCustomMetadata) {
        this.chromecastCustomMetadata = chromecastCustomMetadata;
    }

    // PARCELABLE
    public OnDemandItem(Parcel in) {
        // Reads in exactly the order writeToParcel writes; reordering either method shifts every
        // later field. A null mimeType that was written comes back null and replaces the default.
        id = in.readString();
        title = in.readString();
        description = in.readString();
        hqUrl = in.readString();
        lqUrl = in.readString();
        mimeType = in.readString();
        remoteUrlForChromecast = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 means the parcelled contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor. imageUrl and the Chromecast maps are
        // not written.
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(hqUrl);
        dest.writeString(lqUrl);
        dest.writeString(mimeType);
        dest.writeString(remoteUrlForChromecast);
    }

    /**
     * Android looks up this static CREATOR to rebuild items and arrays from a Parcel.
     */
    public static final Parcelable.Creator<OnDemandItem> CREATOR = new Parcelable.Creator<OnDemandItem>() {

        @Override
        public OnDemandItem createFromParcel(Parcel source) {
            return new OnDemandItem(source);
        }

        @Override
        public OnDemandItem[] newArray(int size) {
            return new OnDemandItem[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OnDemandItem that = (OnDemandItem) o;

        // Each comparison treats two nulls as equal. mimeType, imageUrl and the Chromecast fields
        // do not take part.
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        if (description != null ? !description.equals(that.description) : that.description != null)
            return false;
        if (hqUrl != null ? !hqUrl.equals(that.hqUrl) : that.hqUrl != null) return false;
        return lqUrl != null ? lqUrl.equals(that.lqUrl) : that.lqUrl == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields as equals, with null counting as 0 and each step multiplying
        // by 31. An item whose five fields are all null hashes to 0.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (hqUrl != null ? hqUrl.hashCode() : 0);
        result = 31 * result + (lqUrl != null ? lqUrl.hashCode() : 0);
        return result;
    }
}
