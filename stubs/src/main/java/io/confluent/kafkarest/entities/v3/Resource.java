// Stand-in for the REST host's v3 resource base: a kind and metadata (the resource's own URL and
// its resource name), read and written as JSON.
package io.confluent.kafkarest.entities.v3;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public abstract class Resource {

    @JsonProperty("kind")
    public abstract String getKind();

    @JsonProperty("metadata")
    public abstract Metadata getMetadata();

    public static final class Metadata {
        private final String self;
        private final String resourceName;

        private Metadata(String self, String resourceName) {
            this.self = Objects.requireNonNull(self);
            this.resourceName = resourceName;
        }

        @JsonCreator
        public static Metadata create(@JsonProperty("self") String self,
                                      @JsonProperty("resource_name") String resourceName) {
            return new Metadata(self, resourceName);
        }

        @JsonProperty("self")
        public String getSelf() {
            return self;
        }

        @JsonProperty("resource_name")
        public String getResourceName() {
            return resourceName;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Metadata && self.equals(((Metadata) o).self)
                && Objects.equals(resourceName, ((Metadata) o).resourceName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(self, resourceName);
        }

        @Override
        public String toString() {
            return "Metadata{self=" + self + ", resourceName=" + resourceName + "}";
        }
    }

    public abstract static class Builder<B extends Builder<B>> {
        public abstract B setKind(String kind);

        public abstract B setMetadata(Metadata metadata);
    }
}
