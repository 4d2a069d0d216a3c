/*
 * Sends one request with the given headers and returns the whole response body as a UTF-8 string.
 * It closes the stream and connection afterwards; GET is the only method offered.
 */
package com.ralsario.arch.passport.interceptors;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.util.StreamUtils;

public class HttpsUtil {
    public enum Method {
        GET
    }

    /**
     * 发送 http/https 请求，返回响应体
     */
    public static String httpRequest(String url, Method method, Map<String,String> headers) throws Exception{
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method.name());
        // Headers must not be null. Pass an empty map to send none.
        for(Map.Entry<String,String> header : headers.entrySet()){
            conn.setRequestProperty(header.getKey(),header.getValue());
        }
        // For a 4xx or 5xx status, getInputStream throws, so the caller gets an IOException and
        // not the error body.
        try(InputStream in = conn.getInputStream()){
            return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        }finally {
            conn.disconnect();
        }
    }
}
