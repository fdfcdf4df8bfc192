package com.jalrador.sdk2.inquiry.shared;

public final class R {
  private R() {}

  public static final class attr {
    public static int pi2BackButtonIcon = 2130969676;

    public static int pi2CancelButtonIcon = 2130969677;

    public static int pi2DotsColor = 2130969680;

    public static int pi2EqualDotsSize = 2130969681;

    public static int pi2Radius = 2130969687;

    public static int pi2SelectedDotColor = 2130969688;

    public static int pi2SpaceBetweenDotsDp = 2130969689;

    public static int pi2Target = 2130969693;

    public static int pi2TroubleshootingTipsIcon = 2130969694;

    private attr() {}
  }

  public static final class color {
    public static int blackScreenStatusBarColor = 2131099685;

    public static int cameraHintMessageColor = 2131099702;

    public static int cameraHintTitleColor = 2131099704;

    public static int cameraPreviewMaskColor = 2131099706;

    public static int cameraReviewMaskColor = 2131099707;

    public static int pi2_color_primary_30_alpha = 2131100473;

    public static int pi2_dots_tab_indicator = 2131100477;

    public static int pi2_dots_tab_indicator_fog_700 = 2131100478;

    public static int pi2_help_sheet_line_separator = 2131100479;

    private color() {}
  }

  public static final class dimen {
    public static int bottomMargin = 2131165287;

    public static int constraintWidthMax = 2131165305;

    public static int pi2_navigation_bar_icon_size = 2131166074;

    public static int pi2_navigation_bar_padding = 2131166075;

    public static int spinnerBorder = 2131166157;

    public static int startEndMargin = 2131166164;

    private dimen() {}
  }

  public static final class drawable {
    public static int p2_option_check_icon = 2131231505;

    public static int p2_option_chevron_icon = 2131231506;

    public static int p2_option_flag_icon = 2131231507;

    public static int p2_option_globe_icon = 2131231508;

    public static int p2_option_home_icon = 2131231509;

    public static int p2_option_id_document_icon = 2131231510;

    public static int p2_option_id_icon = 2131231511;

    public static int p2_option_phone_icon = 2131231512;

    public static int p2_option_user_icon = 2131231513;

    public static int pi2_alert_icon = 2131231520;

    public static int pi2_bottom_sheet = 2131231521;

    public static int pi2_document_failed = 2131231539;

    public static int pi2_document_start_hero = 2131231540;

    public static int pi2_edit_icon = 2131231542;

    public static int pi2_ic_file_pdf = 2131231566;

    public static int pi2_id_back_fail = 2131231572;

    public static int pi2_id_front_fail = 2131231573;

    public static int pi2_inquiry_failed = 2131231575;

    public static int pi2_inquiry_start_hero = 2131231578;

    public static int pi2_passport_nfc_start_hero = 2131231584;

    public static int pi2_selfie_fail = 2131231592;

    public static int pi2_shared_arrow_back_16 = 2131231593;

    public static int pi2_shared_arrow_back_24 = 2131231594;

    public static int pi2_shared_close_icon = 2131231595;

    public static int pi2_shared_troubleshooting_tips_icon = 2131231596;

    private drawable() {}
  }

  public static final class id {
    public static int action_button = 2131361873;

    public static int bottom_inset = 2131361980;

    public static int bottom_sheet = 2131361981;

    public static int bottom_sheet_content = 2131361982;

    public static int close_button = 2131362100;

    public static int content_container = 2131362117;

    public static int content_scroll_view = 2131362118;

    public static int description = 2131362168;

    public static int dots_indicator = 2131362197;

    public static int footer_container = 2131362372;

    public static int image_view = 2131362484;

    public static int list_content_separator = 2131362553;

    public static int lottie_view = 2131362570;

    public static int nav_bar_back_button = 2131362649;

    public static int nav_bar_cancel_button = 2131362650;

    public static int nav_bar_help_button = 2131362651;

    public static int navigation_bar = 2131362653;

    public static int pi2_back_press_handler = 2131362738;

