/*
 * Stand-in for the cast companion library's CastConfiguration (the library is not served). Called
 * members only: the receiver application id and the custom message namespaces the sender uses.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import java.util.ArrayList;
import java.util.List;

public class CastConfiguration {

    private final String applicationId;
    private final List<String> namespaces;
    private final boolean debug;

    private CastConfiguration(Builder builder) {
        applicationId = builder.applicationId;
        namespaces = new ArrayList<>(builder.namespaces);
        debug = builder.debug;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public List<String> getNamespaces() {
        return namespaces;
    }

    public boolean isDebugEnabled() {
        return debug;
    }

    public static class Builder {

        private final String applicationId;
        private final List<String> namespaces = new ArrayList<>();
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

        public Builder addNamespace(String namespace) {
            namespaces.add(namespace);
            return this;
        }

        public CastConfiguration build() {
            return new CastConfiguration(this);
        }
    }
}
