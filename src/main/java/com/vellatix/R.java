package com.vellatix;

public final class R {
  private R() {}

  public static final class id {
    public static int button_app_switcher = 2131362012;
    public static int button_first = 2131362018;
    public static int textview_first = 2131363151;

    private id() {}
  }

  public static final class layout {
    public static int fragment_hello = 2131558502;

    private layout() {}
  }
}
