package org.jalrenor.jfbus.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.util.StdDateFormat;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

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

    /**
     * How a collection value is written into one query parameter.
     */
    public enum CollectionFormat {
        CSV
    }

    private final RestClient restClient;
    private final DateFormat dateFormat;
    private String basePath = "http://localhost:8057";

    /**
     * A client on a plain RestClient whose JSON converter uses the default mapper.
     */
    public ApiClient() {
        this.dateFormat = createDefaultDateFormat();
        ObjectMapper mapper = createDefaultMapper(dateFormat);
        this.restClient = RestClient.builder()
                .messageConverters(converters -> converters.addFirst(new MappingJackson2HttpMessageConverter(mapper)))
                .build();
    }

    /**
     * Uses the given client as it is; the mapper is expected to be on its converters already.
     */
    public ApiClient(RestClient restClient, ObjectMapper mapper, DateFormat format) {
        this.restClient = restClient;
        this.dateFormat = format;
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
        if (dateFormat != null) {
            mapper.setDateFormat(dateFormat);
        }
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
     * One query parameter: none for a null value, else the value as text (dates and durations
     * in ISO form, collections joined by commas).
     */
    public MultiValueMap<String, String> parameterToMultiValueMap(CollectionFormat collectionFormat, String name, Object value) {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        if (name == null || name.isEmpty() || value == null) {
            return params;
        }
        if (value instanceof Collection<?> values) {
            params.add(name, values.stream().map(this::parameterToString).collect(Collectors.joining(",")));
        } else {
            params.add(name, parameterToString(value));
        }
        return params;
    }

    private String parameterToString(Object value) {
        // java.time values, Duration included, print themselves as ISO text.
        return value instanceof Date date ? dateFormat.format(date) : String.valueOf(value);
    }

    /**
     * The first JSON type of those given, else all of them; empty when none are given.
     */
    public List<MediaType> selectHeaderAccept(String[] accepts) {
        if (accepts.length == 0) {
            return List.of();
        }
        for (String accept : accepts) {
            MediaType mediaType = MediaType.parseMediaType(accept);
            if (isJsonMime(mediaType)) {
                return List.of(mediaType);
            }
        }
        return MediaType.parseMediaTypes(String.join(",", accepts));
    }

    /**
     * The first JSON type of those given, else the first one; JSON when none are given.
     */
    public MediaType selectHeaderContentType(String[] contentTypes) {
        if (contentTypes.length == 0) {
            return MediaType.APPLICATION_JSON;
        }
        for (String contentType : contentTypes) {
            MediaType mediaType = MediaType.parseMediaType(contentType);
            if (isJsonMime(mediaType)) {
                return mediaType;
            }
        }
        return MediaType.parseMediaType(contentTypes[0]);
    }

    private static boolean isJsonMime(MediaType mediaType) {
        return MediaType.APPLICATION_JSON.isCompatibleWith(mediaType) || mediaType.getSubtype().endsWith("+json");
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
