/*
 * Holds the license state of one device against the hub, keeps the key in a Store, and reads time
 * from a Clock. configure checks the key format, stores the key, checks the product, registers an
 * activation and then calls verify. verify checks the stored key again and caches a valid verdict
 * for CACHE_MS. status builds a snapshot from code and verifiedUntil, access uses that snapshot to
 * gate premium commands, and updateToken issues a short-lived bearer tied to the activation id.
 * Every public method is synchronized, so these fields always change together.
 */
package com.lannodor.pythonia;

import org.json.JSONObject;

public final class HubLicenseSession {
  private static final long CACHE_MS = 60000;

  public static final String PRODUCT = "TRINITY_PYTHON_IA";
  private final Transport transport;
  private final Store store;
  private final Clock clock;
  private final JSONObject device;
  /**
   * connected is set once the hub has answered with a verdict and cleared only when a failure is
   * classed as hub_unavailable.
   */
  private boolean connected;
  private long verifiedUntil;
  /**
   * code holds the last verdict: not_checked, license_missing, license_valid, license_refused,
   * wrong_product, activation_limit or hub_unavailable.
   */
  private String code = "not_checked";
  /**
   * The activation id and the bearer are cleared by every configure, verify and fail.
   */
  private String updateActivation = "";
  private String updateBearer = "";
  private long updateBearerUntil;

  public HubLicenseSession(Transport transport, Store store, Clock clock, JSONObject device) {
    this.transport = transport;
    this.store = store;
    this.clock = clock;
    this.device = device;
  }

  private void clearUpdateAuthorization() {
    updateActivation = "";
    updateBearer = "";
    updateBearerUntil = 0;
  }

  public synchronized String updateToken() throws Exception {
    // A cached bearer is reused only while more than 120 s of its life remain. With expires_in 600
    // obtained at t=0, it is reused until t=480000 ms.
    if (!updateBearer.isEmpty() && clock.millis() + 120000 < updateBearerUntil) {
      return updateBearer;
    }
    // verify also clears the bearer, but that code is only reached once the bearer was found
    // stale.
    if (clock.millis() >= verifiedUntil || updateActivation.isEmpty()) {
      verify();
    }
    // The activation id must be 36 characters of hex digits and hyphens, which is the text form of
    // a UUID.
    if (!status().getBoolean("license_valid") || !updateActivation.matches("[a-fA-F0-9-]{36}")) {
      throw new Exception("update_license_refused");
    }
    JSONObject response = post("/api/public/updates/token", new JSONObject()
        .put("license_key", store.read())
        .put("activation_uuid", updateActivation)
        .put("fingerprint_hash", device.getString("fingerprint_hash"))
        .put("platform", "ANDROID"));
    String token = response.optString("access_token");
    int expiresIn = response.optInt("expires_in");
    // The token must be three base64url segments separated by dots and at most 8192 characters
    // long, and its lifetime must be 150 to 3600 s. A minimum of 150 s, minus the 120 s margin,
    // means a new token can be reused for at least 30 s.
    if (!"Bearer".equals(response.optString("token_type")) || token.length() > 8192
        || !token.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")
        || expiresIn < 150 || expiresIn > 3600) {
      throw new Exception("invalid_update_authorization");
    }
    updateBearer = token;
    updateBearerUntil = clock.millis() + expiresIn * 1000L;
    return token;
  }

  private JSONObject post(String path, JSONObject body) throws Exception {
    JSONObject response = transport.post(path, body);
    // Only a JSON boolean true passes; the string "true" or the number 1 is rejected.
    if (!Boolean.TRUE.equals(response.opt("success"))) {
      throw new Exception("invalid_response");
    }
    return response;
  }

  /**
   * Throws wrong_product or license_refused, which fail keeps as hub verdicts.
   */
  private void checkProduct(String key) throws Exception {
    JSONObject license = post("/api/public/licenses/validate", new JSONObject()
        .put("license_key", key))
        .optJSONObject("license");
    if (license == null || !PRODUCT.equals(license.optString("product_code"))) {
      throw new Exception("wrong_product");
    }
    if (!"ACTIVE".equals(license.optString("status")) || license.optBoolean("deleted", false)) {
      throw new Exception("license_refused");
    }
  }

