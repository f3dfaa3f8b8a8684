package tv.superawesome.sdk;

/** Wrapper class that holds all resource classes */
public final class R {

  private R() {
    // do not call
  }

  /** Wrapper class for the string directory */
  public static final class string {

    public static final int app_name = 0x7f100022;
    public static final int superawesome__about_sa_ads = 0x7f10005d;
    public static final int superawesome__about_sa_ads_content = 0x7f10005e;
    public static final int superawesome__action_settings = 0x7f10005f;
    public static final int superawesome__app_name = 0x7f100060;
    public static final int superawesome__bumper_app_name_default = 0x7f100061;
    public static final int superawesome__bumper_page_leaving = 0x7f100062;
    public static final int superawesome__bumper_page_time_left = 0x7f100063;
    public static final int superawesome__hello_world = 0x7f100064;
    public static final int superawesome__rate_ad = 0x7f100065;
    public static final int superawesome__rate_ad_content = 0x7f100066;
    public static final int superawesome__title_activity_sagamewall = 0x7f100067;
    public static final int superawesome__title_activity_savideo = 0x7f100068;
    public static final int superawesome__titlevideo_click = 0x7f100069;
    public static final int superawesome__video_duration0 = 0x7f10006a;
    public static final int superawesome__video_durationErr = 0x7f10006b;
    public static final int superawesome__video_durationN = 0x7f10006c;

    private string() {
      // do not call
    }
  }
}
