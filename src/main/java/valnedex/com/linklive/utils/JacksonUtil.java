/*
 * Wraps one shared, preconfigured Jackson ObjectMapper that reads JSON text into a class and
 * converts one object graph into another type.
 */
package valnedex.com.linklive.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * JSON解析，忽略对象中没有的字段；日期为毫秒数或"yyyy-MM-dd HH:mm:ss"
 */
public class JacksonUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA));

    public static <T> T readValue(String json, Class<T> type) throws IOException {
        return MAPPER.readValue(json, type);
    }

    public static <T> T convertValue(Object from, Class<T> type) throws IOException {
        try {
            return MAPPER.convertValue(from, type);
        } catch (IllegalArgumentException e) {
            // Jackson signals a failed conversion with IllegalArgumentException; rewrapping it
            // lets callers handle failures from both methods as IOException.
            throw new IOException(e);
        }
    }
}
