// Stand-in for the REST host's v2 producer pool: the type only.
package io.confluent.kafkarest;

public class ProducerPool {
}
