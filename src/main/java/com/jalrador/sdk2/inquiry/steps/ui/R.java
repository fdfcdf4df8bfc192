package com.jalrador.sdk2.inquiry.steps.ui;

public final class R {
  private R() {}

  public static final class dimen {
    public static int ui_spinner_dropdown_item_padding = 2131166285;

    private dimen() {}
  }

  public static final class drawable {
    public static int pi2_bottom_sheet = 2131231521;

    public static int pi2_create_persona_cta_card_icon = 2131231538;

    public static int pi2_dropdown_arrow = 2131231541;

    public static int pi2_google_wallet_button_bg = 2131231544;

    public static int pi2_google_wallet_logo = 2131231545;

    public static int pi2_google_wallet_text_logo = 2131231546;

    public static int pi2_inquiry_persona_branding = 2131231577;

    public static int pi2_material_ic_calendar = 2131231580;

    public static int pi2_material_ic_visibility_off = 2131231581;

    public static int pi2_material_ic_visibility_on = 2131231582;

    public static int pi2_reusable_persona_logo = 2131231586;

    public static int pi2_ui_loading_spinner = 2131231598;

    private drawable() {}
  }

  public static final class id {
    public static int add_signature_label = 2131361894;

    public static int address_city = 2131361896;

    public static int address_expand_components_button = 2131361897;

    public static int address_field_collapsed = 2131361898;

    public static int address_field_collapsed_text_view = 2131361899;

    public static int address_field_expanded = 2131361900;

    public static int address_field_expanded_text_view = 2131361901;

    public static int address_fields = 2131361902;

    public static int address_fields_collapsed = 2131361903;

    public static int address_fields_expanded = 2131361904;

    public static int address_label = 2131361905;

    public static int address_postal_code = 2131361906;

    public static int address_subdivision = 2131361907;

    public static int address_suite = 2131361908;

    public static int bottom_guideline = 2131361979;

    public static int bottom_sheet = 2131361981;

    public static int checkbox = 2131362079;

    public static int checkbox_description = 2131362080;

    public static int checkbox_error = 2131362081;

    public static int checkbox_group_container = 2131362082;

    public static int checkbox_group_error = 2131362083;

    public static int checkbox_group_label = 2131362084;

    public static int checkbox_label = 2131362085;

    public static int container = 2131362114;

    public static int date_label = 2131362158;

    public static int day = 2131362160;

    public static int day_edit_text = 2131362161;

    public static int edit_signature_icon = 2131362233;

    public static int edit_text = 2131362234;

    public static int edit_text_city = 2131362235;

    public static int edit_text_postal_code = 2131362237;

    public static int edit_text_subdivision = 2131362238;

    public static int edit_text_suite = 2131362239;

    public static int error_label = 2131362255;

    public static int expand_search_bar = 2131362326;

    public static int first = 2131362351;

    public static int first_edit_text = 2131362352;

    public static int footer_begin_margin = 2131362371;

    public static int footer_container = 2131362372;

    public static int footer_container_inner = 2131362373;

    public static int footer_end_margin = 2131362375;

    public static int fourth = 2131362382;

    public static int hairline = 2131362422;

    public static int icon = 2131362449;

    public static int idb_container = 2131362458;

    public static int idb_country_input = 2131362459;

    public static int idb_country_text_view = 2131362460;

    public static int idb_description = 2131362461;

    public static int idb_id_type_input = 2131362462;

    public static int idb_id_type_text_view = 2131362463;

    public static int idb_label = 2131362464;

    public static int idb_value_input = 2131362465;

    public static int idb_value_text_view = 2131362466;

    public static int imageview_close_input_select_sheet = 2131362491;

    public static int inputLayout = 2131362507;

    public static int input_layout = 2131362511;

    public static int input_select_shadow = 2131362512;

    public static int label = 2131362529;

    public static int left_guideline = 2131362540;

    public static int list_content = 2131362552;

    public static int list_content_separator = 2131362553;

