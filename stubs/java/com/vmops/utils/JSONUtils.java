// Stand-in for the portal's JSON helper (host side), on Jackson 1.9.
package com.vmops.utils;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

public class JSONUtils {

    private static final ObjectMapper mapper = new ObjectMapper();

    public static String toJSONString(Object object) throws IOException {
        return mapper.writeValueAsString(object);
    }

    public static <T> T fromJSONString(String json, Class<T> type) throws IOException {
        return mapper.readValue(json, type);
    }
}
