/*
 * Runs one round trip against JfbusBrokerStandIn: it creates a topic with one partition and a
 * consumer subscription, then sends three Greeting values in one batch. One poll prints and
 * acknowledges what arrives, and leaving the try block closes the broker.
 */
package org.jalrenor.example;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.jalrenor.eventing.consume.EventConsumerBase;
import org.jalrenor.eventing.consume.EventConsumerOptions;
import org.jalrenor.eventing.consume.IncomingEvent;
import org.jalrenor.eventing.jfbus.JfbusAdminClient;
import org.jalrenor.eventing.jfbus.JfbusEventingClient;
import org.jalrenor.eventing.jfbus.client.JfbusBrokerRestClient;
import org.jalrenor.jfbus.broker.JfbusBrokerStandIn;
import org.springframework.web.client.RestClient;

/**
 * Starts the broker stand-in, creates a topic, sends three values, polls them and acknowledges them.
 */
public class JfbusExample {

    record Greeting(String text) {
    }

    public static void main(String[] args) throws Exception {
        try (JfbusBrokerStandIn broker = JfbusBrokerStandIn.start(0)) {
            // The admin and eventing clients share this one REST client, so both talk to the URL
            // the broker reports through url().
            JfbusBrokerRestClient brokerClient = new JfbusBrokerRestClient(RestClient.builder().baseUrl(broker.url()).build());
            new JfbusAdminClient(brokerClient).createTopic("example", "greetings", 1);
            JfbusEventingClient eventing = new JfbusEventingClient(brokerClient);

            // The consumer is created before anything is sent; false means the set holds a plain
            // topic name rather than a wildcard.
            EventConsumerBase<Greeting, String> consumer = eventing.createConsumer("example", Set.of("greetings"), false,
                    "example-subscription", Greeting.class, String.class, new EventConsumerOptions());
            // Greeting::text makes each greeting's text its key, and the producer gets null
            // options.
            eventing.createProducer("example", "greetings", Greeting.class, String.class, Greeting::text, null)
                    .send(List.of(new Greeting("hello"), new Greeting("bonjour"), new Greeting("hola")));

            // A single poll waits at most 5 s and takes at most 10 events, so greetings not
            // delivered within it are never printed.
            for (IncomingEvent<Greeting, String> event : consumer.poll(Duration.ofSeconds(5), 10)) {
                System.out.println("received " + event.getValue().text() + " (event " + event.getId() + ")");
                // Each event is acknowledged only after it has been printed.
                event.acknowledge();
            }
        }
    }
}