    public static int list_selector = 2131362556;

    public static int month = 2131362613;

    public static int month_edit_text = 2131362614;

    public static int navigation_bar = 2131362653;

    public static int nestedScroll = 2131362662;

    public static int overline = 2131362716;

    public static int pi2_current_state = 2131362741;

    public static int pi2_government_id_nfc_scan_can_access_code = 2131362744;

    public static int pi2_government_id_nfc_scan_date_of_birth = 2131362745;

    public static int pi2_government_id_nfc_scan_document_number = 2131362746;

    public static int pi2_government_id_nfc_scan_error_label = 2131362747;

    public static int pi2_government_id_nfc_scan_expiration_date = 2131362748;

    public static int pi2_government_id_nfc_scan_launch_button = 2131362749;

    public static int pi2_mask_text_watcher = 2131362751;

    public static int progress_indicator = 2131362840;

    public static int radio_button = 2131362845;

    public static int radio_button_container = 2131362846;

    public static int radio_button_description = 2131362847;

    public static int radio_button_label = 2131362848;

    public static int radio_group_error = 2131362849;

    public static int radio_group_label = 2131362850;

    public static int recyclerview_inquiry_select_list = 2131362862;

    public static int right_guideline = 2131362876;

    public static int root_layout = 2131362892;

    public static int search_bar_edit_text = 2131362917;

    public static int search_bar_text_input = 2131362918;

    public static int second = 2131362927;

    public static int second_edit_text = 2131362928;

    public static int secureInputLayout = 2131362932;

    public static int shadow = 2131362961;

    public static int signature_container = 2131362971;

    public static int signature_preview = 2131362974;

    public static int text = 2131363063;

    public static int text_view = 2131363138;

    public static int textview_input_select = 2131363156;

    public static int textview_input_select_sheet_title = 2131363157;

    public static int third = 2131363161;

    public static int top_app_bar = 2131363187;

    public static int top_barrier = 2131363188;

    public static int top_guideline = 2131363189;

    public static int year = 2131363286;

    public static int year_edit_text = 2131363287;

    private id() {}
  }

  public static final class layout {
    public static int pi2_input_select_bottom_sheet = 2131558622;

    public static int pi2_inquiry_ui = 2131558627;

    public static int pi2_radio_button = 2131558633;

    public static int pi2_ui_2fa_auth = 2131558644;

    public static int pi2_ui_address_field = 2131558645;

    public static int pi2_ui_clickable_stack = 2131558647;

    public static int pi2_ui_date_field = 2131558648;

    public static int pi2_ui_date_list_item = 2131558649;

    public static int pi2_ui_footer = 2131558650;

    public static int pi2_ui_government_id_nfc_scan = 2131558651;

    public static int pi2_ui_horizontal_stack = 2131558652;

    public static int pi2_ui_input_checkbox = 2131558655;

    public static int pi2_ui_input_checkbox_group = 2131558656;

    public static int pi2_ui_input_number = 2131558657;

    public static int pi2_ui_input_phone_number = 2131558658;

    public static int pi2_ui_input_radio_group = 2131558659;

    public static int pi2_ui_input_text = 2131558660;

    public static int pi2_ui_input_text_area = 2131558661;

    public static int pi2_ui_international_db_field = 2131558662;

    public static int pi2_ui_list_item = 2131558663;

    public static int pi2_ui_list_select = 2131558664;

    public static int pi2_ui_main_view_container = 2131558665;

    public static int pi2_ui_privacy_policy = 2131558666;

    public static int pi2_ui_secure_text = 2131558667;

    public static int pi2_ui_signature_field = 2131558668;

    public static int pi2_ui_text = 2131558669;

    public static int pi2_ui_title = 2131558670;

    public static int pi2_verify_with_google_wallet = 2131558671;

    private layout() {}
  }

  public static final class menu {
    public static int pi2_input_select_menu = 2131689472;

    private menu() {}
  }
}
