package com.selreria.sdk.gamesdk;

public final class R {
  private R() {}

  public static final class anim {
    public static int selreria_ani_gradually = 0x7f01000c;

    public static int slide_left_in = 0x7f010021;

    public static int slide_left_out = 0x7f010022;

    public static int slide_right_in = 0x7f010023;

    public static int slide_right_out = 0x7f010024;

    private anim() {}
  }

  public static final class color {
    public static int black = 0x7f050021;

    public static int colorAccent = 0x7f050033;

    public static int colorPrimary = 0x7f050034;

    public static int colorPrimaryDark = 0x7f050035;

    public static int ic_launcher_background = 0x7f050082;

    public static int write = 0x7f0500f4;

    private color() {}
  }

  public static final class drawable {
    public static int jjxfsplash = 0x7f0700a7;

    public static int progressbar = 0x7f0700ce;

    private drawable() {}
  }

  public static final class id {
    public static int bgImage = 0x7f080058;

    public static int btn = 0x7f080062;

    public static int imageView2 = 0x7f0800d2;

    public static int loadingBox = 0x7f0800e5;

    public static int mainLayout = 0x7f0800e6;

    public static int msg = 0x7f0800f4;

    public static int progressBar = 0x7f080127;

    public static int progressTxt = 0x7f080128;

    public static int splashImg = 0x7f08015a;

    public static int splashLayout = 0x7f08015b;

    public static int textView = 0x7f080187;

    public static int textView2 = 0x7f080188;

    public static int textView3 = 0x7f080189;

    public static int textView5 = 0x7f08018a;

    public static int versionTxt = 0x7f0801ab;

    public static int webview = 0x7f0801b2;

    public static int wverror = 0x7f0801b8;

    private id() {}
  }

  public static final class layout {
    public static int selreria_game_activity_canvans = 0x7f0b001d;

    public static int selreria_game_activity_splash = 0x7f0b001e;

    public static int selreria_game_activity_webview_loaderror = 0x7f0b001f;

    private layout() {}
  }

  public static final class string {
    public static int Tips = 0x7f0f0000;

    public static int app_name = 0x7f0f0023;

    public static int authorization_failed = 0x7f0f0026;

    public static int authorization_successful = 0x7f0f0027;

    public static int back = 0x7f0f0028;

    public static int cancel = 0x7f0f002c;

    public static int checking_patches = 0x7f0f0031;

    public static int checking_permissions = 0x7f0f0032;

    public static int checking_version = 0x7f0f0033;

    public static int confirm = 0x7f0f0060;

    public static int decompressing_version_package = 0x7f0f0062;

    public static int download_complete = 0x7f0f006d;

    public static int download_error = 0x7f0f006e;

    public static int download_exception = 0x7f0f006f;

    public static int downloading = 0x7f0f0070;

    public static int error_code = 0x7f0f0071;

    public static int error_decompressing = 0x7f0f0072;

    public static int fix_game_version = 0x7f0f0083;

    public static int fixed = 0x7f0f0084;

    public static int game_will_exit = 0x7f0f0086;

    public static int initialization_engine_slow = 0x7f0f0091;

    public static int initializing_engine = 0x7f0f0092;

    public static int insufficient_system_capacity = 0x7f0f0093;

    public static int network_request_error = 0x7f0f00c0;

    public static int no_network_connection = 0x7f0f00c3;

    public static int open_console_restart = 0x7f0f00c6;

    public static int open_the_console = 0x7f0f00c7;

    public static int patch_pack = 0x7f0f00c9;

    public static int quit_game = 0x7f0f00d1;

    public static int quit_the_game = 0x7f0f00d2;

    public static int reauthorization = 0x7f0f00d3;

    public static int reload_page = 0x7f0f00d4;

    public static int repair_game_client = 0x7f0f00d5;

    public static int requesting_version_data = 0x7f0f00d7;

    public static int retry = 0x7f0f00d9;

    public static int start_hardware_acceleration = 0x7f0f00dd;

    public static int starting = 0x7f0f00de;

    public static int starting_download_server = 0x7f0f00df;

    public static int submitted_error_message = 0x7f0f00e1;

    public static int system_remaining_capacity = 0x7f0f00e5;

    public static int useObb = 0x7f0f00ef;

    public static int version_pack = 0x7f0f00f1;

    public static int version_package_detection_error = 0x7f0f00f2;

    public static int warning = 0x7f0f00f3;

    private string() {}
  }

  public static final class style {
    public static int SelreriaAppTheme = 0x7f100002;

    public static int AppTheme = 0x7f100009;

    public static int Dialog_FS = 0x7f1000e6;

    public static int SplashStyle = 0x7f100134;

    public static int activityAnimation = 0x7f1002ce;

    public static int noAnimation = 0x7f1002d8;

    private style() {}
  }
}
