/*
 * Builds file proxy URLs on the configured base URL, each with an auth_token that is the lowercase
 * hex SHA-256 of the client secret followed by a path segment.
 */
package de.galdebex.android.lunamas.util;

import de.galdebex.android.lunamas.LunaMasApplication;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class FileProxy {

  public static String buildUrl(LunaMasApplication aConfig, String aFileName) {
    return String.format("%s/fileproxy/%s?auth_token=%s", aConfig.getBaseUrl(), aFileName,
        buildAuthToken(aConfig, aFileName));
  }

  public static String buildUrl(LunaMasApplication aConfig, String aCategory, String aFeedId) {
    // The token is computed from the category only; aFeedId appears in the path but not in the
    // hash input.
    return String.format("%s/fileproxy/%s/%s?auth_token=%s", aConfig.getBaseUrl(), aCategory,
        aFeedId, buildAuthToken(aConfig, aCategory));
  }

  private static String sha256Hex(String aString) {
    byte[] sha256bytes = DigestUtils.sha256(aString);
    // 32 digest bytes become 64 hex characters.
    return new String(Hex.encodeHex(sha256bytes));
  }

  private static String buildAuthToken(LunaMasApplication aConfig, String aString) {
    return sha256Hex(aConfig.getSecret() + aString);
  }
}