  public synchronized JSONObject configure(String key) throws Exception {
    // A malformed key is not stored, so any previously stored key stays, but its cached validity
    // is dropped.
    verifiedUntil = 0;
    clearUpdateAuthorization();
    // For example, TRI-AB12-CD34-EF56-GH78 matches this pattern.
    if (!key.matches("TRI-[A-Z0-9]{4}(?:-[A-Z0-9]{4}){3}")) {
      code = "license_refused";
      return status();
    }
    store.write(key);
    try {
      checkProduct(key);
      JSONObject activation = post("/api/public/activations", new JSONObject()
          .put("license_key", key)
          .put("device", device)
          .put("activation_source", "TRINITY_PYTHON_IA_ANDROID_DEV"))
          .optJSONObject("activation");
      if (activation == null || !PRODUCT.equals(activation.optString("product_code"))) {
        throw new Exception("invalid_response");
      }
    } catch (Exception error) {
      fail(error);
      return status();
    }
    // After activation succeeds, the returned status comes from a full verify of the key that was
    // just stored.
    return verify();
  }

  public synchronized JSONObject verify() throws Exception {
    // State is cleared before any network call, so a failure part way through never leaves an old
    // valid verdict in place.
    verifiedUntil = 0;
    clearUpdateAuthorization();
    String key = store.read();
    if (key.isEmpty()) {
      code = "license_missing";
      return status();
    }
    try {
      checkProduct(key);
      JSONObject result = post("/api/public/activations/verify", new JSONObject()
          .put("license_key", key)
          .put("fingerprint_hash", device.getString("fingerprint_hash")))
          .optJSONObject("result");
      // connected becomes true once both hub calls have succeeded, even if the result then refuses
      // the license.
      connected = true;
      if (result == null || !Boolean.TRUE.equals(result.opt("valid"))) {
        code = "license_refused";
        return status();
      }
      // The product code is checked only when the result includes one.
      if (result.has("product_code") && !PRODUCT.equals(result.optString("product_code"))) {
        code = "wrong_product";
        return status();
      }
      // An absent activation_uuid becomes "", and updateToken then refuses.
      updateActivation = result.optString("activation_uuid", "");
      code = "license_valid";
      verifiedUntil = clock.millis() + CACHE_MS;
    } catch (Exception error) {
      fail(error);
    }
    return status();
  }

  /**
   * Transport errors, timeouts and invalid_response all count as hub_unavailable here.
   */
  private void fail(Exception error) {
    verifiedUntil = 0;
    clearUpdateAuthorization();
    String message = error.getMessage();
    // Only hub verdicts are kept; anything else counts as the hub being unreachable.
    if (!"wrong_product".equals(message) && !"license_refused".equals(message)
        && !"activation_limit".equals(message)) {
      message = "hub_unavailable";
    }
    code = message;
    connected = !"hub_unavailable".equals(message);
  }

  public synchronized JSONObject status() throws Exception {
    // A license_valid verdict past its expiry is reported as not_checked with license_valid false.
    // For example, a check at t=0 stays valid while t < 60000.
    boolean valid = "license_valid".equals(code) && clock.millis() < verifiedUntil;
    // The masked key is a fixed string and never shows any character of the stored key.
    return new JSONObject()
        .put("code", valid || !"license_valid".equals(code) ? code : "not_checked")
        .put("license_valid", valid)
        .put("connected", connected)
        .put("product_code", PRODUCT)
        .put("masked_license_key", store.read().isEmpty() ? "" : "TRI-****-****-****-****")
        .put("user_message", valid ? "Licence valide" : "Licence a verifier")
        .put("last_check_at", valid ? "Maintenant" : "Jamais");
  }

  public synchronized JSONObject access(String command, JSONObject request) throws Exception {
    // Only this exact demo run is allowed without the hub: unit guided-demo, this code after
    // trimming, and empty stdin.
    if ("run".equals(command) && "guided-demo".equals(request.optString("unit_id"))
        && "print(\"Bonjour, je commence Python !\")".equals(request.optString("code").trim())
        && request.optString("stdin").isEmpty()) {
      return new JSONObject().put("allowed", true).put("access", "free_demo");
    }
    // When verification is needed and fails, hub_unavailable becomes
    // license_verification_unavailable, and any other refusal becomes premium_required.
    if (clock.millis() >= verifiedUntil) {
      verify();
    }
    boolean valid = status().getBoolean("license_valid");
    return new JSONObject()
        .put("allowed", valid).put("access", valid ? "premium" : JSONObject.NULL)
        .put("error", valid ? JSONObject.NULL : "hub_unavailable".equals(code)
            ? "license_verification_unavailable" : "premium_required");
  }

  /**
   * Failures are thrown as exceptions, and fail classifies them by their message.
   */
  public interface Transport {
    JSONObject post(String path, JSONObject body) throws Exception;
  }

  /**
   * verify treats an empty string from read as "no key stored".
   */
  public interface Store {
    String read() throws Exception;
    void write(String key) throws Exception;
  }

  public interface Clock {
    long millis();
  }
}