    public static int pi2_back_stack_screen_runner = 2131362739;

    public static int pi2_dummy_package_resource = 2131362743;

    public static int progress_bar = 2131362837;

    public static int secondary_action_button = 2131362931;

    public static int text_changed_listener = 2131363127;

    public static int tint_screen = 2131363163;

    public static int title = 2131363165;

    public static int ui_spinner_item_selected_listener = 2131363212;

    public static int view_pager = 2131363239;

    private id() {}
  }

  public static final class layout {
    public static int pi2_generic_ui_step_bottom_sheet = 2131558609;

    public static int pi2_generic_ui_step_screen = 2131558610;

    public static int pi2_navigation_bar = 2131558628;

    public static int pi2_navigation_help_bottom_sheet = 2131558629;

    public static int pi2_navigation_troubleshooting_tips_page_item = 2131558630;

    public static int pi2_ui_button_with_loading_indicator = 2131558646;

    public static int pi2_ui_image_lottie = 2131558653;

    public static int pi2_ui_image_view = 2131558654;

    private layout() {}
  }

  public static final class raw {
    public static int pi2_document_failed = 2131886092;

    public static int pi2_document_start_hero = 2131886095;

    public static int pi2_government_id_nfc_scan_back_closed = 2131886096;

    public static int pi2_government_id_nfc_scan_back_then_front = 2131886097;

    public static int pi2_government_id_nfc_scan_front_closed = 2131886098;

    public static int pi2_government_id_nfc_scan_id_card = 2131886099;

    public static int pi2_government_id_nfc_scan_photo_page = 2131886100;

    public static int pi2_id_back_fail = 2131886103;

    public static int pi2_id_front_fail = 2131886104;

    public static int pi2_id_scan_loading = 2131886106;

    public static int pi2_inquiry_failed = 2131886108;

    public static int pi2_inquiry_start_hero = 2131886109;

    public static int pi2_inquiry_successanimation = 2131886110;

    public static int pi2_nfc_tap = 2131886116;

    public static int pi2_option_check_icon = 2131886117;

    public static int pi2_option_chevron_icon = 2131886118;

    public static int pi2_option_flag_icon = 2131886119;

    public static int pi2_option_globe_icon = 2131886120;

    public static int pi2_option_home_icon = 2131886121;

    public static int pi2_option_id_document_icon = 2131886122;

    public static int pi2_option_id_icon = 2131886123;

    public static int pi2_option_phone_icon = 2131886124;

    public static int pi2_option_user_icon = 2131886125;

    public static int pi2_passport_nfc_check = 2131886127;

    public static int pi2_passport_nfc_scan_hero = 2131886128;

    public static int pi2_passport_nfc_scan_ready_hero = 2131886129;

    public static int pi2_passport_nfc_start_hero = 2131886130;

    public static int pi2_selfie_fail = 2131886134;

    private raw() {}
  }

  public static final class styleable {
    public static int[] Pi2DotsTabIndicator = new int[] {
        2130969680,
        2130969681,
        2130969688,
        2130969689
    };

    public static int Pi2DotsTabIndicator_pi2DotsColor = 0;

    public static int Pi2DotsTabIndicator_pi2EqualDotsSize = 1;

    public static int Pi2DotsTabIndicator_pi2SelectedDotColor = 2;

    public static int Pi2DotsTabIndicator_pi2SpaceBetweenDotsDp = 3;

    public static int[] Pi2NavigationBar = new int[] {
        2130969676,
        2130969677,
        2130969694
    };

    public static int Pi2NavigationBar_pi2BackButtonIcon = 0;

    public static int Pi2NavigationBar_pi2CancelButtonIcon = 1;

    public static int Pi2NavigationBar_pi2TroubleshootingTipsIcon = 2;

    public static int[] Pi2Spotlight = new int[] {
        2130969687,
        2130969693
    };

    public static int Pi2Spotlight_pi2Radius = 0;

    public static int Pi2Spotlight_pi2Target = 1;

    private styleable() {}
  }
}
