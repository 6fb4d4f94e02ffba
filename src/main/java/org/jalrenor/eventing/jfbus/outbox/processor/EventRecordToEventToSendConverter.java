package org.jalrenor.eventing.jfbus.outbox.processor;

import java.util.List;

import lombok.experimental.UtilityClass;

import org.jalrenor.eventing.jfbus.outbox.dto.EventRecord;
import org.jalrenor.eventing.jfbus.outbox.mapper.EventToSendSerializer;
import org.jalrenor.jfbus.client.model.EventToSend;

/**
 * Utility class for converting EventRecord objects (outbox format) to EventToSend objects (API format).
 * <p>
 * This converter deserializes the event data as stored in the outbox and converts it to the
 * EventToSend format required by the JFBus API.
 * <p>
 * Thread-safe: all methods are stateless.
 */
@UtilityClass
public class EventRecordToEventToSendConverter {

    /**
     * Converts an EventRecord to an EventToSend object.
     * <p>
     * The EventToSend is deserialized from the eventData field of the EventRecord.
     *
     * @param eventRecord the event record to convert
     * @return the converted EventToSend object
     */
    public static EventToSend convert(EventRecord eventRecord) {
        // A null record fails here with a NullPointerException. The list overload does not filter
        // out null elements, so one null entry fails the whole list.
        return EventToSendSerializer.deserialize(eventRecord.getEventData());
    }

    /**
     * Converts a list of EventRecords to a list of EventToSend objects.
     * <p>
     * This is a convenience method that applies {@link #convert(EventRecord)} to each element.
     *
     * @param eventRecords the list of event records to convert
     * @return a list of converted EventToSend objects, or an empty list for null or empty input
     */
    public static List<EventToSend> convert(List<EventRecord> eventRecords) {
        // Null and empty input both give an immutable empty list, so callers never need a null
        // check.
        if (eventRecords == null || eventRecords.isEmpty()) {
            return List.of();
        }
        // The output keeps the input order and is unmodifiable, because Stream.toList is used.
        return eventRecords.stream()
                .map(EventRecordToEventToSendConverter::convert)
                .toList();
    }
}
