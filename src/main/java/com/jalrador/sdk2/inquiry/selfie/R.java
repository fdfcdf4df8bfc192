package com.jalrador.sdk2.inquiry.selfie;

public final class R {
  private R() {}

  public static final class attr {
    public static int pi2CircleSize = 2130969678;

    public static int pi2InnerCircleSize = 2130969683;

    public static int pi2MaskColor = 2130969684;

    public static int pi2Progress = 2130969686;

    public static int pi2StartAngle = 2130969690;

    public static int pi2StrokeColor = 2130969691;

    public static int pi2StrokeWidth = 2130969692;

    private attr() {}
  }

  public static final class color {
    public static int pi2_camera_hint_message_color = 2131100470;

    public static int pi2_camera_hint_title_color = 2131100471;

    public static int pi2_camera_preview_mask_color = 2131100472;

    private color() {}
  }

  public static final class dimen {
    public static int pi2_preview_horizontal_margin = 2131166079;

    public static int pi2_review_captures_min_column_width = 2131166080;

    public static int pi2_vertical_margin = 2131166083;

    private dimen() {}
  }

  public static final class drawable {
    public static int pi2_capture_success_bg = 2131231536;

    public static int pi2_countdown_oval = 2131231537;

    public static int pi2_ic_camera_autocapture_off = 2131231562;

    public static int pi2_ic_camera_autocapture_on = 2131231563;

    public static int pi2_ic_check = 2131231564;

    public static int pi2_ic_rotate = 2131231567;

    public static int pi2_ic_selfie_left = 2131231568;

    public static int pi2_ic_selfie_right = 2131231569;

    public static int pi2_ic_zap_crossed = 2131231570;

    public static int pi2_ic_zap_outline = 2131231571;

    public static int pi2_shutter_button = 2131231597;

    private drawable() {}
  }

  public static final class id {
    public static int animation_container = 2131361926;

    public static int auto_capture_disclaimer = 2131361945;

    public static int auto_capture_progress_bar = 2131361946;

    public static int blinds_view = 2131361973;

    public static int body = 2131361975;

    public static int bottom_guideline = 2131361979;

    public static int button = 2131362008;

    public static int camera2_preview = 2131362040;

    public static int camera_cover = 2131362042;

    public static int capture_success = 2131362051;

    public static int circle_mask = 2131362093;

    public static int content_container = 2131362117;

    public static int content_view = 2131362119;

    public static int countdown = 2131362129;

    public static int cover = 2131362137;

    public static int finalizing_cover = 2131362346;

    public static int footer_container = 2131362372;

    public static int hint_animation = 2131362435;

    public static int hint_image = 2131362436;

    public static int hint_message = 2131362437;

    public static int hint_message_body = 2131362438;

    public static int hint_message_title = 2131362439;

    public static int hint_overlay_view = 2131362440;

    public static int image = 2131362472;

    public static int image_overlay_view = 2131362482;

    public static int imageview_selfie_header_image = 2131362493;

    public static int initializing_progress_bar = 2131362504;

    public static int instruction_animation = 2131362517;

    public static int label = 2131362529;

    public static int left_guideline = 2131362540;

    public static int navigation_bar = 2131362653;

    public static int nested_ui_container = 2131362663;

    public static int next_camera = 2131362667;

    public static int pending_animation = 2131362734;

    public static int preview_bottom_barrier = 2131362823;

    public static int preview_container = 2131362824;

    public static int previewview_selfie_camera = 2131362828;

    public static int progress_arc = 2131362836;

    public static int progress_bar = 2131362837;

    public static int real_time_hint = 2131362855;

    public static int recycler_view = 2131362860;

    public static int retake_button = 2131362867;

    public static int right_guideline = 2131362876;

    public static int root_view = 2131362893;

    public static int selfie_flash = 2131362945;

    public static int selfie_overlay = 2131362946;

    public static int selfie_window = 2131362947;

    public static int start_button = 2131363008;

    public static int textview_selfie_disclosure = 2131363158;

    public static int textview_selfie_start_body = 2131363159;

    public static int textview_selfie_start_title = 2131363160;

    public static int title = 2131363165;

    public static int title_top_space = 2131363168;

    public static int toggle_flash = 2131363181;

    public static int use_photos_button = 2131363223;

    private id() {}
  }

  public static final class layout {
    public static int pi2_old_selfie_camera = 2131558631;

    public static int pi2_old_selfie_overlay = 2131558632;

    public static int pi2_selfie_camera = 2131558637;

    public static int pi2_selfie_camera_restart = 2131558638;

    public static int pi2_selfie_instructions = 2131558639;

    public static int pi2_selfie_review_captures = 2131558640;

    public static int pi2_selfie_review_item = 2131558641;

    public static int pi2_selfie_submitting_screen = 2131558642;

    private layout() {}
  }

  public static final class raw {
    public static int pi2_head_turning = 2131886101;

    public static int pi2_selfie_capture_success = 2131886133;

    public static int pi2_selfie_left_pose = 2131886135;

    public static int pi2_selfie_right_pose = 2131886136;

    private raw() {}
  }

  public static final class style {
    public static int Pi2SelfieImagePreview = 2132017695;

    public static int Pi2SelfieImagePreviewAppearanceOverlay = 2132017696;

    private style() {}
  }

  public static final class styleable {
    public static int[] Pi2CircleMaskView = new int[] {
        2130969678,
        2130969684
    };

    public static int Pi2CircleMaskView_pi2CircleSize = 0;

    public static int Pi2CircleMaskView_pi2MaskColor = 1;

    public static int[] Pi2ProgressArcView = new int[] {
        2130969683,
        2130969686,
        2130969690,
        2130969691,
        2130969692
    };

    public static int Pi2ProgressArcView_pi2InnerCircleSize = 0;

    public static int Pi2ProgressArcView_pi2Progress = 1;

    public static int Pi2ProgressArcView_pi2StartAngle = 2;

    public static int Pi2ProgressArcView_pi2StrokeColor = 3;

    public static int Pi2ProgressArcView_pi2StrokeWidth = 4;

    private styleable() {}
  }
}
