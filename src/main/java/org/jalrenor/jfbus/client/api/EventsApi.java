/*
 * Turns five event-bus HTTP operations into Java calls over one shared ApiClient: acknowledging,
 * publishing and reading events, and registering consumers and producers. Each operation has a
 * private request builder that rejects null required arguments, puts arguments into path
 * variables, query entries and an optional JSON body, and passes everything to
 * apiClient.invokeAPI, which returns a RestClient.ResponseSpec. Three public variants sit on each
 * builder: one reads the decoded body, one returns a ResponseEntity with status and headers, and
 * one hands back the unread ResponseSpec. The only state is the apiClient field, which is read on
 * every call, so replacing it through setApiClient changes the client used by all later calls.
 */
package org.jalrenor.jfbus.client.api;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalrenor.jfbus.client.ApiClient;
import org.jalrenor.jfbus.client.model.EventToReceive;
import org.jalrenor.jfbus.client.model.EventToSend;
import org.jalrenor.jfbus.client.model.RegisterConsumerRequest;
import org.jalrenor.jfbus.client.model.RegisterConsumerResponse;
import org.jalrenor.jfbus.client.model.RegisterProducerRequest;
import org.jalrenor.jfbus.client.model.RegisterProducerResponse;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientResponseException;

/**
 * Holds no per-request data: every call rebuilds its path, query, header, cookie and form maps
 * from scratch, and the client reference is the only field.
 */
public class EventsApi {
    /**
     * This field is not final because setApiClient can replace it. Each request builder
     * dereferences it when called, so a null here fails every operation with a
     * NullPointerException at its first apiClient call, after the argument checks have passed.
     */
    private ApiClient apiClient;

    /**
     * Creates its own ApiClient with that class's no-argument constructor, so base URL and HTTP
     * settings are whatever that constructor sets up.
     */
    public EventsApi() {
        this(new ApiClient());
    }

