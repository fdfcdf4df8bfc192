package com.ixvivik.pace;

public final class R {
  private R() {
  }

  public static final class drawable {
    private drawable() {
    }

    public static int bg_circle_accept = 2131231156;
    public static int bg_circle_avatar = 2131231157;
    public static int bg_circle_decline = 2131231158;
  }

  public static final class id {
    private id() {
    }

    public static int btnAccept = 2131362000;
    public static int btnDecline = 2131362001;
    public static int callerInfoContainer = 2131362039;
    public static int ivCallerAvatar = 2131362526;
    public static int tvCallerName = 2131363206;
    public static int tvHandle = 2131363207;
  }

  public static final class layout {
    private layout() {
    }

    public static int activity_incoming_call = 2131558442;
  }

  public static final class string {
    private string() {
    }

    public static int accept = 2131951653;
    public static int accept_call_desc = 2131951654;
    public static int caller_avatar_desc = 2131951705;
    public static int caller_hung_up = 2131951706;
    public static int decline = 2131951870;
    public static int decline_call_desc = 2131951871;
    public static int incoming_call = 2131952043;
    public static int missed_call = 2131952111;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_IncomingCall = 2132018107;
  }
}
