/*
 * Chooses the user id sent with requests. A non-empty sender id overrides everything;
 * non-retryable requests get a fixed all-zero id; otherwise a stored anonymous id is used.
 * getTmpUuid creates and stores a random temporary id, migrateTmpUuid copies it to the main key,
 * and until then getUuid falls back to an id derived from the Android id. All public methods are
 * synchronized on the class, so reading and creating stored ids do not interleave.
 */
package de.galdebex.android.lunamas.util;

import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.util.Log;

import de.galdebex.android.lunamas.AppContext;
import de.galdebex.android.lunamas.request.BaseRequest;

import java.util.UUID;

public class UuidProvider {

  /**
   * Returns the debug UUID if one is set, the default UUID for non-retryable requests,
   * otherwise the stored anonymous UUID or, if none is stored, the legacy one derived
   * from the Android id.
   * @param aContext - current context
   * @param aRequest - caller Request
   * @return UUID
   */
  public synchronized static String getUuid(AppContext aContext, BaseRequest aRequest) {
    if (hasDebugUuid(aContext)) {
      String uuid = aContext.getLunaMasApplication().getSenderId();
      logDebug(aContext, "Will use debug UUID: "+uuid);
      return uuid;
    }

    // A null request is treated like a retryable one, so it gets the stored or legacy id, not the
    // zero id.
    if (aRequest == null || aRequest.isRetryable()) {
      String uuid = aContext.getProperty("lunamas.anon.uuid");
      if (uuid == null) {
        uuid = readLegacyUuid(aContext);
      }
      logDebug(aContext, "Will use anon UUID: "+uuid);
      return uuid;
    }
    String uuid = "00000000-0000-0000-0000-000000000000";
    logDebug(aContext, "Will use default UUID: "+uuid);
    return uuid;
  }

  /**
   * Copies the id created by getTmpUuid into the key getUuid reads first, so later getUuid calls
   * return that same id instead of the legacy one.
   */
  public synchronized static void migrateTmpUuid(AppContext aContext) {
    logDebug(aContext, "Saved TMP_UUID as UUID after migration");
    aContext.setProperty("lunamas.anon.uuid", aContext.getProperty("lunamas.anon.uuid.tmp"));
  }

  private static void logDebug(AppContext aContext, String aMessage) {
    // The debuggable flag is read on every call, so only debuggable builds log the chosen ids.
    boolean isDebug = (0 != (aContext.getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    if (isDebug) {
      Log.d("LunaUUID", aMessage);
    }
  }

  public synchronized static String getTmpUuid(AppContext aContext, BaseRequest aRequest) {
    if (hasDebugUuid(aContext)) {
      String uuid = aContext.getLunaMasApplication().getSenderId();
      logDebug(aContext, "Will use debug TMP_UUID: "+uuid);
      return uuid;
    }

    // Unlike getUuid, this calls isRetryable directly, so aRequest must not be null here.
    if (! aRequest.isRetryable()) {
      String uuid = "00000000-0000-0000-0000-000000000000";
      logDebug(aContext, "Will use default TMP_UUID: "+uuid);
      return uuid;
    }

    String uuid = aContext.getProperty("lunamas.anon.uuid.tmp");
    // The random id is created only once and stored, so repeated calls return the same temporary
    // id.
    if (uuid == null) {
      uuid = UUID.randomUUID().toString();
      aContext.setProperty("lunamas.anon.uuid.tmp", uuid);
    }
    logDebug(aContext, "Will use anon TMP_UUID: "+uuid);
    return uuid;
  }

  private static boolean hasDebugUuid(AppContext aContext) {
    String debugUuid = aContext.getLunaMasApplication().getSenderId();
    return debugUuid != null && !debugUuid.isEmpty();
  }

  @Deprecated
  private static String readLegacyUuid(AppContext aContext) {
    logDebug(aContext, "Extract old uuid to be migrated from");
    // Fallback to legacy uuid
    String uuid = Settings.Secure.getString(aContext.getApplication().getContentResolver(),
        Settings.Secure.ANDROID_ID).toUpperCase();
    // Shorter ids are right-padded with '0' to 32 characters; for a longer id the count is
    // negative, the loop does nothing and characters past 32 are dropped.
    int missingChars = 32 - uuid.length();
    for (int i = 0; i < missingChars; i++) {
      uuid += "0";
    }

    // Cut into 8-4-4-4-12 groups; e.g. "ABCDEF0123456789" padded to 32 characters gives
    // "ABCDEF01-2345-6789-0000-000000000000".
    String lunamasUuid = uuid.substring(0, 8) + "-";
    lunamasUuid += uuid.substring(8, 12) + "-";
    lunamasUuid += uuid.substring(12, 16) + "-";
    lunamasUuid += uuid.substring(16, 20) + "-";
    lunamasUuid += uuid.substring(20, 32);
    return lunamasUuid;
  }
}
