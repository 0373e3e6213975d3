// Stand-in for the REST host's entity checks: an absent entity is a 404.
package io.confluent.kafkarest.controllers;

import java.util.Optional;

import javax.ws.rs.NotFoundException;

public final class Entities {
    private Entities() {
    }

    public static <T> T checkEntityExists(Optional<T> entity, String message, Object... args) {
        return entity.orElseThrow(() -> new NotFoundException(String.format(message, args)));
    }
}
