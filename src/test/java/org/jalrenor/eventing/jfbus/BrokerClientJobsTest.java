package org.jalrenor.eventing.jfbus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.StringValue;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.jalrenor.eventing.admin.BasicTopicInfo;
import org.jalrenor.eventing.consume.EventConsumerBase;
import org.jalrenor.eventing.consume.EventConsumerOptions;
import org.jalrenor.eventing.consume.IncomingEvent;
import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.jfbus.client.JfbusBrokerClient;
import org.jalrenor.eventing.jfbus.client.JfbusBrokerRestClient;
import org.jalrenor.eventing.jfbus.client.MessageTooLargeException;
import org.jalrenor.eventing.jfbus.producer.DefaultProducerRegistry;
import org.jalrenor.eventing.produce.EventProducerBase;
import org.jalrenor.eventing.produce.ProducerOptions;
import org.jalrenor.jfbus.broker.JfbusBrokerStandIn;
import org.jalrenor.jfbus.client.model.RegisterConsumerRequest;
import org.jalrenor.jfbus.client.model.RegisterConsumerResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.web.client.HttpClientErrorException;

/**
 * The client jobs over HTTP against the broker stand-in: produce, consume, compression, size limit,
 * admin calls and the broker client's own calls.
 */
class BrokerClientJobsTest {

    record Order(String id, int amount) {
    }

    /**
     * Static and shared by every test, so anything a test creates here stays visible to the tests
     * that run after it.
     */
    private static JfbusBrokerStandIn broker;
    private static JfbusAdminClient admin;

    @BeforeAll
    static void startBroker() throws Exception {
        broker = JfbusBrokerStandIn.start(0);
        admin = new JfbusAdminClient(TestClients.brokerClient(broker));
    }

    @AfterAll
    static void stopBroker() {
        broker.close();
    }

    /**
     * Sets only the acknowledgement timeout; every other option keeps its default.
     */
    private static EventConsumerOptions options(Duration ackTimeout) {
        EventConsumerOptions options = new EventConsumerOptions();
        options.setAckTimeout(ackTimeout);
        return options;
    }

    /**
     * Subscribes with a name derived from the topic, without wildcards. It waits up to two seconds
     * for at most 100 events. The 30-second ack timeout keeps events from being redelivered while
     * the test is still checking them.
     */
    private static <T> List<IncomingEvent<T, String>> consumeAll(JfbusEventingClient eventing, String topic, Class<T> type) {
        EventConsumerBase<T, String> consumer = eventing.createConsumer("ns", Set.of(topic), false, topic + "-sub",
                type, String.class, options(Duration.ofSeconds(30)));
        return consumer.poll(Duration.ofSeconds(2), 100);
    }

    /**
     * Matches a substring anywhere in the URI across every request since the broker started,
     * including those from earlier tests.
     */
    private static List<JfbusBrokerStandIn.Request> requestsTo(String pathPart) {
        return broker.requests().stream().filter(r -> r.uri().contains(pathPart)).toList();
    }

