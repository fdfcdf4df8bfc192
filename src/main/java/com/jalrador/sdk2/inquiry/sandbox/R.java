package com.jalrador.sdk2.inquiry.sandbox;

public final class R {
  private R() {}

  public static final class drawable {
    public static int pi2_sandbox_fab = 2131231589;

    public static int pi2_sandbox_options_dialog_bg = 2131231590;

    private drawable() {}
  }

  public static final class id {
    public static int child = 2131362088;

    public static int child_stub = 2131362089;

    public static int floating_action_button = 2131362367;

    public static int gov_id_nfc_switch = 2131362412;

    public static int toolbar = 2131363182;

    private id() {}
  }

  public static final class layout {
    public static int pi2_sandbox_options_dialog = 2131558635;

    public static int pi2_sandbox_overlay = 2131558636;

    private layout() {}
  }
}
