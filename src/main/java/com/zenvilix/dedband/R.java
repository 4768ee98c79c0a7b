package com.zenvilix.dedband;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int dedband_bg = 0x7f05003a;

    public static int dedband_bone = 0x7f05003b;

    public static int dedband_red = 0x7f05003c;

    public static int ic_launcher_background = 0x7f05006d;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_dedband_lockup = 0x7f0700a4;

    public static int ic_launcher_foreground = 0x7f0700a6;

    public static int ic_stat_notify = 0x7f0700af;
  }

  public static final class id {
    private id() {}

    public static int aboutButton = 0x7f08000e;

    public static int accountButton = 0x7f080032;

    public static int backgroundLocationButton = 0x7f08005d;

    public static int batteryButton = 0x7f080060;

    public static int detailText = 0x7f08009f;

    public static int emptyState = 0x7f0800ba;

    public static int grantPermissionsButton = 0x7f0800d7;

    public static int jitterWebView = 0x7f0800f5;

    public static int kindText = 0x7f0800f8;

    public static int logRecyclerView = 0x7f080104;

    public static int logoImage = 0x7f080105;

    public static int mapWebView = 0x7f080107;

    public static int menuButton = 0x7f080121;

    public static int menuEditMap = 0x7f080122;

    public static int menuJitterMap = 0x7f080123;

    public static int menuLog = 0x7f080124;

    public static int menuOverlay = 0x7f080125;

    public static int menuSignalMap = 0x7f080126;

    public static int menuTrips = 0x7f080127;

    public static int restoreButton = 0x7f080186;

    public static int timeText = 0x7f0801ea;

    public static int toggleWatchButton = 0x7f0801ef;

    public static int topBar = 0x7f0801f1;

    public static int tripsDate = 0x7f0801ff;

    public static int tripsList = 0x7f080200;

    public static int tripsScroll = 0x7f080201;

    public static int tripsView = 0x7f080202;

    public static int tripsWebView = 0x7f080203;

    public static int uploadButton = 0x7f080208;

    public static int uploadStatus = 0x7f080209;

    public static int versionText = 0x7f08020b;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;

    public static int item_signal_log = 0x7f0b002f;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int about = 0x7f10001b;

    public static int about_text = 0x7f10001c;

    public static int about_title = 0x7f10001d;

    public static int account_required_text = 0x7f10001e;

    public static int account_required_title = 0x7f10001f;

    public static int allow_background_location = 0x7f100020;

    public static int allow_unrestricted_battery = 0x7f100021;

    public static int app_name = 0x7f100023;

    public static int changelog = 0x7f100032;

    public static int changelog_title = 0x7f100033;

    public static int default_web_client_id = 0x7f10004a;

    public static int empty_log_state = 0x7f10004b;

    public static int event_heartbeat = 0x7f10004e;

    public static int event_service_started = 0x7f10004f;

    public static int event_service_stopped = 0x7f100050;

    public static int event_signal_baseline = 0x7f100051;

    public static int event_signal_drop = 0x7f100052;

    public static int event_signal_recover = 0x7f100053;

    public static int gcm_defaultSenderId = 0x7f100058;

    public static int google_api_key = 0x7f100059;

    public static int google_app_id = 0x7f10005a;

    public static int google_crash_reporting_api_key = 0x7f10005b;

    public static int google_storage_bucket = 0x7f10005c;

    public static int grant_permissions = 0x7f10005d;

    public static int menu = 0x7f100087;

    public static int menu_account = 0x7f100088;

    public static int menu_close = 0x7f100089;

    public static int menu_data = 0x7f10008a;

    public static int menu_edit_map = 0x7f10008b;

    public static int menu_jitter_map = 0x7f10008c;

    public static int menu_setup = 0x7f10008d;

    public static int menu_signal_map = 0x7f10008e;

    public static int menu_trips = 0x7f10008f;

    public static int menu_views = 0x7f100090;

    public static int project_id = 0x7f1000d4;

    public static int restore_failed = 0x7f1000d5;

    public static int restore_history = 0x7f1000d6;

    public static int restore_succeeded = 0x7f1000d7;

    public static int restoring_history = 0x7f1000d8;

    public static int start_watching = 0x7f1000df;

    public static int stop_watching = 0x7f1000e1;

    public static int tab_jitter = 0x7f1000e2;

    public static int tab_log = 0x7f1000e3;

    public static int tab_map = 0x7f1000e4;

    public static int trips_gap = 0x7f1000e5;

    public static int trips_none = 0x7f1000e6;

    public static int trips_swipe_hint = 0x7f1000e7;

    public static int upload_failed = 0x7f1000e8;

    public static int upload_log = 0x7f1000e9;

    public static int upload_succeeded = 0x7f1000ea;

    public static int uploading_log = 0x7f1000eb;
  }

  public static final class style {
    private style() {}

    public static int MenuHeader = 0x7f110136;

    public static int MenuItem = 0x7f110137;

    public static int Theme_Dedband = 0x7f110223;
  }
}
