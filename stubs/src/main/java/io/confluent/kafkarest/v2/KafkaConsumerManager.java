// Stand-in for the REST host's v2 consumer manager: the type only.
package io.confluent.kafkarest.v2;

public class KafkaConsumerManager {
}
