// Stand-in for the broker distribution's options of a replica-status request.
package org.apache.kafka.clients.admin;

public class ReplicaStatusOptions extends AbstractOptions<ReplicaStatusOptions> {
}
