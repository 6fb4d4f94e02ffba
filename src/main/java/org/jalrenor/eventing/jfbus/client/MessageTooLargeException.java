package org.jalrenor.eventing.jfbus.client;

/**
 * Thrown when an event being published exceeds the configured maximum message size.
 *
 * <p>The default limit is 1 MiB
 * ({@link MessageSizeValidator#DEFAULT_MAX_MESSAGE_BYTES}).
 *
 * <p>When this exception is thrown the request is <em>not</em> sent — the check runs
 * client-side in {@link JfbusBrokerRestClient#send} and
 * {@link JfbusBrokerRestClient#sendViaOutbox} before anything is published, and the whole
 * batch of that call is rejected.
 */
public class MessageTooLargeException extends RuntimeException {

    private final int messageIndex;
    private final long actualSize;
    private final long maxSize;

    /**
     * messageIndex is the zero-based position in the validated list, giving for example "message 2
     * exceeds maximum size: 1048577 bytes > 1048576 bytes limit".
     */
    public MessageTooLargeException(int messageIndex, long actualSize, long maxSize) {
        super(String.format(
                "message %d exceeds maximum size: %d bytes > %d bytes limit",
                messageIndex, actualSize, maxSize));
        this.messageIndex = messageIndex;
        this.actualSize = actualSize;
        this.maxSize = maxSize;
    }

    public int getMessageIndex() {
        return messageIndex;
    }

    public long getActualSize() {
        return actualSize;
    }

    public long getMaxSize() {
        return maxSize;
    }
}
