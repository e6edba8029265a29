/*
 * Stand-in for the cast companion library's CastConfiguration (the library is not served). Called
 * members only: the receiver application id, and whether the manager logs.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

public class CastConfiguration {

    private final String applicationId;
    private final boolean debug;

    private CastConfiguration(Builder builder) {
        applicationId = builder.applicationId;
        debug = builder.debug;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public boolean isDebugEnabled() {
        return debug;
    }

    public static class Builder {

        private final String applicationId;
        private boolean debug;

        public Builder(String applicationId) {
            this.applicationId = applicationId;
        }

        public Builder enableDebug() {
            debug = true;
            return this;
        }

        /** The library's own cast notification is not part of the stand-in; the sender shows its own. */
        public Builder enableNotification() {
            return this;
        }

        /** The stand-in cast device sends no custom messages, on this namespace or any other. */
        public Builder addNamespace(String namespace) {
            return this;
        }

        public CastConfiguration build() {
            return new CastConfiguration(this);
        }
    }
}
