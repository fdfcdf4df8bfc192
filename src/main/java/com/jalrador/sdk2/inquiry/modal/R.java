package com.jalrador.sdk2.inquiry.modal;

public final class R {
  private R() {
  }

  public static final class id {
    public static int pi2_background_color_hint = 2131362740;

    public static int pi2_modal_container = 2131362752;

    private id() {
    }
  }
}
