package com.ixvivik.one;

public final class R {

  private R() {}

  public static final class anim {
    private anim() {}

    public static int slide_in = 0x7f010053;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f06009a;
    public static int splash_bg = 0x7f060386;
  }

  public static final class dimen {
    private dimen() {}

    public static int list_item_spacing = 0x7f0700eb;
    public static int list_item_spacing_half = 0x7f0700ec;
  }

  public static final class drawable {
    private drawable() {}

    public static int apps_bolt_components_cart_catalogparts_assets_1121866xxa = 0x7f080090;
    public static int apps_bolt_components_cart_catalogparts_assets_112222003a = 0x7f080091;
    public static int apps_bolt_components_cart_catalogparts_assets_112222004a = 0x7f080092;
    public static int apps_bolt_components_cart_catalogparts_assets_112222005a = 0x7f080093;
    public static int apps_bolt_components_cart_catalogparts_assets_112222006a = 0x7f080094;
    public static int apps_bolt_components_cart_catalogparts_assets_1122231xxa = 0x7f080095;
    public static int apps_bolt_components_cart_catalogparts_assets_1131414xxa = 0x7f080096;
    public static int apps_bolt_components_cart_catalogparts_assets_1131415xxa = 0x7f080097;
    public static int apps_bolt_components_cart_catalogparts_assets_1145619xxa = 0x7f080098;
    public static int apps_bolt_components_cart_catalogparts_assets_114562000a = 0x7f080099;
    public static int apps_bolt_components_cart_catalogparts_assets_114580901a = 0x7f08009a;
    public static int apps_bolt_components_cart_catalogparts_assets_114580902a = 0x7f08009b;
    public static int apps_bolt_components_cart_catalogparts_assets_114581500a = 0x7f08009c;
    public static int apps_bolt_components_cart_catalogparts_assets_114581600a = 0x7f08009d;
    public static int apps_bolt_components_cart_catalogparts_assets_114581700a = 0x7f08009e;
    public static int apps_bolt_components_cart_catalogparts_assets_114581800a = 0x7f08009f;
    public static int apps_bolt_components_cart_catalogparts_assets_114583700a = 0x7f0800a0;
    public static int apps_bolt_components_cart_catalogparts_assets_1458455xxa = 0x7f0800a1;
    public static int apps_bolt_components_cart_catalogparts_assets_1458468xxa = 0x7f0800a2;
    public static int apps_bolt_components_cart_catalogparts_assets_1458469xxa = 0x7f0800a3;
    public static int apps_bolt_components_cart_catalogparts_assets_1458470xxa = 0x7f0800a4;
    public static int apps_bolt_components_cart_catalogparts_assets_145880112a = 0x7f0800a5;
    public static int apps_bolt_components_cart_catalogparts_assets_1458802xxa = 0x7f0800a6;
    public static int apps_bolt_components_cart_catalogparts_assets_1458846xxa = 0x7f0800a7;
    public static int apps_bolt_components_cart_catalogparts_assets_1458898xxc = 0x7f0800a8;
    public static int apps_bolt_components_cart_catalogparts_assets_1458900xxc = 0x7f0800a9;
    public static int apps_bolt_components_cart_catalogparts_assets_1458903xxc = 0x7f0800aa;
    public static int apps_bolt_components_cart_catalogparts_assets_1459201xxb = 0x7f0800ab;
    public static int apps_bolt_components_cart_catalogparts_assets_1471015xxa = 0x7f0800ac;
    public static int apps_bolt_components_cart_catalogparts_assets_1471016xxa = 0x7f0800ad;
    public static int apps_bolt_components_cart_catalogparts_assets_1471017xxa = 0x7f0800ae;
    public static int apps_bolt_components_cart_catalogparts_assets_1471018xxa = 0x7f0800af;
    public static int apps_bolt_components_cart_catalogparts_assets_1471019xxa = 0x7f0800b0;
    public static int apps_bolt_components_cart_catalogparts_assets_1471020xxa = 0x7f0800b1;
    public static int apps_bolt_components_cart_catalogparts_assets_147102401a = 0x7f0800b2;
    public static int apps_bolt_components_cart_catalogparts_assets_147102402a = 0x7f0800b3;
    public static int apps_bolt_components_cart_catalogparts_assets_147102403a = 0x7f0800b4;
    public static int apps_bolt_components_cart_catalogparts_assets_147251201a = 0x7f0800b5;
    public static int apps_bolt_components_cart_catalogparts_assets_147251202a = 0x7f0800b6;
    public static int apps_bolt_components_cart_catalogparts_assets_150495101a = 0x7f0800b7;
    public static int apps_bolt_components_cart_catalogparts_assets_150536401a = 0x7f0800b8;
    public static int apps_bolt_components_cart_catalogparts_assets_1506510xxa = 0x7f0800b9;
    public static int apps_bolt_components_cart_catalogparts_assets_150651300a = 0x7f0800ba;
    public static int apps_bolt_components_cart_catalogparts_assets_1506514xxa = 0x7f0800bb;
    public static int apps_bolt_components_cart_catalogparts_assets_150790600a = 0x7f0800bc;
    public static int apps_bolt_components_cart_catalogparts_assets_150860601a = 0x7f0800bd;
    public static int apps_bolt_components_cart_catalogparts_assets_1518509xxa = 0x7f0800be;
    public static int apps_bolt_components_cart_catalogparts_assets_1519908xxa = 0x7f0800bf;
    public static int apps_bolt_components_cart_catalogparts_assets_152134601a = 0x7f0800c0;
    public static int apps_bolt_components_cart_catalogparts_assets_152135801a = 0x7f0800c1;
    public static int apps_bolt_components_cart_catalogparts_assets_152142600a = 0x7f0800c2;
    public static int apps_bolt_components_cart_catalogparts_assets_152211801b = 0x7f0800c3;
    public static int apps_bolt_components_cart_catalogparts_assets_1523720xxa = 0x7f0800c4;
    public static int apps_bolt_components_cart_catalogparts_assets_1523852xxa = 0x7f0800c5;
    public static int apps_bolt_components_cart_catalogparts_assets_152541001a = 0x7f0800c6;
    public static int apps_bolt_components_cart_catalogparts_assets_152541101a = 0x7f0800c7;
    public static int apps_bolt_components_cart_catalogparts_assets_152541501a = 0x7f0800c8;
    public static int apps_bolt_components_cart_catalogparts_assets_152541601a = 0x7f0800c9;
    public static int apps_bolt_components_cart_catalogparts_assets_152542001a = 0x7f0800ca;
    public static int apps_bolt_components_cart_catalogparts_assets_152542101a = 0x7f0800cb;
    public static int apps_bolt_components_cart_catalogparts_assets_152542201a = 0x7f0800cc;
    public static int apps_bolt_components_cart_catalogparts_assets_152542301a = 0x7f0800cd;
    public static int apps_bolt_components_cart_catalogparts_assets_152542401a = 0x7f0800ce;
    public static int apps_bolt_components_cart_catalogparts_assets_152542601a = 0x7f0800cf;
    public static int apps_bolt_components_cart_catalogparts_assets_152542801a = 0x7f0800d0;
    public static int apps_bolt_components_cart_catalogparts_assets_152600200a = 0x7f0800d1;
    public static int apps_bolt_components_cart_catalogparts_assets_153009001b = 0x7f0800d2;
    public static int apps_bolt_components_cart_catalogparts_assets_153009101b = 0x7f0800d3;
    public static int apps_bolt_components_cart_catalogparts_assets_154017401a = 0x7f0800d4;
    public static int apps_bolt_components_cart_catalogparts_assets_154017501a = 0x7f0800d5;
    public static int apps_bolt_components_cart_catalogparts_assets_154017601a = 0x7f0800d6;
    public static int apps_bolt_components_cart_catalogparts_assets_154017701a = 0x7f0800d7;
    public static int apps_bolt_components_cart_catalogparts_assets_154017800a = 0x7f0800d8;
    public static int apps_bolt_components_cart_catalogparts_assets_1540180xxa = 0x7f0800d9;
    public static int apps_bolt_components_cart_catalogparts_assets_155903200a = 0x7f0800da;
    public static int apps_bolt_components_cart_catalogparts_assets_155903301a = 0x7f0800db;
    public static int apps_bolt_components_cart_catalogparts_assets_156110401a = 0x7f0800dc;
    public static int apps_bolt_components_cart_catalogparts_assets_156110701a = 0x7f0800dd;
    public static int apps_bolt_components_cart_catalogparts_assets_156110801a = 0x7f0800de;
    public static int apps_bolt_components_cart_catalogparts_assets_156110900a = 0x7f0800df;
    public static int apps_bolt_components_cart_catalogparts_assets_156376501a = 0x7f0800e0;
    public static int apps_bolt_components_cart_catalogparts_assets_156376601a = 0x7f0800e1;
    public static int apps_bolt_components_cart_catalogparts_assets_156475201a = 0x7f0800e2;
    public static int apps_bolt_components_cart_catalogparts_assets_156475301a = 0x7f0800e3;
    public static int apps_bolt_components_cart_catalogparts_assets_156526301a = 0x7f0800e4;
    public static int apps_bolt_components_cart_catalogparts_assets_156526401a = 0x7f0800e5;
    public static int apps_bolt_components_cart_catalogparts_assets_156562701a = 0x7f0800e6;
    public static int apps_bolt_components_cart_catalogparts_assets_156562801a = 0x7f0800e7;
    public static int apps_bolt_components_cart_catalogparts_assets_156625901a = 0x7f0800e8;
    public static int apps_bolt_components_cart_catalogparts_assets_156626001a = 0x7f0800e9;
    public static int apps_bolt_components_cart_catalogparts_assets_156639301a = 0x7f0800ea;
    public static int apps_bolt_components_cart_catalogparts_assets_156639401a = 0x7f0800eb;
    public static int apps_bolt_components_cart_catalogparts_assets_156688501a = 0x7f0800ec;
    public static int apps_bolt_components_cart_catalogparts_assets_156688601a = 0x7f0800ed;
    public static int apps_bolt_components_cart_catalogparts_assets_156688701a = 0x7f0800ee;
    public static int apps_bolt_components_cart_catalogparts_assets_156974800a = 0x7f0800ef;
    public static int apps_bolt_components_cart_catalogparts_assets_158788801a = 0x7f0800f0;
    public static int apps_bolt_components_cart_catalogparts_assets_158788901a = 0x7f0800f1;
    public static int apps_bolt_components_cart_catalogparts_assets_158849101a = 0x7f0800f2;
    public static int apps_bolt_components_cart_catalogparts_assets_158849201a = 0x7f0800f3;
    public static int apps_bolt_components_cart_catalogparts_assets_158849501a = 0x7f0800f4;
    public static int apps_bolt_components_cart_catalogparts_assets_158849601a = 0x7f0800f5;
    public static int apps_bolt_components_cart_catalogparts_assets_1588658xxa = 0x7f0800f6;
    public static int apps_bolt_components_cart_catalogparts_assets_158866001a = 0x7f0800f7;
    public static int apps_bolt_components_cart_catalogparts_assets_158866201a = 0x7f0800f8;
    public static int apps_bolt_components_cart_catalogparts_assets_159083401a = 0x7f0800f9;
    public static int apps_bolt_components_cart_catalogparts_assets_159083501a = 0x7f0800fa;
    public static int apps_bolt_components_cart_catalogparts_assets_160688301a = 0x7f0800fb;
    public static int apps_bolt_components_cart_catalogparts_assets_160688601a = 0x7f0800fc;
    public static int apps_bolt_components_cart_catalogparts_assets_160689501a = 0x7f0800fd;
    public static int apps_bolt_components_cart_catalogparts_assets_160717401a = 0x7f0800fe;
    public static int apps_bolt_components_cart_catalogparts_assets_160717501a = 0x7f0800ff;
    public static int apps_bolt_components_cart_catalogparts_assets_161333201a = 0x7f080100;
    public static int apps_bolt_components_cart_catalogparts_assets_161360900a = 0x7f080101;
    public static int apps_bolt_components_cart_catalogparts_assets_161569001a = 0x7f080102;
    public static int apps_bolt_components_cart_catalogparts_assets_162258501a = 0x7f080103;
    public static int apps_bolt_components_cart_catalogparts_assets_162280801a = 0x7f080104;
    public static int apps_bolt_components_cart_catalogparts_assets_162280901a = 0x7f080105;
    public static int apps_bolt_components_cart_catalogparts_assets_162283001a = 0x7f080106;
    public static int apps_bolt_components_cart_catalogparts_assets_162283101a = 0x7f080107;
    public static int apps_bolt_components_cart_catalogparts_assets_162347601a = 0x7f080108;
    public static int apps_bolt_components_cart_catalogparts_assets_162347701a = 0x7f080109;
    public static int apps_bolt_components_cart_catalogparts_assets_162420501a = 0x7f08010a;
    public static int apps_bolt_components_cart_catalogparts_assets_162564901a = 0x7f08010b;
    public static int apps_bolt_components_cart_catalogparts_assets_162564902a = 0x7f08010c;
    public static int apps_bolt_components_cart_catalogparts_assets_162564903a = 0x7f08010d;
    public static int apps_bolt_components_cart_catalogparts_assets_162564911a = 0x7f08010e;
    public static int apps_bolt_components_cart_catalogparts_assets_162564912a = 0x7f08010f;
    public static int apps_bolt_components_cart_catalogparts_assets_162564913a = 0x7f080110;
    public static int apps_bolt_components_cart_catalogparts_assets_162564921a = 0x7f080111;
    public static int apps_bolt_components_cart_catalogparts_assets_162564922a = 0x7f080112;
    public static int apps_bolt_components_cart_catalogparts_assets_162564923a = 0x7f080113;
    public static int apps_bolt_components_cart_catalogparts_assets_162564931a = 0x7f080114;
    public static int apps_bolt_components_cart_catalogparts_assets_162564932a = 0x7f080115;
    public static int apps_bolt_components_cart_catalogparts_assets_162564933a = 0x7f080116;
    public static int apps_bolt_components_cart_catalogparts_assets_162564941a = 0x7f080117;
    public static int apps_bolt_components_cart_catalogparts_assets_162564942a = 0x7f080118;
    public static int apps_bolt_components_cart_catalogparts_assets_162564943a = 0x7f080119;
    public static int apps_bolt_components_cart_catalogparts_assets_162564951a = 0x7f08011a;
    public static int apps_bolt_components_cart_catalogparts_assets_162564952a = 0x7f08011b;
    public static int apps_bolt_components_cart_catalogparts_assets_162564953a = 0x7f08011c;
    public static int apps_bolt_components_cart_catalogparts_assets_162565001a = 0x7f08011d;
    public static int apps_bolt_components_cart_catalogparts_assets_162565002a = 0x7f08011e;
    public static int apps_bolt_components_cart_catalogparts_assets_162565003a = 0x7f08011f;
    public static int apps_bolt_components_cart_catalogparts_assets_162565011a = 0x7f080120;
    public static int apps_bolt_components_cart_catalogparts_assets_162565012a = 0x7f080121;
    public static int apps_bolt_components_cart_catalogparts_assets_162565013a = 0x7f080122;
    public static int apps_bolt_components_cart_catalogparts_assets_162565021a = 0x7f080123;
    public static int apps_bolt_components_cart_catalogparts_assets_162565022a = 0x7f080124;
    public static int apps_bolt_components_cart_catalogparts_assets_162565023a = 0x7f080125;
    public static int apps_bolt_components_cart_catalogparts_assets_162565031a = 0x7f080126;
    public static int apps_bolt_components_cart_catalogparts_assets_162565032a = 0x7f080127;
    public static int apps_bolt_components_cart_catalogparts_assets_162565033a = 0x7f080128;
    public static int apps_bolt_components_cart_catalogparts_assets_162565041a = 0x7f080129;
    public static int apps_bolt_components_cart_catalogparts_assets_162565042a = 0x7f08012a;
    public static int apps_bolt_components_cart_catalogparts_assets_162565043a = 0x7f08012b;
    public static int apps_bolt_components_cart_catalogparts_assets_162565051a = 0x7f08012c;
    public static int apps_bolt_components_cart_catalogparts_assets_162565052a = 0x7f08012d;
    public static int apps_bolt_components_cart_catalogparts_assets_162565053a = 0x7f08012e;
    public static int apps_bolt_components_cart_roofformmeasurementguide_horizontalvertical = 0x7f08012f;
    public static int apps_bolt_features_forms_components_barcode_assets_barcode_scanner_3x = 0x7f080130;
    public static int apps_bolt_features_forms_components_dualinputbarcode_assets_barcode_scanner_3x = 0x7f080131;
    public static int apps_bolt_features_forms_components_list_assets_close_black = 0x7f080132;
    public static int apps_bolt_features_photos_components_barcodescanner_assets_confirmation_128_3x = 0x7f080133;
    public static int apps_bolt_features_photos_components_barcodescanner_assets_menu_close_white = 0x7f080134;
    public static int apps_bolt_features_photos_components_barcodescanner_assets_torch_off_3x = 0x7f080135;
    public static int apps_bolt_features_photos_components_barcodescanner_assets_torch_on_3x = 0x7f080136;
    public static int apps_bolt_features_photos_components_camerapreview_assets_menu_close_white = 0x7f080137;
    public static int apps_bolt_features_photos_components_camerapreview_assets_rotate_camera_white = 0x7f080138;
    public static int apps_bolt_features_photos_components_camerapreview_assets_spinner = 0x7f080139;
    public static int apps_bolt_features_photos_components_camerapreview_assets_turn_flash_auto_white = 0x7f08013a;
    public static int apps_bolt_features_photos_components_camerapreview_assets_turn_flash_off_white = 0x7f08013b;
    public static int apps_bolt_features_photos_components_camerapreview_assets_turn_flash_on_white = 0x7f08013c;
    public static int apps_bolt_features_photos_components_phototile_assets_photo_delete = 0x7f08013d;
    public static int apps_bolt_features_srcutcalculator_assets_edge_orientation = 0x7f08013e;
    public static int apps_bolt_features_srcutcalculator_assets_hip_edge_angle = 0x7f08013f;
    public static int apps_bolt_features_srcutcalculator_assets_valley_edge_angle = 0x7f080140;
    public static int apps_bolt_features_timesheet_components_timesheetlearnmore_locationmenu = 0x7f080141;
    public static int apps_bolt_features_whatsnew_assets_12_1_0_new_ahj_1 = 0x7f080142;
    public static int apps_bolt_features_whatsnew_assets_12_1_0_new_ahj_2 = 0x7f080143;
    public static int apps_bolt_features_whatsnew_assets_12_1_0_new_ahj_thumb = 0x7f080144;
    public static int apps_bolt_features_whatsnew_assets_12_3_0_improved_calendar_1 = 0x7f080145;
    public static int apps_bolt_features_whatsnew_assets_12_3_0_improved_calendar_2 = 0x7f080146;
    public static int apps_bolt_features_whatsnew_assets_12_3_0_improved_calendar_thumb = 0x7f080147;
    public static int apps_bolt_features_whatsnew_assets_changing_crew = 0x7f080148;
    public static int apps_bolt_features_whatsnew_assets_changing_crew_1 = 0x7f080149;
    public static int apps_bolt_features_whatsnew_assets_changing_crew_2 = 0x7f08014a;
    public static int apps_bolt_features_whatsnew_assets_changing_crew_3 = 0x7f08014b;
    public static int apps_bolt_features_whatsnew_assets_changing_crew_4 = 0x7f08014c;
    public static int apps_bolt_features_workorders_components_addjobbydeviceserial_assets_part_serial_location_example = 0x7f08014d;
    public static int apps_bolt_features_workorders_components_getstartedfordevicesetup_assets_gw1 = 0x7f08014e;
    public static int apps_bolt_features_workorders_components_getstartedfordevicesetup_assets_gw2_na = 0x7f08014f;
    public static int apps_bolt_features_workorders_components_getstartedfordevicesetup_assets_gw2_row = 0x7f080150;
    public static int apps_bolt_features_workorders_components_getstartedfordevicesetup_assets_gw3v = 0x7f080151;
    public static int apps_bolt_features_workorders_components_getstartedfordevicesetup_assets_inverter = 0x7f080152;
    public static int apps_bolt_features_workorders_components_getstartedfordevicesetup_assets_pw3 = 0x7f080153;
    public static int apps_bolt_features_workorders_components_getstartedfordevicesetup_assets_pw_plus = 0x7f080154;
    public static int apps_bolt_features_workorders_components_getstartedfordevicesetup_assets_wallconnector = 0x7f080155;
    public static int apps_common_features_login_components_login_logobadgeblue = 0x7f080156;
    public static int apps_common_features_login_components_login_logobadgegreen = 0x7f080157;
    public static int apps_common_features_login_components_login_logobadgered = 0x7f080158;
    public static int apps_common_features_login_components_login_logobadgeyellow = 0x7f080159;
    public static int apps_common_features_onboarding_step1dark = 0x7f08015a;
    public static int apps_quanetro_features_tips_tutorialpage1 = 0x7f08015b;
    public static int apps_quanetro_features_tips_tutorialpage2 = 0x7f08015c;
    public static int apps_quanetro_features_tips_tutorialpage3 = 0x7f08015d;
    public static int apps_quanetro_features_tips_tutorialpage4 = 0x7f08015e;
    public static int apps_lorvetec_components_connectingdevice_images_gateway = 0x7f08015f;
    public static int apps_lorvetec_components_connectingdevice_images_genericdevice = 0x7f080160;
    public static int apps_lorvetec_components_connectingdevice_images_inverter = 0x7f080161;
    public static int apps_lorvetec_components_connectingdevice_images_powerwall3 = 0x7f080162;
    public static int apps_lorvetec_components_connectingdevice_images_pwplus = 0x7f080163;
    public static int apps_lorvetec_components_connectingdevice_images_wallconnector = 0x7f080164;
    public static int apps_lorvetec_components_connectingdevice_images_wcicon = 0x7f080165;
    public static int apps_lorvetec_components_manuallyconnectaddtesladevice_assets_wifi_qr_example = 0x7f080166;
    public static int apps_selmerex_assets_badgetutorialbluetooth = 0x7f080167;
    public static int apps_ranger_src_features_inspection_assets_carbirdview = 0x7f080168;
    public static int apps_relay_assets_blueangleasset = 0x7f080169;
    public static int apps_relay_assets_home_pin = 0x7f08016a;
    public static int apps_relay_assets_map_pin = 0x7f08016b;
    public static int apps_relay_assets_phone_switch_orientation = 0x7f08016c;
    public static int apps_relay_assets_turn_flash_auto_white = 0x7f08016d;
    public static int apps_relay_assets_turn_flash_off_white = 0x7f08016e;
    public static int apps_relay_assets_turn_flash_on_white = 0x7f08016f;
    public static int apps_relay_assets_vehicle_image = 0x7f080170;
    public static int apps_relay_assets_vehicle_mapmarker_online = 0x7f080171;
    public static int apps_relay_assets_vehicle_wide_image = 0x7f080172;
    public static int apps_relay_assets_vehicle_wide_image_dark = 0x7f080173;
    public static int apps_sales_assets_images_cybertruck = 0x7f080174;
    public static int apps_sales_assets_images_general_starman = 0x7f080175;
    public static int apps_sales_assets_images_ghostmodel32024 = 0x7f080176;
    public static int apps_sales_assets_images_model3 = 0x7f080177;
    public static int apps_sales_assets_images_models = 0x7f080178;
    public static int apps_sales_assets_images_modelx = 0x7f080179;
    public static int apps_sales_assets_images_nv36 = 0x7f08017a;
    public static int apps_sales_assets_images_products_cards_cybertruck = 0x7f08017b;
    public static int apps_sales_assets_images_products_cards_model3 = 0x7f08017c;
    public static int apps_sales_assets_images_products_cards_models = 0x7f08017d;
    public static int apps_sales_assets_images_products_cards_modelx = 0x7f08017e;
    public static int apps_sales_assets_images_products_cards_nv36 = 0x7f08017f;
    public static int apps_sales_assets_images_products_cards_powerwall = 0x7f080180;
    public static int apps_sales_assets_images_products_cards_solarpanel = 0x7f080181;
    public static int apps_sales_assets_images_products_cards_solarroof = 0x7f080182;
    public static int apps_sales_assets_images_products_cards_wallcharger = 0x7f080183;
    public static int apps_sales_assets_images_products_cybertruck = 0x7f080184;
    public static int apps_sales_assets_images_products_model3product = 0x7f080185;
    public static int apps_sales_assets_images_products_modelsproduct = 0x7f080186;
    public static int apps_sales_assets_images_products_modelxproduct = 0x7f080187;
    public static int apps_sales_assets_images_products_nv36product = 0x7f080188;
    public static int apps_sales_assets_images_products_optimus = 0x7f080189;
    public static int apps_sales_assets_images_products_powerwall = 0x7f08018a;
    public static int apps_sales_assets_images_products_roadster_side_view = 0x7f08018b;
    public static int apps_sales_assets_images_products_robotaxi = 0x7f08018c;
    public static int apps_sales_assets_images_products_semi = 0x7f08018d;
    public static int apps_sales_assets_images_products_solarpanel = 0x7f08018e;
    public static int apps_sales_assets_images_products_solarroof = 0x7f08018f;
    public static int apps_zenvilio_assets_images_tesla_logo_black = 0x7f080190;
    public static int assets_appicon = 0x7f080191;
    public static int assets_kitimages_chimney_lessthan30_365700 = 0x7f080192;
    public static int assets_kitimages_chimneycricket_widerthan30_365700 = 0x7f080193;
    public static int assets_kitimages_edge_condition_angled_eave_left_365700 = 0x7f080194;
    public static int assets_kitimages_edge_condition_angled_eave_right_365700 = 0x7f080195;
    public static int assets_kitimages_edge_condition_endwall_brickstone_325700 = 0x7f080196;
    public static int assets_kitimages_edge_condition_endwall_stucco_325700 = 0x7f080197;
    public static int assets_kitimages_edge_condition_headwall_brickstone_365700 = 0x7f080198;
    public static int assets_kitimages_edge_condition_headwall_stucco_365700 = 0x7f080199;
    public static int assets_kitimages_edge_condition_sidewall_brick_stone_left_325700 = 0x7f08019a;
    public static int assets_kitimages_edge_condition_sidewall_brick_stone_right_325700 = 0x7f08019b;
    public static int assets_kitimages_edge_condition_sidewall_stucco_left_325700 = 0x7f08019c;
    public static int assets_kitimages_edge_condition_sidewall_stucco_right_325700 = 0x7f08019d;
    public static int assets_kitimages_edge_condition_steep_eave325700 = 0x7f08019e;
    public static int assets_kitimages_edge_metals_eave_metaltile_365700 = 0x7f08019f;
    public static int assets_kitimages_edge_metals_eave_roofingtile_365700 = 0x7f0801a0;
    public static int assets_kitimages_edge_metals_rake_left_365700 = 0x7f0801a1;
    public static int assets_kitimages_edge_metals_rake_right_365700 = 0x7f0801a2;
    public static int assets_kitimages_heat_vent_365700 = 0x7f0801a3;
    public static int assets_kitimages_hip_left_365700 = 0x7f0801a4;
    public static int assets_kitimages_hip_right_365700 = 0x7f0801a5;
    public static int assets_kitimages_overhead_service_drop_osb_365700 = 0x7f0801a6;
    public static int assets_kitimages_ridge_end_cap_365700 = 0x7f0801a7;
    public static int assets_kitimages_skylight_metal_tile_365700 = 0x7f0801a8;
    public static int assets_kitimages_skylight_roofingtile_365700 = 0x7f0801a9;
    public static int assets_kitimages_standard_ridge_365700 = 0x7f0801aa;
    public static int assets_kitimages_steep_ridge_365700 = 0x7f0801ab;
    public static int assets_kitimages_transition_low_to_steep_365700 = 0x7f0801ac;
    public static int assets_kitimages_transition_steep_to_low_365700 = 0x7f0801ad;
    public static int assets_kitimages_valley_left_365700 = 0x7f0801ae;
    public static int assets_kitimages_valley_right_365700 = 0x7f0801af;
    public static int assets_splashlogo = 0x7f0801b0;
    public static int node_modules_reactnativecalendars_src_calendar_img_next = 0x7f0802f7;
    public static int node_modules_reactnativecalendars_src_calendar_img_previous = 0x7f0802f8;
    public static int node_modules_reactnativecalendars_src_img_down = 0x7f0802f9;
    public static int node_modules_reactnativecalendars_src_img_up = 0x7f0802fa;
    public static int node_modules_reactnavigation_drawer_lib_module_views_assets_toggledrawericon = 0x7f0802fb;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0802fc;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0802fd;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0802fe;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0802ff;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f080300;
    public static int node_modules_tesla_paymentreactnative_assets_img_mini_spinner = 0x7f080301;
    public static int node_modules_tesla_paymentreactnative_assets_img_spinner = 0x7f080302;
    public static int rn_edit_text_material = 0x7f080457;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b004e;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f100002;
    public static int ic_launcher_background = 0x7f100003;
    public static int ic_launcher_foreground = 0x7f100004;
    public static int ic_launcher_round = 0x7f100005;
  }

