/*
 * Sends one HTTP request with a fresh Apache HttpClient and returns its status, body and first
 * WWW-Authenticate header. send puts a Basic Authorization header on the very first request.
 * sendDigest instead hands the credentials to the client, which waits for a 401 challenge and then
 * retries with an answer in the scheme the server asked for.
 */
package com.renlelia.milton;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.Header;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/** Sends one request and reads the answer. */
final class Http {

    /**
     * challenge is null when the response has no WWW-Authenticate header; body is empty when the
     * response has no entity.
     */
    record Answer(int status, String body, String challenge) {
    }

    /** Signs in with Basic at once, as curl -u does, when a user is given. */
    static Answer send(String method, String url, String user, String password, String body, String... headers)
            throws IOException {
        RequestBuilder request = request(method, url, headers);
        if (user != null) {
            // user:password is encoded in UTF-8 and then Base64; alice and secret give the header
            // value Basic YWxpY2U6c2VjcmV0.
            request.addHeader("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            request.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
        }
        // An empty credentials provider keeps the client from answering a challenge itself, so a
        // 401 comes back as it is.
        return execute(request, new BasicCredentialsProvider());
    }

    /** Signs in as the server's challenge asks, as curl --digest does. */
    static Answer sendDigest(String method, String url, String user, String password, String... headers)
            throws IOException {
        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        // AuthScope.ANY offers these credentials to any host, port and realm the server names.
        credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));
        return execute(request(method, url, headers), credentials);
    }

    private static RequestBuilder request(String method, String url, String... headers) {
        RequestBuilder request = RequestBuilder.create(method).setUri(url);
        // headers holds name and value in turns, so it must have an even length; Depth, 1 adds the
        // header Depth: 1.
        for (int i = 0; i < headers.length; i += 2) {
            request.addHeader(headers[i], headers[i + 1]);
        }
        return request;
    }

    private static Answer execute(RequestBuilder request, CredentialsProvider credentials) throws IOException {
        // try-with-resources closes response and client; the body is read inside the block, before
        // the stream is closed.
        try (CloseableHttpClient client = HttpClients.custom().setDefaultCredentialsProvider(credentials).build();
             CloseableHttpResponse response = client.execute(request.build())) {
            Header challenge = response.getFirstHeader("WWW-Authenticate");
            return new Answer(response.getStatusLine().getStatusCode(),
                    response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity()),
                    challenge == null ? null : challenge.getValue());
        }
    }

    private Http() {
    }
}
