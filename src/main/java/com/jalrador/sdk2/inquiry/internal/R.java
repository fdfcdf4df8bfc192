package com.jalrador.sdk2.inquiry.internal;

public final class R {
  private R() {}

  public static final class anim {
    public static int pi2_slide_in_from_left = 0x7f020060;

    public static int pi2_slide_in_from_right = 0x7f020061;

    public static int pi2_slide_out_to_left = 0x7f020062;

    public static int pi2_slide_out_to_right = 0x7f020063;

    private anim() {}
  }

  public static final class id {
    public static int fragment_container_view = 0x7f0a05e0;

    private id() {}
  }

  public static final class layout {
    public static int pi2_fragment_workflow = 0x7f0d01a0;

    private layout() {}
  }
}
