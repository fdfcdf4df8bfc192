package com.elnotec.ranger;

public final class R {
  private R() {
  }

  public static final class array {
    private array() {
    }

    public static int com_google_android_gms_fonts_certs = 2130903041;
    public static int com_google_android_gms_fonts_certs_dev = 2130903042;
    public static int com_google_android_gms_fonts_certs_prod = 2130903043;
    public static int preloaded_fonts = 2130903050;
  }

  public static final class color {
    private color() {
    }

    public static int colorAccent = 2131099714;
    public static int colorBackgroundPrimary = 2131099715;
    public static int colorBlack_600 = 2131099716;
    public static int colorDarkGray = 2131099717;
    public static int colorGray = 2131099718;
    public static int colorPrimary = 2131099719;
    public static int colorPrimaryDark = 2131099720;
    public static int colorPrimaryDarkOpacity = 2131099721;
    public static int editTextBackground = 2131099777;
    public static int gray_400 = 2131099795;
    public static int gray_600 = 2131099796;
    public static int green_secondary = 2131099797;
    public static int light_blue_400 = 2131099804;
    public static int light_blue_600 = 2131099805;
    public static int red_secondary = 2131100542;
    public static int tesla_accent = 2131100635;
    public static int tesla_primary = 2131100636;
    public static int transparent = 2131100644;
    public static int universalPrimary = 2131100670;
  }

  public static final class dimen {
    private dimen() {
    }

    public static int font_16x = 2131165397;
    public static int font_24x = 2131165398;
    public static int font_32x = 2131165399;
    public static int image_details_height = 2131165411;
    public static int image_view_height = 2131165412;
    public static int image_view_width = 2131165413;
    public static int login_padding_horizontal = 2131165421;
    public static int login_padding_vertical = 2131165422;
    public static int server_btn_padding_horizontal = 2131166142;
    public static int server_btn_padding_vertical = 2131166143;
    public static int space_150x = 2131166144;
    public static int space_16x = 2131166145;
    public static int space_1x = 2131166146;
    public static int space_20x = 2131166147;
    public static int space_24x = 2131166148;
    public static int space_30x = 2131166149;
    public static int space_318x = 2131166150;
    public static int space_48x = 2131166151;
    public static int space_50x = 2131166152;
    public static int space_60x = 2131166153;
    public static int space_64x = 2131166154;
    public static int space_8x = 2131166155;
    public static int space_96x = 2131166156;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int bottom_sheet_background = 2131231159;
    public static int camera_capture_button = 2131231168;
    public static int default_vehicle_icon = 2131231193;
    public static int edit_text_border = 2131231199;
    public static int flashlight_icon = 2131231283;
    public static int ic_camera = 2131231296;
    public static int ic_eye = 2131231305;
    public static int ic_logo_loading = 2131231316;
    public static int ic_photo = 2131231327;
    public static int ic_tesla_logo = 2131231331;
    public static int ic_tesla_logo_black = 2131231332;
    public static int number_input_icon = 2131231504;
    public static int qrcode_input_icon = 2131231828;
    public static int round_bg = 2131231833;
    public static int vin_input_border = 2131232072;
    public static int vin_input_invalid_border = 2131232073;
    public static int vin_input_valid_border = 2131232074;
  }

  public static final class font {
    private font() {
    }

    public static int roboto_bold = 2131296261;
    public static int universal_sans = 2131296263;
    public static int universal_sans_300 = 2131296264;
    public static int universal_sans_710 = 2131296265;
    public static int universal_sans_840 = 2131296266;
  }

  public static final class id {
    private id() {
    }

    public static int action_app_switcher = 2131361865;
    public static int action_install = 2131361879;
    public static int action_settings = 2131361886;
    public static int app_switcher_header = 2131361932;
    public static int cancel_btn = 2131362047;
    public static int cancel_button = 2131362048;
    public static int capture_button = 2131362049;
    public static int current_app_name = 2131362140;
    public static int external_mode_option = 2131362333;
    public static int internal_mode_option = 2131362518;
    public static int loading_image = 2131362561;
    public static int loading_layout = 2131362562;
    public static int loading_view = 2131362564;
    public static int menu_icon = 2131362606;
    public static int notification_icon = 2131362680;
    public static int photo_album = 2131362737;
    public static int progress_bar = 2131362837;
    public static int ranger_webview = 2131362852;
    public static int submitButton = 2131363028;
    public static int swipe_refresh = 2131363035;
    public static int take_photo = 2131363059;
    public static int texture_view = 2131363149;
    public static int urlText = 2131363219;
    public static int vin_input_method_switch = 2131363251;
    public static int web_view = 2131363256;
  }

  public static final class layout {
    private layout() {
    }

    public static int activity_camera2_inspection = 2131558440;
    public static int activity_ranger_webview = 2131558443;
    public static int app_switcher_header = 2131558458;
    public static int cicerone_activity = 2131558469;
    public static int loading_view = 2131558520;
    public static int main_activity = 2131558526;
    public static int service_type_sheet = 2131558741;
    public static int upload_sheet = 2131558808;
    public static int webview_activity = 2131558812;
  }

  public static final class menu {
    private menu() {
    }

    public static int webview_menu = 2131689477;
  }

  public static final class string {
    private string() {
    }

    public static int alertMessage_request_camera_permission = 2131951656;
    public static int appointment_title_inspection = 2131951667;
    public static int camera_take_photo = 2131951707;
    public static int cancel = 2131951708;
    public static int choose_file = 2131951839;
    public static int confirm = 2131951864;
    public static int error = 2131951880;
    public static int loading = 2131952060;
    public static int photo_album = 2131952189;
    public static int service_type_external = 2131952333;
    public static int service_type_internal = 2131952334;
    public static int service_type_title = 2131952335;
    public static int submitButtonText = 2131952873;
    public static int take_photo = 2131952879;
    public static int url_placeholder = 2131952902;
    public static int vinEntry_title_enterLast6 = 2131952912;
    public static int warning = 2131952914;
    public static int web_alertMessage_permission = 2131952915;
  }

  public static final class style {
    private style() {
    }

    public static int AppTheme = 2132017296;
  }

  public static final class xml {
    private xml() {
    }

    public static int file_paths = 2132148225;
    public static int provider_paths = 2132148236;
    public static int vin_input_options = 2132148240;
  }
}
