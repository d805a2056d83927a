/*
 * Sends JSON POST and plain GET requests over HttpURLConnection and returns the response body as
 * UTF-8 text. Every request goes through open, which rewrites the URL with resolveUrl and sets
 * both timeouts. post and get then call readResponse, which reads either the normal body or the
 * error body and disconnects in all cases.
 */
package valnedex.com.linklive.core.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 网络请求。请求体为ParamBuilder生成的JSON，返回服务器的响应内容（包括错误时的响应内容）。
 * 设置了系统属性linklive.server（例如http://127.0.0.1:8090）时，所有请求发往该地址，保留路径与参数。
 **/
public class HttpService {

    public static final String SERVER_PROPERTY = "linklive.server";
    /**
     * Timeouts are in milliseconds: 10 s to connect and 30 s of waiting on any single read.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    private static final HttpService sInstance = new HttpService();

    public static HttpService getInstance() {
        return sInstance;
    }

    private HttpService() {
    }

    /**
     * 按linklive.server改写地址的协议、主机与端口
     */
    public static String resolveUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        // A URL without a scheme separator is returned unchanged, since there is no host part to
        // replace.
        int schemeEnd = url.indexOf("://");
        if (schemeEnd < 0) {
            return url;
        }
        int pathStart = url.indexOf('/', schemeEnd + 3);
        String path = pathStart < 0 ? "/" : url.substring(pathStart);
        // Stripping trailing slashes from the property leaves exactly one slash between the server
        // and the path, even when the property ends in one or more slashes.
        return server.replaceAll("/+$", "") + path;
    }

    public String post(String url, String body) throws IOException {
        HttpURLConnection connection = open(url);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
        // Writing the body sends the request. try-with-resources closes the output stream before
        // readResponse asks for the status.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return readResponse(connection);
    }

    public String get(String url) throws IOException {
        HttpURLConnection connection = open(url);
        connection.setRequestMethod("GET");
        return readResponse(connection);
    }

    /**
     * 打开连接，供图片等其他下载使用
     */
    public HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(resolveUrl(url)).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        return connection;
    }

    private String readResponse(HttpURLConnection connection) throws IOException {
        try {
            // Statuses of 400 and above read the error stream, so a server error body comes back
            // as a normal return value and callers must inspect it themselves. getResponseCode
            // throws IOException if the request itself failed.
            InputStream in = connection.getResponseCode() >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            // getErrorStream returns null when there is no error body, and that case becomes an
            // IOException carrying the status code.
            if (in == null) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream stream = in) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] bytes = new byte[8192];
                int length;
                while ((length = stream.read(bytes)) != -1) {
                    buffer.write(bytes, 0, length);
                }
                return buffer.toString("UTF-8");
            }
        } finally {
            // Runs on both success and failure, so the connection is released after each response,
            // even when reading throws.
            connection.disconnect();
        }
    }
}
