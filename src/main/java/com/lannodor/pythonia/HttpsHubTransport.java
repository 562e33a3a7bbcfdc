/*
 * Sends JSON POST requests to one licensing hub over HTTPS and returns the parsed JSON reply. The
 * constructor checks the origin once and stores it. post accepts only a fixed set of paths and
 * appends the path to that origin. It writes the body with a known length, turns HTTP status codes
 * into exception messages that HubLicenseSession.fail knows, and reads a size-limited body. An
 * optional Observer hears about each attempt after the connection is closed.
 */
package com.lannodor.pythonia;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class HttpsHubTransport implements HubLicenseSession.Transport {
  /**
   * statusCode is 0 and cipherSuite is "" when the attempt ended before a response code or cipher
   * was obtained.
   */
  public interface Observer {
    void completed(String path, int statusCode, long durationMs, String cipherSuite);
  }

  static final int CONNECT_TIMEOUT_MS = 7000;
  static final int READ_TIMEOUT_MS = 45000;

  /**
   * The response body may be at most 64 KiB and the request body at most 32 KiB.
   */
  private static final int MAX_RESPONSE_BYTES = 65536;
  private static final int MAX_REQUEST_BYTES = 32768;
  /**
   * post rejects any other path before it opens a connection.
   */
  private static final Set<String> PATHS = new HashSet<>(Arrays.asList(
      "/api/public/licenses/validate",
      "/api/public/activations",
      "/api/public/activations/verify",
      "/api/public/updates/token"
  ));
  private final String base;
  private final Observer observer;

  public HttpsHubTransport(String hubOrigin) throws Exception {
    this(hubOrigin, null);
  }

  public HttpsHubTransport(String hubOrigin, Observer observer) throws Exception {
    URI uri = new URI(hubOrigin);
    if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
        || uri.getQuery() != null || uri.getFragment() != null || !uri.getPath().isEmpty()
        || uri.getPort() != -1 && uri.getPort() != 443) {
      throw new Exception("invalid_hub_origin");
    }
    if (!"licensing-test.example".equals(uri.getHost())
        && !"licensing-prod.example".equals(uri.getHost())) {
      throw new Exception("hub_origin_not_allowed");
    }
    base = hubOrigin;
    this.observer = observer;
  }

  @Override
  public JSONObject post(String path, JSONObject body) throws Exception {
    if (!PATHS.contains(path)) {
      throw new Exception("hub_path_not_allowed");
    }
    long started = System.nanoTime();
    int statusCode = 0;
    String cipherSuite = "";
    HttpsURLConnection connection = (HttpsURLConnection) new URL(base + path).openConnection();
    try {
      // With redirects off, a 3xx reply is not followed and ends up as hub_unavailable.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
      connection.setReadTimeout(READ_TIMEOUT_MS);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Accept", "application/json");
      connection.setDoOutput(true);
      // The size limit is checked before any body byte is sent.
      byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
      if (bytes.length > MAX_REQUEST_BYTES) {
        throw new Exception("invalid_request");
      }
      // Fixed-length mode sends Content-Length and streams the body without buffering it.
      connection.setFixedLengthStreamingMode(bytes.length);
      try (OutputStream output = connection.getOutputStream()) {
        output.write(bytes);
      }
      statusCode = connection.getResponseCode();
      cipherSuite = connection.getCipherSuite();
      // 409 maps to activation_limit, 403 and 404 map to license_refused, and every other non-2xx
      // code maps to hub_unavailable.
      if (statusCode == 409) {
        throw new Exception("activation_limit");
      }
      if (statusCode == 403 || statusCode == 404) {
        throw new Exception("license_refused");
      }
      if (statusCode < 200 || statusCode >= 300) {
        throw new Exception("hub_unavailable");
      }
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] chunk = new byte[4096];
        int read;
        while ((read = input.read(chunk)) != -1) {
          // The check runs before each write, so a body of exactly 65536 bytes is accepted and one
          // more byte throws.
          if (output.size() + read > MAX_RESPONSE_BYTES) {
            throw new Exception("invalid_response");
          }
          output.write(chunk, 0, read);
        }
      }
      // A body that is not a JSON object throws here.
      return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
    } finally {
      // Report every attempt, successful or not, with whatever status and cipher were obtained.
      connection.disconnect();
      if (observer != null) {
        observer.completed(path, statusCode, (System.nanoTime() - started) / 1000000L, cipherSuite);
      }
    }
  }
}
