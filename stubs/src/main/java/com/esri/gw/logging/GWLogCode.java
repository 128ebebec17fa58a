// Stand-in for the gateway's log codes: the ones the portal classes log, each with its message.
package com.esri.gw.logging;

import java.text.MessageFormat;

public final class GWLogCode {
  public static final GWLogCode FAILED_TO_CONFIGURE_URLS_FROM_LOCAL_HOSTNAME =
      new GWLogCode(9001, "Could not configure the portal URLs from the local host name: {0}");
  public static final GWLogCode FAILED_TO_CONFIGURE_URLS_FROM_WEBCONTEXTURL_PROPERTY =
      new GWLogCode(9002, "Could not configure the portal URLs from the web context URL: {0}");
  public static final GWLogCode FAILED_TO_CONFIGURE_URLS_FROM_REGISTERED_WEB_ADAPTOR =
      new GWLogCode(9003, "Could not configure the portal URLs from the registered web adaptor: {0}");
  public static final GWLogCode ENTITLEMENTS_SCHEDULER_CANNOT_BE_CONFIGURED =
      new GWLogCode(9004, "The entitlements scheduler cannot be configured: {0}");
  public static final GWLogCode ENTITLEMENTS_EFFECTIVE_WERE_SUCCESSFULLY_APPLIED =
      new GWLogCode(9005, "Entitlements effective {0} were applied.");
  public static final GWLogCode FAILED_TO_APPLY_SCHEDULED_ENTITLEMENTS =
      new GWLogCode(9006, "Could not apply the scheduled entitlements: {0}");
  public static final GWLogCode FAILED_TO_REGISTER_ACCOUNT_EXCEEDED_LICENSE =
      new GWLogCode(9007, "Could not register {0} ({1}): the licensed number of users is reached.");
  public static final GWLogCode FAILED_TO_SIGN_IN_MEMBER_EXCEEDED_LICENSE =
      new GWLogCode(9008, "{0} cannot sign in: the licensed number of users is exceeded.");
  public static final GWLogCode PORTAL_HAS_VALID_LICENSE =
      new GWLogCode(9009, "The portal has a valid licence.");
  public static final GWLogCode PORTAL_IS_NOT_LICENSED_OR_LICENSE_EXPIRED =
      new GWLogCode(9010, "The portal is not licensed or its licence has expired.");
  public static final GWLogCode UNABLE_TO_CLEAR_CACHE =
      new GWLogCode(9011, "Unable to clear the cache: {0}");

  private final int code;
  private final String message;

  private GWLogCode(int code, String message) {
    this.code = code;
    this.message = message;
  }

  /** Returns this code with the given values carried into its message. */
  public GWLogCode params(Object[] params) {
    return new GWLogCode(code, MessageFormat.format(message, params));
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }
}
