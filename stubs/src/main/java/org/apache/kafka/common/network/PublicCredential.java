// Stand-in for the broker's public credential type: a SASL user name and mechanism, equal by value.
package org.apache.kafka.common.network;

import java.util.Objects;

public final class PublicCredential {
    private final String name;
    private final String mechanism;

    private PublicCredential(String name, String mechanism) {
        this.name = name;
        this.mechanism = mechanism;
    }

    public static PublicCredential saslCredential(String name, String mechanism) {
        return new PublicCredential(name, mechanism);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PublicCredential)) {
            return false;
        }
        PublicCredential that = (PublicCredential) o;
        return name.equals(that.name) && mechanism.equals(that.mechanism);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, mechanism);
    }

    @Override
    public String toString() {
        return mechanism + ":" + name;
    }
}