    @Test
    void producesEveryValueKindWithClientProducerAndTenantHeaders() {
        JfbusEventingClient eventing = new JfbusEventingClient(TestClients.brokerClient(broker), TestClients.tenant("t1"));
        admin.createTopic("ns", "orders", 2);
        admin.createTopic("ns", "blobs", 1);
        admin.createTopic("ns", "protos", 1);
        admin.createTopic("ns", "messages", 1);

        // Order::id is the key extractor, so the two orders are sent as one batch with keys "o1"
        // and "o2".
        eventing.createProducer("ns", "orders", Order.class, String.class, Order::id, null)
                .send(List.of(new Order("o1", 5), new Order("o2", 7)));
        eventing.createProducer("ns", "blobs", byte[].class, String.class, null, null).send(new byte[]{1, 2, 3});
        eventing.createProducer("ns", "protos", StringValue.class, String.class, null, null).send(StringValue.of("proto"));
        LocalDateTime timestamp = LocalDateTime.of(2026, 1, 2, 3, 4, 5);
        @SuppressWarnings({"unchecked", "rawtypes"})
        EventProducerBase<Message<Order>, String> messages = (EventProducerBase) eventing.createProducer("ns", "messages", Message.class, String.class, null, null);
        messages.send(Message.<Order>builder().payload(new Order("m1", 1)).key("k1").payloadVersion(2).timestamp(timestamp)
                .headers(Map.of("h1", "v1", "ce-type", "order.created")).build());
        messages.send(Message.<Order>builder().payload(new Order("m2", 2)).payloadVersion(1).build());

        List<IncomingEvent<Order, String>> orders = consumeAll(eventing, "orders", Order.class);
        // The orders topic has two partitions, so the receive order is not fixed. Values and keys
        // are therefore compared as sets.
        assertEquals(Set.of(new Order("o1", 5), new Order("o2", 7)), Set.of(orders.get(0).getValue(), orders.get(1).getValue()));
        assertEquals(Set.of("o1", "o2"), Set.of(orders.get(0).getKey(), orders.get(1).getKey()));
        assertArrayEquals(new byte[]{1, 2, 3}, consumeAll(eventing, "blobs", byte[].class).get(0).getValue());
        // A second subscription with null options gets the same blob again, so each subscription
        // receives the event on its own.
        assertArrayEquals(new byte[]{1, 2, 3}, eventing.createConsumer("ns", Set.of("blobs"), false, "blobs-no-options",
                byte[].class, String.class, null).poll(Duration.ofSeconds(2), 10).get(0).getValue());
        assertEquals(StringValue.of("proto"), consumeAll(eventing, "protos", StringValue.class).get(0).getValue());
        List<IncomingEvent<Order, String>> received = consumeAll(eventing, "messages", Order.class);
        IncomingEvent<Order, String> message = received.get(0);
        assertEquals(new Order("m1", 1), message.getValue());
        assertEquals("k1", message.getKey());
        // payloadVersion 2 comes back as the string property "version" = "2". The ce-type header
        // is not among the returned properties.
        assertEquals(Map.of("h1", "v1", "version", "2"), message.getProperties());
        // The LocalDateTime sent without an offset is read back as the same wall time in UTC.
        assertEquals(timestamp.toInstant(java.time.ZoneOffset.UTC), message.getEventTime());
        assertEquals(new Order("m2", 2), received.get(1).getValue());
        assertEquals(Map.of("version", "1"), received.get(1).getProperties());

        JfbusBrokerStandIn.Request send = requestsTo("/events/send/ns/orders").getLast();
        assertEquals(eventing.getClientId(), send.headers().get("X-JFEVT-CLIENT"));
        assertEquals("t1", send.headers().get("X-JFrog-Tenant-Id"));
        // The event count header is "2" because both orders went in a single send request.
        assertEquals("2", send.headers().get("X-JFrog-Event-Count"));
        assertTrue(Long.parseLong(send.headers().get("X-JFEVT-PRODUCER")) > 0);
    }

    @Test
    void producersShareOneRegistrationThroughTheRegistry() {
        admin.createTopic("ns", "shared", 1);
        DefaultProducerRegistry registry = new DefaultProducerRegistry(TestClients.tenantAwareApi(broker), "app");
        JfbusEventingClient eventing = new JfbusEventingClient(TestClients.brokerClient(broker), TestClients.tenant("t2"), registry);
        // Counted beforehand because the shared broker may already hold registrations from other
        // tests.
        int before = requestsTo("/events/producer/ns/shared").size();

        eventing.createProducer("ns", "shared", byte[].class, String.class, null, null).send(new byte[]{1});
        eventing.createProducer("ns", "shared", byte[].class, String.class, null, null).send(new byte[]{2});

        List<JfbusBrokerStandIn.Request> registrations = requestsTo("/events/producer/ns/shared");
        // Two producers built through the same registry cause exactly one registration request for
        // the topic.
        assertEquals(before + 1, registrations.size());
        assertEquals("t2", registrations.getLast().headers().get("X-JFrog-Tenant-Id"));
        assertEquals(2, consumeAll(eventing, "shared", byte[].class).size());
    }

