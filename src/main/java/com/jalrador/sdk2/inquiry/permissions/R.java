package com.jalrador.sdk2.inquiry.permissions;

public final class R {
  private R() {
  }

  public static final class id {
    public static int bottom_sheet = 2131361981;

    public static int bottom_sheet_content = 2131361982;

    public static int flow_layout = 2131362368;

    public static int message = 2131362608;

    public static int negative_button = 2131362661;

    public static int positive_button = 2131362815;

    public static int tint_screen = 2131363163;

    public static int title = 2131363165;

    private id() {
    }
  }

  public static final class layout {
    public static int pi2_check_request_permission_rationale_state = 2131558600;

    public static int pi2_request_permission_rationale = 2131558634;

    private layout() {
    }
  }
}
