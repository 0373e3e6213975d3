package io.confluent.kafkarest.controllers;

/**
 * Bound by ExtensionsControllersModule; no resource here calls it yet.
 */
public interface HealthCheckManager {
}