    @Test
    void acknowledgesOneOrABatchAndRedeliversUnacknowledgedEvents() throws Exception {
        admin.createTopic("ns", "acks", 3);
        JfbusEventingClient eventing = new JfbusEventingClient(TestClients.brokerClient(broker));
        EventProducerBase<byte[], String> producer = eventing.createProducer("ns", "acks", byte[].class, String.class, null, null);
        JfbusEventConsumer<byte[], String> consumer = (JfbusEventConsumer<byte[], String>) eventing.createConsumer(
                "ns", Set.of("acks"), false, "acks-sub", byte[].class, String.class, options(Duration.ofMillis(300)));

        producer.send(new byte[]{1});
        IncomingEvent<byte[], String> first = consumer.poll(Duration.ofSeconds(2), 10).get(0);
        assertEquals(0, first.getRetryCount());
        Thread.sleep(400);
        IncomingEvent<byte[], String> again = consumer.poll(Duration.ofSeconds(2), 10).get(0);
        assertEquals(first.getId(), again.getId());
        // After a 400 ms sleep, past the 300 ms ack timeout, the unacknowledged event comes back
        // with the same id and a retry count raised from 0 to 1.
        assertEquals(1, again.getRetryCount());
        again.acknowledge();

        producer.send(List.of(new byte[]{1}, new byte[]{2}, new byte[]{3}, new byte[]{4}, new byte[]{5},
                new byte[]{6}, new byte[]{7}, new byte[]{8}, new byte[]{9}));
        List<IncomingEvent<byte[], String>> batch = consumer.poll(Duration.ofSeconds(2), 10);
        assertEquals(9, batch.size());
        // Nine keyless events sent to a three-partition topic reach all three partitions.
        assertEquals(3, batch.stream().map(IncomingEvent::getPartition).distinct().count());
        consumer.acknowledgeBatch(batch);
        Thread.sleep(400);
        // This poll runs after another sleep past the ack timeout. An empty result shows that the
        // batch acknowledgement covered all nine events, so none was redelivered.
        assertTrue(consumer.poll(Duration.ofMillis(200), 10).isEmpty());
    }

    @Test
    void compressesLargeByteValuesAndDecompressesThemOnReceive() {
        admin.createTopic("ns", "zipped", 1);
        JfbusEventingClient eventing = new JfbusEventingClient(TestClients.brokerClient(broker));
        ProducerOptions options = new ProducerOptions();
        // 4000 bytes exceed the 100-byte threshold and are compressed. The single byte stays below
        // it and is not.
        options.setMinCompressSize(100);
        byte[] large = new byte[4000];
        Arrays.fill(large, (byte) 'a');

        eventing.createProducer("ns", "zipped", byte[].class, String.class, null, options).send(List.of(large, new byte[]{9}));

        List<IncomingEvent<byte[], String>> received = consumeAll(eventing, "zipped", byte[].class);
        assertArrayEquals(large, received.get(0).getValue());
        assertEquals("zstd", received.get(0).getProperties().get("jfbus-payload-codec"));
        assertArrayEquals(new byte[]{9}, received.get(1).getValue());
        // The uncompressed event carries no property map at all, not an empty one.
        assertNull(received.get(1).getProperties());
    }