  public static final class raw {
    private raw() {}

    public static int apps_lorvetec_components_connectingdevice_images_wcwifiwaiting = 0x7f120000;
    public static int australiavirtualpower = 0x7f120002;
    public static int keep = 0x7f120004;
    public static int uploading = 0x7f120064;
  }

  public static final class string_2 {
    private string_2() {}

    public static int COMMERECE_BASE_ASSET_URL = 0x7f130000;
    public static int ENV_ID = 0x7f130001;
    public static int PACE_WEBSOCKET_BASE_URL_CN = 0x7f130002;
    public static int PACE_WEBSOCKET_BASE_URL_US = 0x7f130003;
    public static int TESLA_X_API_ORIGIN = 0x7f130004;
    public static int TRACK_BFF_HOST = 0x7f130005;
    public static int app_name = 0x7f130030;
    public static int build_config_package = 0x7f13004e;
    public static int default_web_client_id = 0x7f130104;
    public static int firebase_database_url = 0x7f13017c;
    public static int gcm_defaultSenderId = 0x7f13017d;
    public static int google_api_key = 0x7f130194;
    public static int google_app_id = 0x7f130195;
    public static int google_crash_reporting_api_key = 0x7f130196;
    public static int google_storage_bucket = 0x7f130197;
    public static int project_id = 0x7f1302c0;
    public static int react_native_dev_server_ip = 0x7f1302c4;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f140090;
    public static int SpinnerDropDownItem = 0x7f1402ce;
    public static int SpinnerItem = 0x7f1402cf;
  }

  public static final class xml {
    private xml() {}

    public static int locales_config = 0x7f160007;
    public static int network_security_config = 0x7f160008;
  }
}
