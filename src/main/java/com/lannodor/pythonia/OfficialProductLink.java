/*
 * Accepts a link only if it uses https, has exactly one fixed host, and has no user info, port or
 * query. The fragment must be absent or "acces", and the path must be one of two fixed paths. Any
 * parse error returns false.
 */
package com.lannodor.pythonia;

import java.net.URI;

public final class OfficialProductLink {
  private OfficialProductLink() {
  }

  public static boolean allowed(String value) {
    try {
      URI uri = new URI(value);
      if (!"https".equals(uri.getScheme()) || !"products.example".equals(uri.getHost())
          || uri.getUserInfo() != null || uri.getPort() != -1 || uri.getQuery() != null
          || uri.getFragment() != null && !"acces".equals(uri.getFragment())) {
        return false;
      }
      return "/trinity-python-ia".equals(uri.getPath())
          || "/en/trinity-python-ia".equals(uri.getPath());
    } catch (Exception ignored) {
      return false;
    }
  }
}
