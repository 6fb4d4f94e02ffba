/*
 * Sends admin requests to the broker through one shared ApiClient. Each public method calls its
 * private builder, which rejects null required arguments with a locally made 400
 * RestClientResponseException. The builder then fills the path variables and at most one query
 * value, picks Accept and Content-Type, and hands everything to ApiClient.invokeAPI. The public
 * method reads the response body as the type it expects: Void, Boolean, Long, Topic or a list of
 * topics. The ApiClient's base path and its RestClient's settings therefore decide where and how
 * every request here goes.
 */
package org.jalrenor.jfbus.client.api;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalrenor.jfbus.client.ApiClient;
import org.jalrenor.jfbus.client.model.CloseConsumerRequest;
import org.jalrenor.jfbus.client.model.CreateTopicRequest;
import org.jalrenor.jfbus.client.model.Topic;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientResponseException;

/**
 * Client for the admin endpoints: topics, subscriptions and consumers. Like {@link EventsApi}, each
 * operation has a private builder; only the body-returning variant is public.
 */
public class AdminApi {
    /**
     * Shared with other API classes, not owned; changing its base path moves every admin call
     * along with it.
     */
    private final ApiClient apiClient;

    /**
     * The client is stored as given with no null check, so a null client fails only on the first
     * call.
     */
    public AdminApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Builds the close request. The request object becomes the JSON body and tenant is the only
     * query value; the path has no variables.
     */
    private RestClient.ResponseSpec closeConsumerRequestCreation(@Nonnull CloseConsumerRequest closeConsumerRequest, @Nullable String tenant) throws RestClientResponseException {
        Object postBody = closeConsumerRequest;
        // A null request is refused here, before anything is sent. It gets a 400 status, which
        // RetryableHttpClassifier counts as permanent, so callers using it will not retry the
        // call.
        if (closeConsumerRequest == null) {
            throw new RestClientResponseException("Missing the required parameter 'closeConsumerRequest' when calling closeConsumer", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        // create path and map variables
        final Map<String, Object> pathParams = new HashMap<String, Object>();

        final MultiValueMap<String, String> localVarQueryParams = new LinkedMultiValueMap<String, String>();
        final HttpHeaders headerParams = new HttpHeaders();
        final MultiValueMap<String, String> cookieParams = new LinkedMultiValueMap<String, String>();
        final MultiValueMap<String, Object> formParams = new LinkedMultiValueMap<String, Object>();
        // A null tenant gives an empty map, so the URL has no query string. For tenant "t1",
        // invokeAPI appends ?tenant={query0} and binds query0 to "t1"; the number is 0 because no
        // path variables come before it.
        localVarQueryParams.putAll(apiClient.parameterToMultiValueMap(null, "tenant", tenant));
        // An empty list joins to an empty string, which parses to no media types, so invokeAPI
        // sends no Accept header for this call.
        final String[] localVarAccepts = {};
        final List<MediaType> localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
        // Content-Type is JSON; invokeAPI sets it only because this call has a non-null body.
        final String[] localVarContentTypes = {"application/json"};
        final MediaType localVarContentType = apiClient.selectHeaderContentType(localVarContentTypes);
        String[] localVarAuthNames = new String[]{};
        ParameterizedTypeReference<Void> localVarReturnType = new ParameterizedTypeReference<Void>() {
        };
        // The path has no templates, so the URL is the base path, with any trailing slash dropped,
        // followed by /admin/consumers/close.
        return apiClient.invokeAPI("/admin/consumers/close", HttpMethod.POST, pathParams, localVarQueryParams, postBody, headerParams, cookieParams, formParams, localVarAccept, localVarContentType, localVarAuthNames, localVarReturnType);
    }

    /**
     * Closes one consumer of a subscription. The only optional query value is tenant.
     */
    public void closeConsumer(@Nonnull CloseConsumerRequest closeConsumerRequest, @Nullable String tenant) throws RestClientResponseException {
        // A Void reference makes the body read below discard whatever the server returns.
        ParameterizedTypeReference<Void> localVarReturnType = new ParameterizedTypeReference<Void>() {
        };
        // Reading the body is where an error status surfaces: with RestClient's default status
        // handling, a 4xx or 5xx answer is thrown here as a RestClientResponseException subclass.
        closeConsumerRequestCreation(closeConsumerRequest, tenant).body(localVarReturnType);
    }

    /**
     * Builds the subscription DELETE: both names are required, both become path variables, and the
     * request has no body.
     */
    private RestClient.ResponseSpec deleteSubscriptionByNameRequestCreation(@Nonnull String namespace, @Nonnull String subscriptionName) throws RestClientResponseException {
        Object postBody = null;
        // The required arguments are checked in order, so when both are null the error message
        // names namespace.
        if (namespace == null) {
            throw new RestClientResponseException("Missing the required parameter 'namespace' when calling deleteSubscriptionByName", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        // Checked only after namespace has passed, so the message names subscriptionName only when
        // it is the sole missing value.
        if (subscriptionName == null) {
            throw new RestClientResponseException("Missing the required parameter 'subscriptionName' when calling deleteSubscriptionByName", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        // create path and map variables
        final Map<String, Object> pathParams = new HashMap<String, Object>();
        // These keys must match the {namespace} and {subscriptionName} placeholders in the path,
        // or the template cannot be expanded.
        pathParams.put("namespace", namespace);
        pathParams.put("subscriptionName", subscriptionName);

        final MultiValueMap<String, String> localVarQueryParams = new LinkedMultiValueMap<String, String>();
        final HttpHeaders headerParams = new HttpHeaders();
        final MultiValueMap<String, String> cookieParams = new LinkedMultiValueMap<String, String>();
        final MultiValueMap<String, Object> formParams = new LinkedMultiValueMap<String, Object>();
        // Accept is JSON because the answer is a JSON boolean.
        final String[] localVarAccepts = {"application/json"};
        final List<MediaType> localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
        // No content types are given, so selectHeaderContentType falls back to JSON. Because the
        // body is null, invokeAPI never sets that type on the request.
        final String[] localVarContentTypes = {};
        final MediaType localVarContentType = apiClient.selectHeaderContentType(localVarContentTypes);
        String[] localVarAuthNames = new String[]{};
        ParameterizedTypeReference<Boolean> localVarReturnType = new ParameterizedTypeReference<Boolean>() {
        };
        // For example, namespace "ns" and subscriptionName "sub" expand to
        // /admin/subscriptions/ns/sub after the base path.
        return apiClient.invokeAPI("/admin/subscriptions/{namespace}/{subscriptionName}", HttpMethod.DELETE, pathParams, localVarQueryParams, postBody, headerParams, cookieParams, formParams, localVarAccept, localVarContentType, localVarAuthNames, localVarReturnType);
    }

    /**
     * Deletes a subscription with its consumers and cursors; the body tells whether it existed.
     */
    public Boolean deleteSubscriptionByName(@Nonnull String namespace, @Nonnull String subscriptionName) throws RestClientResponseException {
        ParameterizedTypeReference<Boolean> localVarReturnType = new ParameterizedTypeReference<Boolean>() {
        };
        // The Boolean is boxed, so a response without a body gives null, not false; unboxing it
        // directly would throw a NullPointerException.
        return deleteSubscriptionByNameRequestCreation(namespace, subscriptionName).body(localVarReturnType);
    }

    /**
     * Builds the topic listing GET: namespace is a path variable and wildcard is the only query
     * value, which is optional.
     */
    private RestClient.ResponseSpec listTopicsRequestCreation(@Nonnull String namespace, @Nullable String wildcard) throws RestClientResponseException {
        Object postBody = null;
        if (namespace == null) {
            throw new RestClientResponseException("Missing the required parameter 'namespace' when calling listTopics", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        // create path and map variables
        final Map<String, Object> pathParams = new HashMap<String, Object>();
        // This takes the first URI variable slot, which shifts the number that invokeAPI gives to
        // the query variable.
        pathParams.put("namespace", namespace);

        final MultiValueMap<String, String> localVarQueryParams = new LinkedMultiValueMap<String, String>();
        final HttpHeaders headerParams = new HttpHeaders();
        final MultiValueMap<String, String> cookieParams = new LinkedMultiValueMap<String, String>();
        final MultiValueMap<String, Object> formParams = new LinkedMultiValueMap<String, Object>();
        // A null wildcard adds nothing, so the URL carries no filter. With "orders-*", the URL
        // gets ?wildcard={query1}; the number is 1 because namespace already holds one URI
        // variable.
        localVarQueryParams.putAll(apiClient.parameterToMultiValueMap(null, "wildcard", wildcard));
        final String[] localVarAccepts = {"application/json"};
        final List<MediaType> localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
        final String[] localVarContentTypes = {};
        final MediaType localVarContentType = apiClient.selectHeaderContentType(localVarContentTypes);
        String[] localVarAuthNames = new String[]{};
        // The anonymous subclass keeps the List<Topic> element type available at run time, so the
        // JSON converter builds Topic objects rather than maps.
        ParameterizedTypeReference<List<Topic>> localVarReturnType = new ParameterizedTypeReference<List<Topic>>() {
        };
        return apiClient.invokeAPI("/admin/topics/{namespace}", HttpMethod.GET, pathParams, localVarQueryParams, postBody, headerParams, cookieParams, formParams, localVarAccept, localVarContentType, localVarAuthNames, localVarReturnType);
    }

    /**
     * Lists the topics of a namespace; an optional wildcard such as "orders-*" filters them by name.
     */
    public List<Topic> listTopics(@Nonnull String namespace, @Nullable String wildcard) throws RestClientResponseException {
        ParameterizedTypeReference<List<Topic>> localVarReturnType = new ParameterizedTypeReference<List<Topic>>() {
        };
        // If the body is absent, the result is null rather than an empty list, so callers should
        // check before iterating.
        return listTopicsRequestCreation(namespace, wildcard).body(localVarReturnType);
    }

    /**
     * Builds the single-topic GET. Both names are path variables and the request has no body.
     */
    private RestClient.ResponseSpec getTopicByNameRequestCreation(@Nonnull String namespace, @Nonnull String topicName) throws RestClientResponseException {
        Object postBody = null;
        if (namespace == null) {
            throw new RestClientResponseException("Missing the required parameter 'namespace' when calling getTopicByName", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        // Checked after namespace, so only one missing-argument message is ever raised per call.
        if (topicName == null) {
            throw new RestClientResponseException("Missing the required parameter 'topicName' when calling getTopicByName", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        // create path and map variables
        final Map<String, Object> pathParams = new HashMap<String, Object>();
        pathParams.put("namespace", namespace);
        pathParams.put("topicName", topicName);

        final MultiValueMap<String, String> localVarQueryParams = new LinkedMultiValueMap<String, String>();
        final HttpHeaders headerParams = new HttpHeaders();
        final MultiValueMap<String, String> cookieParams = new LinkedMultiValueMap<String, String>();
        final MultiValueMap<String, Object> formParams = new LinkedMultiValueMap<String, Object>();
        final String[] localVarAccepts = {"application/json"};
        final List<MediaType> localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
        final String[] localVarContentTypes = {};
        final MediaType localVarContentType = apiClient.selectHeaderContentType(localVarContentTypes);
        String[] localVarAuthNames = new String[]{};
        ParameterizedTypeReference<Topic> localVarReturnType = new ParameterizedTypeReference<Topic>() {
        };
        // This is the same template that createTopic and deleteTopicByName use; only the HTTP
        // method tells the three operations apart.
        return apiClient.invokeAPI("/admin/topics/{namespace}/{topicName}", HttpMethod.GET, pathParams, localVarQueryParams, postBody, headerParams, cookieParams, formParams, localVarAccept, localVarContentType, localVarAuthNames, localVarReturnType);
    }

    /**
     * Reads one topic. A missing topic is answered without a body, so the result is null.
     */
    public Topic getTopicByName(@Nonnull String namespace, @Nonnull String topicName) throws RestClientResponseException {
        ParameterizedTypeReference<Topic> localVarReturnType = new ParameterizedTypeReference<Topic>() {
        };
        // Error statuses other than the missing-topic case still surface here as
        // RestClientResponseException subclasses.
        return getTopicByNameRequestCreation(namespace, topicName).body(localVarReturnType);
    }

    /**
     * Builds the topic creation POST. All three arguments are required, and createTopicRequest is
     * sent as the JSON body even when it sets no partitions.
     */
    private RestClient.ResponseSpec createTopicRequestCreation(@Nonnull String namespace, @Nonnull String topicName, @Nonnull CreateTopicRequest createTopicRequest) throws RestClientResponseException {
        Object postBody = createTopicRequest;
        if (namespace == null) {
            throw new RestClientResponseException("Missing the required parameter 'namespace' when calling createTopic", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        if (topicName == null) {
            throw new RestClientResponseException("Missing the required parameter 'topicName' when calling createTopic", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        // The body is checked last, so a call with a null namespace reports namespace even if the
        // request is also null.
        if (createTopicRequest == null) {
            throw new RestClientResponseException("Missing the required parameter 'createTopicRequest' when calling createTopic", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        // create path and map variables
        final Map<String, Object> pathParams = new HashMap<String, Object>();
        // The namespace and topic name travel in the path, not in the body; CreateTopicRequest
        // carries only the creation options.
        pathParams.put("namespace", namespace);
        pathParams.put("topicName", topicName);

        final MultiValueMap<String, String> localVarQueryParams = new LinkedMultiValueMap<String, String>();
        final HttpHeaders headerParams = new HttpHeaders();
        final MultiValueMap<String, String> cookieParams = new LinkedMultiValueMap<String, String>();
        final MultiValueMap<String, Object> formParams = new LinkedMultiValueMap<String, Object>();
        final String[] localVarAccepts = {"application/json"};
        final List<MediaType> localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
        // JSON goes both ways: the body is sent as JSON and the Topic answer is accepted as JSON.
        final String[] localVarContentTypes = {"application/json"};
        final MediaType localVarContentType = apiClient.selectHeaderContentType(localVarContentTypes);
        String[] localVarAuthNames = new String[]{};
        ParameterizedTypeReference<Topic> localVarReturnType = new ParameterizedTypeReference<Topic>() {
        };
        // A POST on the same template as the topic GET and DELETE, with createTopicRequest as its
        // only body.
        return apiClient.invokeAPI("/admin/topics/{namespace}/{topicName}", HttpMethod.POST, pathParams, localVarQueryParams, postBody, headerParams, cookieParams, formParams, localVarAccept, localVarContentType, localVarAuthNames, localVarReturnType);
    }

    /**
     * Creates a topic, or returns the one that already exists under that name.
     */
    public Topic createTopic(@Nonnull String namespace, @Nonnull String topicName, @Nonnull CreateTopicRequest createTopicRequest) throws RestClientResponseException {
        ParameterizedTypeReference<Topic> localVarReturnType = new ParameterizedTypeReference<Topic>() {
        };
        // The returned Topic is read from the response body, so the caller sees the broker's
        // stored settings, not just the values it sent.
        return createTopicRequestCreation(namespace, topicName, createTopicRequest).body(localVarReturnType);
    }

    /**
     * Builds the topic DELETE: both names are path variables and the request has no body.
     */
    private RestClient.ResponseSpec deleteTopicByNameRequestCreation(@Nonnull String namespace, @Nonnull String topicName) throws RestClientResponseException {
        Object postBody = null;
        if (namespace == null) {
            throw new RestClientResponseException("Missing the required parameter 'namespace' when calling deleteTopicByName", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        if (topicName == null) {
            throw new RestClientResponseException("Missing the required parameter 'topicName' when calling deleteTopicByName", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        // create path and map variables
        final Map<String, Object> pathParams = new HashMap<String, Object>();
        pathParams.put("namespace", namespace);
        pathParams.put("topicName", topicName);

        final MultiValueMap<String, String> localVarQueryParams = new LinkedMultiValueMap<String, String>();
        final HttpHeaders headerParams = new HttpHeaders();
        final MultiValueMap<String, String> cookieParams = new LinkedMultiValueMap<String, String>();
        final MultiValueMap<String, Object> formParams = new LinkedMultiValueMap<String, Object>();
        final String[] localVarAccepts = {"application/json"};
        final List<MediaType> localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
        final String[] localVarContentTypes = {};
        final MediaType localVarContentType = apiClient.selectHeaderContentType(localVarContentTypes);
        String[] localVarAuthNames = new String[]{};
        ParameterizedTypeReference<Boolean> localVarReturnType = new ParameterizedTypeReference<Boolean>() {
        };
        // This path has no /events suffix, so the call targets the topic itself and not only its
        // events.
        return apiClient.invokeAPI("/admin/topics/{namespace}/{topicName}", HttpMethod.DELETE, pathParams, localVarQueryParams, postBody, headerParams, cookieParams, formParams, localVarAccept, localVarContentType, localVarAuthNames, localVarReturnType);
    }

    /**
     * Deletes a topic; the body tells whether it existed.
     */
    public Boolean deleteTopicByName(@Nonnull String namespace, @Nonnull String topicName) throws RestClientResponseException {
        ParameterizedTypeReference<Boolean> localVarReturnType = new ParameterizedTypeReference<Boolean>() {
        };
        // The result is a boxed Boolean, so a response without a body gives null, which must not
        // be unboxed directly.
        return deleteTopicByNameRequestCreation(namespace, topicName).body(localVarReturnType);
    }

    /**
     * Builds the event purge DELETE. The checks and path variables match deleteTopicByName; only
     * the path suffix and the result type differ.
     */
    private RestClient.ResponseSpec deleteTopicEventsRequestCreation(@Nonnull String namespace, @Nonnull String topicName) throws RestClientResponseException {
        Object postBody = null;
        if (namespace == null) {
            throw new RestClientResponseException("Missing the required parameter 'namespace' when calling deleteTopicEvents", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        if (topicName == null) {
            throw new RestClientResponseException("Missing the required parameter 'topicName' when calling deleteTopicEvents", HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), null, null, null);
        }

        // create path and map variables
        final Map<String, Object> pathParams = new HashMap<String, Object>();
        pathParams.put("namespace", namespace);
        pathParams.put("topicName", topicName);

        final MultiValueMap<String, String> localVarQueryParams = new LinkedMultiValueMap<String, String>();
        final HttpHeaders headerParams = new HttpHeaders();
        final MultiValueMap<String, String> cookieParams = new LinkedMultiValueMap<String, String>();
        final MultiValueMap<String, Object> formParams = new LinkedMultiValueMap<String, Object>();
        final String[] localVarAccepts = {"application/json"};
        final List<MediaType> localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
        final String[] localVarContentTypes = {};
        final MediaType localVarContentType = apiClient.selectHeaderContentType(localVarContentTypes);
        String[] localVarAuthNames = new String[]{};
        // The count comes back as a JSON number, which is read as a Long.
        ParameterizedTypeReference<Long> localVarReturnType = new ParameterizedTypeReference<Long>() {
        };
        // The /events suffix sets this path apart from deleteTopicByName, which shares the same
        // namespace and topic variables.
        return apiClient.invokeAPI("/admin/topics/{namespace}/{topicName}/events", HttpMethod.DELETE, pathParams, localVarQueryParams, postBody, headerParams, cookieParams, formParams, localVarAccept, localVarContentType, localVarAuthNames, localVarReturnType);
    }

    /**
     * Deletes every event of a topic and returns how many there were.
     */
    public Long deleteTopicEvents(@Nonnull String namespace, @Nonnull String topicName) throws RestClientResponseException {
        ParameterizedTypeReference<Long> localVarReturnType = new ParameterizedTypeReference<Long>() {
        };
        // The result is a boxed Long, so a response without a body gives null, not 0.
        return deleteTopicEventsRequestCreation(namespace, topicName).body(localVarReturnType);
    }
}
