/*
 * Each request from the settings and certificate-auth clients goes through call(), which adds the
 * URL-encoded token, writes any body as JSON, and either maps the JSON answer to the wanted class
 * or returns null. Answers with a status of 400 or more become a BundleClientException built by
 * toException, which keeps the backend's ErrorJSON when it has a code. IOExceptions become
 * UncheckedIOException, so callers see only unchecked exceptions. The objects returned by
 * getSettingsClient and getCertificateAuthSettingsClient have no state of their own and share the
 * outer URL, token and mapper.
 */
package com.jetbrains.bundle.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jetbrains.bundle.client.model.CertificateAuthSettingsJSON;
import com.jetbrains.bundle.client.model.ErrorJSON;
import com.jetbrains.bundle.client.model.PropertyJSON;
import com.jetbrains.bundle.client.model.UpdatePropertiesRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * HTTP client of the bundle backend REST API (008_backend).
 * {@code backendUrl} is the URL of the backend web app, e.g. {@code http://localhost:8080/bundle/backend};
 * requests go to {@code <backendUrl>/api/...} with the token in the {@code bundleBackendToken} query parameter.
 */
public class BundleClientImpl implements BundleClient {
    private static final String TOKEN_PARAMETER = "bundleBackendToken";

    /**
     * Fields the model classes do not declare are skipped instead of failing the read, and this
     * one mapper serves every request.
     */
    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final String apiUrl;
    private final String token;

    public BundleClientImpl(@NotNull String backendUrl, @NotNull String token) {
        this.apiUrl = backendUrl.replaceAll("/+$", "") + "/api";
        this.token = token;
    }

    @Override
    public SettingsClient getSettingsClient() {
        return new SettingsClient() {
            @Override
            public void update(@NotNull UpdatePropertiesRequest request, @Nullable String updatedBy) {
                call("POST", "/settings", request, null);
            }

            @Override
            public void validate(@NotNull PropertyJSON property, @Nullable String validatedBy) {
                call("POST", "/settings/candidate", property, null);
            }

            @Override
            public PropertyJSON get(@NotNull String name) {
                // The name is URL-encoded so it stays one path segment, e.g. "a/b c" becomes
                // "a%2Fb+c".
                return call("GET", "/settings/" + URLEncoder.encode(name, StandardCharsets.UTF_8), null, PropertyJSON.class);
            }
        };
    }

    @Override
    public CertificateAuthSettingsClient getCertificateAuthSettingsClient() {
        return new CertificateAuthSettingsClient() {
            @Override
            public CertificateAuthSettingsJSON getSettings() {
                return call("GET", "/certificateAuth", null, CertificateAuthSettingsJSON.class);
            }

            /** The backend answers the update with no body, so this returns the settings it holds afterwards. */
            @Override
            public CertificateAuthSettingsJSON updateSettings(CertificateAuthSettingsJSON settings) {
                // The POST has no result class, so its answer is not read, and the second request
                // is what supplies the return value.
                call("POST", "/certificateAuth", settings, null);
                return getSettings();
            }
        };
    }

    @Nullable
    private <T> T call(@NotNull String method, @NotNull String path, @Nullable Object body, @Nullable Class<T> resultClass) {
        try {
            // The path is appended as given and the token query starts with "?", so a path must
            // not carry its own query string.
            URL url = new URL(apiUrl + path + "?" + TOKEN_PARAMETER + "=" + URLEncoder.encode(token, StandardCharsets.UTF_8));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setRequestMethod(method);
                connection.setRequestProperty("Accept", "application/json");
                // Only a request with a body sets doOutput and the JSON content type; GET requests
                // send none.
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        mapper.writeValue(out, body);
                    }
                }
                // Sends the request and waits for the status; every status of 400 or more is
                // treated as a failure.
                int status = connection.getResponseCode();
                if (status >= 400) {
                    throw toException(status, connection.getErrorStream());
                }
                if (resultClass == null) {
                    // With no result class the response body is not read.
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    return mapper.readValue(in, resultClass);
                }
            } finally {
                // Runs on success and on every exception, so no connection stays open after a
                // call.
                connection.disconnect();
            }
        } catch (IOException e) {
            // The message names the method and the URL without the token, which sits only in the
            // query string.
            throw new UncheckedIOException(method + " " + apiUrl + path + " failed", e);
        }
    }

    @NotNull
    private BundleClientException toException(int status, @Nullable InputStream errorStream) throws IOException {
        // getErrorStream may be null, so an empty array is parsed instead; an empty or non-JSON
        // answer fails to parse and leaves error null.
        byte[] answer = errorStream == null ? new byte[0] : errorStream.readAllBytes();
        ErrorJSON error = null;
        try {
            error = mapper.readValue(answer, ErrorJSON.class);
        } catch (IOException ignored) {
            // not an ErrorJSON answer
        }
        // An ErrorJSON without a code gets the raw-text form, e.g. status 404 with the body "not
        // found" gives "HTTP 404: not found".
        if (error != null && error.getCode() != null) {
            return new BundleClientException(status, error, error.getCode() + ": " + error.getErrorMessage());
        }
        return new BundleClientException(status, null, "HTTP " + status + ": " + new String(answer, StandardCharsets.UTF_8));
    }
}
