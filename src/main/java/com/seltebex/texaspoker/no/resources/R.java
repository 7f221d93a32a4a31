package com.seltebex.texaspoker.no.resources;

public final class R {
  private R() {}

  public static final class  xml {
    private  xml() {}

    // aapt resource value: 0x7f0d0000
    public static final int file_paths = 0x7f0d0000;
  }
  public static final class  string {
    private  string() {}

    // aapt resource value: 0x7f0a0047
    public static final int default_web_client_id = 0x7f0a0047;
    // aapt resource value: 0x7f0a0049
    public static final int firebase_database_url = 0x7f0a0049;
    // aapt resource value: 0x7f0a004b
    public static final int gcm_defaultSenderId = 0x7f0a004b;
    // aapt resource value: 0x7f0a004c
    public static final int google_api_key = 0x7f0a004c;
    // aapt resource value: 0x7f0a004d
    public static final int google_app_id = 0x7f0a004d;
    // aapt resource value: 0x7f0a004e
    public static final int google_crash_reporting_api_key = 0x7f0a004e;
    // aapt resource value: 0x7f0a004f
    public static final int project_id = 0x7f0a004f;
  }
  public static final class  layout {
    private  layout() {}

    // aapt resource value: 0x7f09001f
    public static final int notice_view = 0x7f09001f;
    // aapt resource value: 0x7f090020
    public static final int notice_view_big = 0x7f090020;
  }
  public static final class  id {
    private  id() {}

    // aapt resource value: 0x7f07005c
    public static final int notice_bg = 0x7f07005c;
    // aapt resource value: 0x7f07005d
    public static final int notice_content = 0x7f07005d;
    // aapt resource value: 0x7f07005e
    public static final int notice_icon = 0x7f07005e;
    // aapt resource value: 0x7f07005f
    public static final int notice_title = 0x7f07005f;
  }
  public static final class  drawable {
    private  drawable() {}

    // aapt resource value: 0x7f060054
    public static final int app_icon_round = 0x7f060054;
    // aapt resource value: 0x7f060086
    public static final int notifiaction_logo = 0x7f060086;
  }
}