    @Test
    void rejectsATooLargeMessageBeforeAnyRequest() {
        admin.createTopic("ns", "small", 1);
        JfbusBrokerRestClient client = TestClients.brokerClient(broker);
        client.setMaxMessageBytes(10);
        EventProducerBase<byte[], String> producer = new JfbusEventingClient(client)
                .createProducer("ns", "small", byte[].class, String.class, null, null);
        int before = requestsTo("/events/send/ns/small").size();

        assertThrows(MessageTooLargeException.class, () -> producer.send(new byte[11]));
        // The request count is unchanged, so the 11-byte payload was rejected against the 10-byte
        // limit on the client, before any send request.
        assertEquals(before, requestsTo("/events/send/ns/small").size());
    }

    @Test
    void adminFindsListsCreatesAndDeletesTopicsAndEvents() {
        admin.createTopic("admin", "a-1", 3);
        // A topic created with a null partition count is found below with 1 partition.
        admin.createTopic("admin", "a-2", null);
        admin.createTopic("admin", "b-1", 1);

        assertEquals(new BasicTopicInfo("admin", "a-1", 3), admin.findTopic("admin", "a-1"));
        assertNull(admin.findTopic("admin", "missing"));
        // The wildcard "a-*" matches a-1 and a-2 but not b-1.
        assertEquals(Set.of(new BasicTopicInfo("admin", "a-1", 3), new BasicTopicInfo("admin", "a-2", 1)),
                admin.findTopicsByWildcard("admin", "a-*"));

        new JfbusEventingClient(TestClients.brokerClient(broker))
                .createProducer("admin", "b-1", byte[].class, String.class, null, null).send(new byte[]{1});
        assertTrue(admin.deleteAllEvents("admin", "b-1"));
        // A second delete on the same topic returns false, and the same holds for deleteTopic
        // below.
        assertFalse(admin.deleteAllEvents("admin", "b-1"));
        assertTrue(admin.deleteTopic("admin", "b-1"));
        assertFalse(admin.deleteTopic("admin", "b-1"));
    }

    @Test
    void closesConsumersRemovesSubscriptionsAndMutatesHeaders() {
        admin.createTopic("ns", "closing", 1);
        JfbusBrokerClient client = TestClients.brokerClient(broker);
        RegisterConsumerRequest request = new RegisterConsumerRequest();
        request.setTopics(List.of("closing"));
        request.setWildcard(false);
        request.setInitialPosition(RegisterConsumerRequest.InitialPositionEnum.EARLIEST);
        RegisterConsumerResponse consumer = client.subscribe("ns", "closing-sub", request);

        client.closeConsumer("ns", "closing-sub", "closing", consumer.getConsumerId());
        // Receiving with the consumer id after closeConsumer gets a 404 from the broker.
        assertThrows(HttpClientErrorException.NotFound.class, () -> client.receive("ns", "closing-sub",
                consumer.getConsumerId(), consumer.getConsumerGroupId(), Duration.ZERO, 10, null, null));
        assertTrue(client.removeSubscription("ns", "closing-sub"));
        assertFalse(client.removeSubscription("ns", "closing-sub"));

        AtomicInteger calls = new AtomicInteger();
        // Fixed headers are layered first and a supplier second. The supplier runs on each
        // request, which is why X-Call reads 1 and then 2.
        JfbusBrokerClient mutated = client.mutate(Map.of("X-Fixed", "fixed"))
                .mutate(() -> Map.of("X-Fixed", "dynamic", "X-Call", Integer.toString(calls.incrementAndGet())));
        mutated.findTopicByName("ns", "closing");
        mutated.findTopicByName("ns", "closing");
        List<JfbusBrokerStandIn.Request> lookups = requestsTo("/admin/topics/ns/closing");
        // The supplier also returns X-Fixed as "dynamic", yet the request carries "fixed", the
        // value from the first mutate.
        assertEquals("fixed", lookups.getLast().headers().get("X-Fixed"));
        assertEquals("1", lookups.get(lookups.size() - 2).headers().get("X-Call"));
        assertEquals("2", lookups.getLast().headers().get("X-Call"));
    }
}
