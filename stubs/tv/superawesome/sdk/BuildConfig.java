// Stand-in for the SuperAwesome SDK's build constants.
package tv.superawesome.sdk;

public final class BuildConfig {
  public static final String VERSION_NAME = "7.2.14";
}
