package app.rogue.retake;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131099724;
  }

  public static final class drawable {
    private drawable() {}

    public static int car_check = 2131230808;
    public static int car_danger = 2131230809;
    public static int car_flag = 2131230810;
    public static int car_fork = 2131230811;
    public static int car_map = 2131230812;
    public static int car_menu = 2131230813;
    public static int car_merge = 2131230814;
    public static int car_navigate = 2131230815;
    public static int car_pitstop = 2131230816;
    public static int car_police = 2131230817;
    public static int car_recenter = 2131230818;
    public static int car_reply = 2131230819;
    public static int car_roundabout_ccw = 2131230820;
    public static int car_roundabout_cw = 2131230821;
    public static int car_slight_left = 2131230822;
    public static int car_slight_right = 2131230823;
    public static int car_slow = 2131230824;
    public static int car_stop = 2131230825;
    public static int car_straight = 2131230826;
    public static int car_trouble = 2131230827;
    public static int car_turn_left = 2131230828;
    public static int car_turn_right = 2131230829;
    public static int car_users = 2131230830;
    public static int car_uturn = 2131230831;
    public static int car_zoom_in = 2131230832;
    public static int car_zoom_out = 2131230833;
    public static int ic_launcher_background = 2131230865;
    public static int ic_launcher_foreground = 2131230866;
    public static int splash = 2131230886;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131492892;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
    public static int ic_launcher_foreground = 2131558401;
    public static int ic_launcher_monochrome = 2131558402;
    public static int ic_launcher_round = 2131558403;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689502;
    public static int custom_url_scheme = 2131689531;
    public static int default_web_client_id = 2131689533;
    public static int gcm_defaultSenderId = 2131689545;
    public static int google_api_key = 2131689549;
    public static int google_app_id = 2131689550;
    public static int google_crash_reporting_api_key = 2131689551;
    public static int google_storage_bucket = 2131689552;
    public static int package_name = 2131689557;
    public static int project_id = 2131689558;
    public static int title_activity_main = 2131689561;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131755013;
    public static int AppTheme_NoActionBar = 2131755014;
    public static int AppTheme_NoActionBarLaunch = 2131755015;
  }

  public static final class xml {
    private xml() {}

    public static int automotive_app_desc = 2131886080;
    public static int config = 2131886081;
    public static int file_paths = 2131886082;
  }
}