    /**
     * Stores the given client without checking it; a null is accepted here and only shows up when
     * an operation runs.
     */
    public EventsApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    /**
     * Takes effect for every later call on this instance, because each builder reads the field at
     * call time and keeps no earlier copy.
     */
    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Checks the acknowledgement arguments and prepares a POST to
     * /events/acknowledge/{namespace}/{subscriptionName}, sending every other argument as a query
     * entry and no body. For example, namespace "ns", subscriptionName "sub", topic "t", partition
     * 0, eventId 42 and consumer 7 target /events/acknowledge/ns/sub, with query names topic,
     * partition, event-id, consumer, is-last-in-batch, negative and tenant.
     */
    private RestClient.ResponseSpec acknowledgeEventsRequestCreation(@Nonnull String namespace, @Nonnull String subscriptionName, @Nonnull String topic, @Nonnull Integer partition, @Nonnull Long eventId, @Nonnull Long consumer, @Nullable Boolean isLastInBatch, @Nullable Boolean negative, @Nullable String tenant) throws RestClientResponseException {
        // An acknowledgement has no request body, so all its data travels in the path and the
        // query string.
        Object postBody = null;
        // Required arguments are checked in declaration order, and the first null one wins. It
        // raises a RestClientResponseException built locally with status 400, its reason phrase
        // and null headers and body, so no request is sent. The optional isLastInBatch, negative
        // and tenant are never checked.
        if (namespace == null) {
            throw new RestClientResponseException("Missing the required parameter 'namespace' when calling acknowledgeEvents", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        if (subscriptionName == null) {
            throw new RestClientResponseException("Missing the required parameter 'subscriptionName' when calling acknowledgeEvents", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        if (topic == null) {
            throw new RestClientResponseException("Missing the required parameter 'topic' when calling acknowledgeEvents", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        if (partition == null) {
            throw new RestClientResponseException("Missing the required parameter 'partition' when calling acknowledgeEvents", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        if (eventId == null) {
            throw new RestClientResponseException("Missing the required parameter 'eventId' when calling acknowledgeEvents", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        if (consumer == null) {
            throw new RestClientResponseException("Missing the required parameter 'consumer' when calling acknowledgeEvents", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        // create path and map variables
        final Map<String, Object> pathParams = new HashMap<String, Object>();
        // Keys must equal the brace names in the URL template given to invokeAPI below, because
        // that is how the namespace and subscription name reach the path.
        pathParams.put("namespace", namespace);
        pathParams.put("subscriptionName", subscriptionName);

        // The header, cookie and form maps stay empty for this operation but are still created,
        // because invokeAPI takes all of them as positional arguments.
        final MultiValueMap<String, String> localVarQueryParams = new LinkedMultiValueMap<String, String>();
        final HttpHeaders headerParams = new HttpHeaders();
        final MultiValueMap<String, String> cookieParams = new LinkedMultiValueMap<String, String>();
        final MultiValueMap<String, Object> formParams = new LinkedMultiValueMap<String, Object>();
        // Each entry comes from apiClient.parameterToMultiValueMap and is merged into a
        // LinkedMultiValueMap, which keeps insertion order, so the query names appear in the
        // sequence added here.
        localVarQueryParams.putAll(apiClient.parameterToMultiValueMap(null, "topic", topic));
        localVarQueryParams.putAll(apiClient.parameterToMultiValueMap(null, "partition", partition));
        // Wire names are hyphenated and differ from the Java names: eventId goes out as event-id
        // and isLastInBatch as is-last-in-batch.
        localVarQueryParams.putAll(apiClient.parameterToMultiValueMap(null, "event-id", eventId));
        localVarQueryParams.putAll(apiClient.parameterToMultiValueMap(null, "consumer", consumer));
        // Optional values are passed through as given, possibly null. parameterToMultiValueMap
        // decides what a null becomes in the query.
        localVarQueryParams.putAll(apiClient.parameterToMultiValueMap(null, "is-last-in-batch", isLastInBatch));
        localVarQueryParams.putAll(apiClient.parameterToMultiValueMap(null, "negative", negative));
        localVarQueryParams.putAll(apiClient.parameterToMultiValueMap(null, "tenant", tenant));
        // No Accept types are listed because the reply is read as Void, so selectHeaderAccept
        // receives an empty array.
        final String[] localVarAccepts = {

        };

        final List<MediaType> localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);

        // This array is also empty, because there is no request body whose type needs declaring.
        final String[] localVarContentTypes = {

        };

        final MediaType localVarContentType = apiClient.selectHeaderContentType(localVarContentTypes);

        // No authentication scheme names are given. The same empty array is passed for every
        // operation in this class.
        String[] localVarAuthNames = new String[]{

        };

        // This reference is handed to invokeAPI. The public wrappers create their own Void
        // reference to read the response.
        ParameterizedTypeReference<Void> localVarReturnType = new ParameterizedTypeReference<Void>() {
        };
        // Returns the ResponseSpec from invokeAPI without reading it, so each public variant
        // chooses how the response is consumed.
        return apiClient.invokeAPI("/events/acknowledge/{namespace}/{subscriptionName}", HttpMethod.POST, pathParams, localVarQueryParams, postBody, headerParams, cookieParams, formParams, localVarAccept, localVarContentType, localVarAuthNames, localVarReturnType);
    }

    /**
     * Throws away the Void result of body. A failure can only show up as an exception, either from
     * the argument checks or from reading the response.
     */
    public void acknowledgeEvents(@Nonnull String namespace, @Nonnull String subscriptionName, @Nonnull String topic, @Nonnull Integer partition, @Nonnull Long eventId, @Nonnull Long consumer, @Nullable Boolean isLastInBatch, @Nullable Boolean negative, @Nullable String tenant) throws RestClientResponseException {
        ParameterizedTypeReference<Void> localVarReturnType = new ParameterizedTypeReference<Void>() {
        };
        acknowledgeEventsRequestCreation(namespace, subscriptionName, topic, partition, eventId, consumer, isLastInBatch, negative, tenant).body(localVarReturnType);
    }

    /**
     * Sends the same request, but toEntity also returns the response status and headers alongside
     * the empty Void body.
     */
    public ResponseEntity<Void> acknowledgeEventsWithHttpInfo(@Nonnull String namespace, @Nonnull String subscriptionName, @Nonnull String topic, @Nonnull Integer partition, @Nonnull Long eventId, @Nonnull Long consumer, @Nullable Boolean isLastInBatch, @Nullable Boolean negative, @Nullable String tenant) throws RestClientResponseException {
        ParameterizedTypeReference<Void> localVarReturnType = new ParameterizedTypeReference<Void>() {
        };
        return acknowledgeEventsRequestCreation(namespace, subscriptionName, topic, partition, eventId, consumer, isLastInBatch, negative, tenant).toEntity(localVarReturnType);
    }

    /**
     * Returns the unread ResponseSpec, so the caller can add onStatus handlers or choose its own
     * body type. The argument checks have already run, so a null required argument throws here,
     * not later.
     */
    public RestClient.ResponseSpec acknowledgeEventsWithResponseSpec(@Nonnull String namespace, @Nonnull String subscriptionName, @Nonnull String topic, @Nonnull Integer partition, @Nonnull Long eventId, @Nonnull Long consumer, @Nullable Boolean isLastInBatch, @Nullable Boolean negative, @Nullable String tenant) throws RestClientResponseException {
        return acknowledgeEventsRequestCreation(namespace, subscriptionName, topic, partition, eventId, consumer, isLastInBatch, negative, tenant);
    }

    /**
     * Prepares a POST to /events/send/{namespace}/{topicName} with the event list as the JSON body
     * and producer and tenant as optional query entries. The reply is decoded as a list of Long
     * values.
     */
    private RestClient.ResponseSpec publishEventsRequestCreation(@Nonnull String namespace, @Nonnull String topicName, @Nonnull List<EventToSend> eventToSend, @Nullable Long producer, @Nullable String tenant) throws RestClientResponseException {
        // The list the caller passed becomes the body object as given.
        Object postBody = eventToSend;
        if (namespace == null) {
            throw new RestClientResponseException("Missing the required parameter 'namespace' when calling publishEvents", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        if (topicName == null) {
            throw new RestClientResponseException("Missing the required parameter 'topicName' when calling publishEvents", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        // Only null is rejected. An empty list passes this check and is sent, and the server
        // decides what an empty batch means.
        if (eventToSend == null) {
            throw new RestClientResponseException("Missing the required parameter 'eventToSend' when calling publishEvents", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        // create path and map variables
        final Map<String, Object> pathParams = new HashMap<String, Object>();
        pathParams.put("namespace", namespace);
        pathParams.put("topicName", topicName);

        final MultiValueMap<String, String> localVarQueryParams = new LinkedMultiValueMap<String, String>();
        final HttpHeaders headerParams = new HttpHeaders();
        final MultiValueMap<String, String> cookieParams = new LinkedMultiValueMap<String, String>();
        final MultiValueMap<String, Object> formParams = new LinkedMultiValueMap<String, Object>();
        // producer is optional here, while consumer must be non-null in acknowledgeEvents and
        // readEvents.
        localVarQueryParams.putAll(apiClient.parameterToMultiValueMap(null, "producer", producer));
        localVarQueryParams.putAll(apiClient.parameterToMultiValueMap(null, "tenant", tenant));
        // JSON is used both ways: the body is declared as application/json, and the Long list is
        // expected back as application/json.
        final String[] localVarAccepts = {
                "application/json"
        };
        final List<MediaType> localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
        final String[] localVarContentTypes = {
                "application/json"
        };
        final MediaType localVarContentType = apiClient.selectHeaderContentType(localVarContentTypes);

        String[] localVarAuthNames = new String[]{

        };
        // The anonymous subclass records List<Long> as the full generic type, so the decoded
        // elements are Long and not untyped values.
        ParameterizedTypeReference<List<Long>> localVarReturnType = new ParameterizedTypeReference<List<Long>>() {
        };

        return apiClient.invokeAPI("/events/send/{namespace}/{topicName}", HttpMethod.POST, pathParams, localVarQueryParams, postBody, headerParams, cookieParams, formParams, localVarAccept, localVarContentType, localVarAuthNames, localVarReturnType);
    }

    /**
     * Returns the List<Long> decoded from the reply body of the single POST.
     */
    public List<Long> publishEvents(@Nonnull String namespace, @Nonnull String topicName, @Nonnull List<EventToSend> eventToSend, @Nullable Long producer, @Nullable String tenant) throws RestClientResponseException {
        ParameterizedTypeReference<List<Long>> localVarReturnType = new ParameterizedTypeReference<List<Long>>() {
        };
        return publishEventsRequestCreation(namespace, topicName, eventToSend, producer, tenant).body(localVarReturnType);
    }


    /**
     * Works like publishEvents but keeps the status code and headers next to the decoded list.
     */
    public ResponseEntity<List<Long>> publishEventsWithHttpInfo(@Nonnull String namespace, @Nonnull String topicName, @Nonnull List<EventToSend> eventToSend, @Nullable Long producer, @Nullable String tenant) throws RestClientResponseException {
        ParameterizedTypeReference<List<Long>> localVarReturnType = new ParameterizedTypeReference<List<Long>>() {
        };
        return publishEventsRequestCreation(namespace, topicName, eventToSend, producer, tenant).toEntity(localVarReturnType);
    }


    /**
     * Returns the unread ResponseSpec for callers that need their own error handling or response
     * type.
     */
    public RestClient.ResponseSpec publishEventsWithResponseSpec(@Nonnull String namespace, @Nonnull String topicName, @Nonnull List<EventToSend> eventToSend, @Nullable Long producer, @Nullable String tenant) throws RestClientResponseException {
        return publishEventsRequestCreation(namespace, topicName, eventToSend, producer, tenant);
    }


    /**
     * Prepares a GET to /events/receive/{namespace}/{subscriptionName}. group and consumer are
     * required, while maxEvents, minEvents, timeout and ackTimeout are optional query entries, and
     * the reply is decoded as a list of EventToReceive.
     */
    private RestClient.ResponseSpec readEventsRequestCreation(@Nonnull String namespace, @Nonnull String subscriptionName, @Nonnull Integer group, @Nonnull Long consumer, @Nullable Integer maxEvents, @Nullable Integer minEvents, @Nullable Duration timeout, @Nullable Duration ackTimeout) throws RestClientResponseException {
        // A GET carries no body, so postBody stays null and the content-type array further down is
        // empty.
        Object postBody = null;

        if (namespace == null) {
            throw new RestClientResponseException("Missing the required parameter 'namespace' when calling readEvents", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        if (subscriptionName == null) {
            throw new RestClientResponseException("Missing the required parameter 'subscriptionName' when calling readEvents", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        if (group == null) {
            throw new RestClientResponseException("Missing the required parameter 'group' when calling readEvents", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        if (consumer == null) {
            throw new RestClientResponseException("Missing the required parameter 'consumer' when calling readEvents", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        // create path and map variables
        final Map<String, Object> pathParams = new HashMap<String, Object>();
        pathParams.put("namespace", namespace);
        pathParams.put("subscriptionName", subscriptionName);

        final MultiValueMap<String, String> localVarQueryParams = new LinkedMultiValueMap<String, String>();
        final HttpHeaders headerParams = new HttpHeaders();
        final MultiValueMap<String, String> cookieParams = new LinkedMultiValueMap<String, String>();
        final MultiValueMap<String, Object> formParams = new LinkedMultiValueMap<String, Object>();
        // Query names are hyphenated again: maxEvents goes out as max-events, minEvents as
        // min-events and ackTimeout as ack-timeout.
        localVarQueryParams.putAll(apiClient.parameterToMultiValueMap(null, "group", group));
        localVarQueryParams.putAll(apiClient.parameterToMultiValueMap(null, "consumer", consumer));
        localVarQueryParams.putAll(apiClient.parameterToMultiValueMap(null, "max-events", maxEvents));
        localVarQueryParams.putAll(apiClient.parameterToMultiValueMap(null, "min-events", minEvents));
        // The Duration objects are passed to parameterToMultiValueMap unchanged, so their text in
        // the URL is whatever that method makes of them.
        localVarQueryParams.putAll(apiClient.parameterToMultiValueMap(null, "timeout", timeout));
        localVarQueryParams.putAll(apiClient.parameterToMultiValueMap(null, "ack-timeout", ackTimeout));
        // Only the reply is typed as JSON; the request side declares nothing.
        final String[] localVarAccepts = {
                "application/json"
        };
        final List<MediaType> localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);

        final String[] localVarContentTypes = {};
        final MediaType localVarContentType = apiClient.selectHeaderContentType(localVarContentTypes);

        String[] localVarAuthNames = new String[]{

        };
        ParameterizedTypeReference<List<EventToReceive>> localVarReturnType = new ParameterizedTypeReference<List<EventToReceive>>() {
        };
        // For namespace "ns" and subscriptionName "sub" the path becomes /events/receive/ns/sub,
        // and group, consumer and the optional limits follow as query entries.
        return apiClient.invokeAPI("/events/receive/{namespace}/{subscriptionName}", HttpMethod.GET, pathParams, localVarQueryParams, postBody, headerParams, cookieParams, formParams, localVarAccept, localVarContentType, localVarAuthNames, localVarReturnType);
    }

    /**
     * Returns the decoded event list. maxEvents, minEvents and both timeouts are only forwarded;
     * nothing here enforces them on the result.
     */
    public List<EventToReceive> readEvents(@Nonnull String namespace, @Nonnull String subscriptionName, @Nonnull Integer group, @Nonnull Long consumer, @Nullable Integer maxEvents, @Nullable Integer minEvents, @Nullable Duration timeout, @Nullable Duration ackTimeout) throws RestClientResponseException {
        ParameterizedTypeReference<List<EventToReceive>> localVarReturnType = new ParameterizedTypeReference<List<EventToReceive>>() {
        };
        return readEventsRequestCreation(namespace, subscriptionName, group, consumer, maxEvents, minEvents, timeout, ackTimeout).body(localVarReturnType);
    }

    /**
     * Sends the same GET and keeps the status and headers next to the decoded event list.
     */
    public ResponseEntity<List<EventToReceive>> readEventsWithHttpInfo(@Nonnull String namespace, @Nonnull String subscriptionName, @Nonnull Integer group, @Nonnull Long consumer, @Nullable Integer maxEvents, @Nullable Integer minEvents, @Nullable Duration timeout, @Nullable Duration ackTimeout) throws RestClientResponseException {
        ParameterizedTypeReference<List<EventToReceive>> localVarReturnType = new ParameterizedTypeReference<List<EventToReceive>>() {
        };
        return readEventsRequestCreation(namespace, subscriptionName, group, consumer, maxEvents, minEvents, timeout, ackTimeout).toEntity(localVarReturnType);
    }


    /**
     * Returns the unread ResponseSpec. The builder's null checks run before it is returned.
     */
    public RestClient.ResponseSpec readEventsWithResponseSpec(@Nonnull String namespace, @Nonnull String subscriptionName, @Nonnull Integer group, @Nonnull Long consumer, @Nullable Integer maxEvents, @Nullable Integer minEvents, @Nullable Duration timeout, @Nullable Duration ackTimeout) throws RestClientResponseException {
        return readEventsRequestCreation(namespace, subscriptionName, group, consumer, maxEvents, minEvents, timeout, ackTimeout);
    }

    /**
     * Prepares a POST to /events/subscribe/{namespace}/{subscriptionName} with the
     * RegisterConsumerRequest as the JSON body and no query entries. The reply is decoded into a
     * RegisterConsumerResponse.
     */
    private RestClient.ResponseSpec registerConsumerRequestCreation(@Nonnull String namespace, @Nonnull String subscriptionName, @Nonnull RegisterConsumerRequest registerConsumerRequest) throws RestClientResponseException {
        Object postBody = registerConsumerRequest;
        if (namespace == null) {
            throw new RestClientResponseException("Missing the required parameter 'namespace' when calling registerConsumer", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }
        if (subscriptionName == null) {
            throw new RestClientResponseException("Missing the required parameter 'subscriptionName' when calling registerConsumer", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        if (registerConsumerRequest == null) {
            throw new RestClientResponseException("Missing the required parameter 'registerConsumerRequest' when calling registerConsumer", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        // create path and map variables
        final Map<String, Object> pathParams = new HashMap<String, Object>();
        pathParams.put("namespace", namespace);
        pathParams.put("subscriptionName", subscriptionName);

        final MultiValueMap<String, String> localVarQueryParams = new LinkedMultiValueMap<String, String>();
        final HttpHeaders headerParams = new HttpHeaders();
        final MultiValueMap<String, String> cookieParams = new LinkedMultiValueMap<String, String>();
        final MultiValueMap<String, Object> formParams = new LinkedMultiValueMap<String, Object>();
        // This is the only operation with no parameterToMultiValueMap call, so its query map
        // reaches invokeAPI empty.
        final String[] localVarAccepts = {
                "application/json"
        };
        final List<MediaType> localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
        final String[] localVarContentTypes = {
                "application/json"
        };
        final MediaType localVarContentType = apiClient.selectHeaderContentType(localVarContentTypes);

        String[] localVarAuthNames = new String[]{

        };
        ParameterizedTypeReference<RegisterConsumerResponse> localVarReturnType = new ParameterizedTypeReference<RegisterConsumerResponse>() {
        };
        // Consumers register under /events/subscribe with the same two path keys that reads use
        // under /events/receive.
        return apiClient.invokeAPI("/events/subscribe/{namespace}/{subscriptionName}", HttpMethod.POST, pathParams, localVarQueryParams, postBody, headerParams, cookieParams, formParams, localVarAccept, localVarContentType, localVarAuthNames, localVarReturnType);
    }

    /**
     * Returns the RegisterConsumerResponse decoded from the JSON reply.
     */
    public RegisterConsumerResponse registerConsumer(@Nonnull String namespace, @Nonnull String subscriptionName, @Nonnull RegisterConsumerRequest registerConsumerRequest) throws RestClientResponseException {
        ParameterizedTypeReference<RegisterConsumerResponse> localVarReturnType = new ParameterizedTypeReference<RegisterConsumerResponse>() {
        };
        return registerConsumerRequestCreation(namespace, subscriptionName, registerConsumerRequest).body(localVarReturnType);
    }

    /**
     * Keeps the status and headers together with the decoded RegisterConsumerResponse.
     */
    public ResponseEntity<RegisterConsumerResponse> registerConsumerWithHttpInfo(@Nonnull String namespace, @Nonnull String subscriptionName, @Nonnull RegisterConsumerRequest registerConsumerRequest) throws RestClientResponseException {
        ParameterizedTypeReference<RegisterConsumerResponse> localVarReturnType = new ParameterizedTypeReference<RegisterConsumerResponse>() {
        };
        return registerConsumerRequestCreation(namespace, subscriptionName, registerConsumerRequest).toEntity(localVarReturnType);
    }

    /**
     * Returns the unread ResponseSpec once the three null checks have passed.
     */
    public RestClient.ResponseSpec registerConsumerWithResponseSpec(@Nonnull String namespace, @Nonnull String subscriptionName, @Nonnull RegisterConsumerRequest registerConsumerRequest) throws RestClientResponseException {
        return registerConsumerRequestCreation(namespace, subscriptionName, registerConsumerRequest);
    }

    /**
     * Prepares a POST to /events/producer/{namespace}/{topicName} with the RegisterProducerRequest
     * as the JSON body and tenant as its one optional query entry. The reply is decoded into a
     * RegisterProducerResponse.
     */
    private RestClient.ResponseSpec registerProducerRequestCreation(@Nonnull String namespace, @Nonnull String topicName, @Nonnull RegisterProducerRequest registerProducerRequest, @Nullable String tenant) throws RestClientResponseException {
        Object postBody = registerProducerRequest;
        if (namespace == null) {
            throw new RestClientResponseException("Missing the required parameter 'namespace' when calling registerProducer", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        if (topicName == null) {
            throw new RestClientResponseException("Missing the required parameter 'topicName' when calling registerProducer", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        if (registerProducerRequest == null) {
            throw new RestClientResponseException("Missing the required parameter 'registerProducerRequest' when calling registerProducer", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        // create path and map variables
        final Map<String, Object> pathParams = new HashMap<String, Object>();
        pathParams.put("namespace", namespace);
        pathParams.put("topicName", topicName);

        final MultiValueMap<String, String> localVarQueryParams = new LinkedMultiValueMap<String, String>();
        final HttpHeaders headerParams = new HttpHeaders();
        final MultiValueMap<String, String> cookieParams = new LinkedMultiValueMap<String, String>();
        final MultiValueMap<String, Object> formParams = new LinkedMultiValueMap<String, Object>();
        // tenant is the only query entry. registerConsumer, by contrast, sends no tenant.
        localVarQueryParams.putAll(apiClient.parameterToMultiValueMap(null, "tenant", tenant));

        // These are the same one-element JSON arrays as in the multi-line forms above, written on
        // a single line.
        final String[] localVarAccepts = {"application/json"};
        final List<MediaType> localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
        final String[] localVarContentTypes = {"application/json"};
        final MediaType localVarContentType = apiClient.selectHeaderContentType(localVarContentTypes);
        String[] localVarAuthNames = new String[]{};
        ParameterizedTypeReference<RegisterProducerResponse> localVarReturnType = new ParameterizedTypeReference<RegisterProducerResponse>() {
        };
        // A producer is registered against a topic name in the path, while a consumer is
        // registered against a subscription name.
        return apiClient.invokeAPI("/events/producer/{namespace}/{topicName}", HttpMethod.POST, pathParams, localVarQueryParams, postBody, headerParams, cookieParams, formParams, localVarAccept, localVarContentType, localVarAuthNames, localVarReturnType);
    }

    /**
     * Returns the RegisterProducerResponse decoded from the JSON reply.
     */
    public RegisterProducerResponse registerProducer(@Nonnull String namespace, @Nonnull String topicName, @Nonnull RegisterProducerRequest registerProducerRequest, @Nullable String tenant) throws RestClientResponseException {
        ParameterizedTypeReference<RegisterProducerResponse> localVarReturnType = new ParameterizedTypeReference<RegisterProducerResponse>() {
        };
        return registerProducerRequestCreation(namespace, topicName, registerProducerRequest, tenant).body(localVarReturnType);
    }

    /**
     * Keeps the status and headers together with the decoded RegisterProducerResponse.
     */
    public ResponseEntity<RegisterProducerResponse> registerProducerWithHttpInfo(@Nonnull String namespace, @Nonnull String topicName, @Nonnull RegisterProducerRequest registerProducerRequest, @Nullable String tenant) throws RestClientResponseException {
        ParameterizedTypeReference<RegisterProducerResponse> localVarReturnType = new ParameterizedTypeReference<RegisterProducerResponse>() {
        };
        return registerProducerRequestCreation(namespace, topicName, registerProducerRequest, tenant).toEntity(localVarReturnType);
    }

    /**
     * Returns the unread ResponseSpec so the caller controls status handling and decoding.
     */
    public RestClient.ResponseSpec registerProducerWithResponseSpec(@Nonnull String namespace, @Nonnull String topicName, @Nonnull RegisterProducerRequest registerProducerRequest, @Nullable String tenant) throws RestClientResponseException {
        return registerProducerRequestCreation(namespace, topicName, registerProducerRequest, tenant);
    }
}
