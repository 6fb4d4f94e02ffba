package org.jalrenor.jfbus.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.util.StdDateFormat;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClient;

/**
 * Builds and sends the requests of the generated API classes over a {@link RestClient}.
 */
public class ApiClient {

    private final RestClient restClient;
    private String basePath = "http://localhost:8057";

    /**
     * A client on a plain RestClient whose JSON converter uses the default mapper.
     */
    public ApiClient() {
        ObjectMapper mapper = createDefaultMapper(createDefaultDateFormat());
        this.restClient = RestClient.builder()
                .messageConverters(converters -> converters.addFirst(new MappingJackson2HttpMessageConverter(mapper)))
                .build();
    }

    /**
     * Uses the given client as it is; the mapper, with the date format, is expected to be on its
     * converters already.
     */
    public ApiClient(RestClient restClient, ObjectMapper mapper, DateFormat format) {
        this.restClient = restClient;
    }

    /**
     * RFC 3339 dates in UTC.
     */
    public static DateFormat createDefaultDateFormat() {
        return new StdDateFormat().withTimeZone(TimeZone.getTimeZone("UTC")).withColonInTimeZone(true);
    }

    /**
     * java.time support, ISO dates rather than timestamps, unknown properties ignored.
     */
    public static ObjectMapper createDefaultMapper(DateFormat dateFormat) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setDateFormat(dateFormat);
        mapper.registerModule(new JavaTimeModule());
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return mapper;
    }

    /**
     * Put in front of every path; "/" leaves the paths relative to the RestClient's base URL.
     */
    public ApiClient setBasePath(String basePath) {
        this.basePath = basePath;
        return this;
    }

    /**
     * One query parameter: none for a null value, else the value as text (the callers pass no
     * collection format, and java.time values, Duration included, print themselves as ISO text).
     */
    public MultiValueMap<String, String> parameterToMultiValueMap(Object collectionFormat, String name, Object value) {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        if (value != null) {
            params.add(name, String.valueOf(value));
        }
        return params;
    }

    /**
     * The given types (each caller gives JSON or none).
     */
    public List<MediaType> selectHeaderAccept(String[] accepts) {
        return MediaType.parseMediaTypes(String.join(",", accepts));
    }

    /**
     * The first type given (each caller gives JSON or none); JSON when none are given.
     */
    public MediaType selectHeaderContentType(String[] contentTypes) {
        return contentTypes.length == 0 ? MediaType.APPLICATION_JSON : MediaType.parseMediaType(contentTypes[0]);
    }

    /**
     * Expands the path variables, adds the query parameters, headers and body, and sends the
     * request; the caller reads the response from the returned spec.
     */
    public <T> RestClient.ResponseSpec invokeAPI(String path, HttpMethod method, Map<String, Object> pathParams,
                                                 MultiValueMap<String, String> queryParams, Object body,
                                                 HttpHeaders headerParams, MultiValueMap<String, String> cookieParams,
                                                 MultiValueMap<String, Object> formParams, List<MediaType> accept,
                                                 MediaType contentType, String[] authNames,
                                                 ParameterizedTypeReference<T> returnType) {
        Map<String, Object> uriParams = new HashMap<>(pathParams);
        StringBuilder uri = new StringBuilder(basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1) : basePath)
                .append(path);
        char separator = '?';
        for (Map.Entry<String, List<String>> param : queryParams.entrySet()) {
            for (String value : param.getValue()) {
                String variable = "query" + uriParams.size();
                uri.append(separator).append(param.getKey()).append("={").append(variable).append('}');
                uriParams.put(variable, value);
                separator = '&';
            }
        }
        RestClient.RequestBodySpec request = restClient.method(method).uri(uri.toString(), uriParams)
                .headers(headers -> headers.addAll(headerParams));
        if (!accept.isEmpty()) {
            request.accept(accept.toArray(MediaType[]::new));
        }
        if (body != null) {
            request.contentType(contentType).body(body);
        }
        return request.retrieve();
    }
}
