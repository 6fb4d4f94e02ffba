package org.jalrenor.eventing.jfbus.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.DateFormat;

import lombok.experimental.UtilityClass;

import org.jalrenor.jfbus.client.ApiClient;
import org.openapitools.jackson.nullable.JsonNullableModule;

/**
 * Shared Jackson object mapper configuration for JFrog's eventing client stack.
 */
@UtilityClass
public class JfbusClientObjectMappers {

    /**
     * Creates the {@link ObjectMapper} used by generated jfbus API clients.
     *
     * <p>This extends {@link ApiClient#createDefaultMapper(java.text.DateFormat)} by
     * registering {@link JsonNullableModule} so generated request/response models can
     * serialize and deserialize {@code JsonNullable} fields.
     *
     * @param dateFormat date format used for JSON date values
     * @return mapper configured for {@code jfbus-client} API usage
     */
    public static ObjectMapper createApiMapper(DateFormat dateFormat) {
        // The generated default mapper is extended, not replaced; JsonNullableModule lets models
        // with JsonNullable fields serialize and deserialize.
        ObjectMapper mapper = ApiClient.createDefaultMapper(dateFormat);
        mapper.registerModule(new JsonNullableModule());
        return mapper;
    }
}
