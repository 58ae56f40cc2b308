package com.sec.smartcard.pinservice;

public final class R {
    public static final class attr {
    }

    public static final class dimen {
        public static final int clearButtonTextSize = 0x7f050003;
        public static final int dialPadBtnSize = 0x7f050000;
        public static final int pinEntryButtonTextHeight = 0x7f050002;
        public static final int pinEntryHeight = 0x7f050001;
    }

    public static final class drawable {
        public static final int bluetooth_smartcard_connect = 0x7f020000;
        public static final int ic_action_search = 0x7f020001;
        public static final int ic_dialog_error = 0x7f020002;
        public static final int ic_launcher = 0x7f020003;
        public static final int smartcard_icon = 0x7f020004;
        public static final int transparent_background = 0x7f020005;
    }

    public static final class id {
        public static final int ScrollViewAppManage = 0x7f080014;
        public static final int cac_bt_connect_view = 0x7f080001;
        public static final int cancel_button = 0x7f080002;
        public static final int headerText = 0x7f080000;
        public static final int helpText1 = 0x7f080015;
        public static final int helpText2 = 0x7f080017;
        public static final int keyboard = 0x7f080013;
        public static final int n0 = 0x7f080010;
        public static final int n1 = 0x7f080007;
        public static final int n2 = 0x7f080008;
        public static final int n3 = 0x7f080009;
        public static final int n4 = 0x7f08000a;
        public static final int n5 = 0x7f08000b;
        public static final int n6 = 0x7f08000c;
        public static final int n7 = 0x7f08000d;
        public static final int n8 = 0x7f08000e;
        public static final int n9 = 0x7f08000f;
        public static final int next_button = 0x7f080003;
        public static final int number = 0x7f080005;
        public static final int password_entry = 0x7f080012;
        public static final int row1 = 0x7f080006;
        public static final int smartcard_image = 0x7f080016;
        public static final int spacerBottom = 0x7f080011;
        public static final int statusTextID = 0x7f080004;
    }

    public static final class layout {
        public static final int bluetooth_pairing_with_smartcard = 0x7f030000;
        public static final int pin_entry = 0x7f030001;
        public static final int smartcard_association = 0x7f030002;
        public static final int smartcard_config_settings = 0x7f030003;
        public static final int smartcard_help = 0x7f030004;
    }

    public static final class raw {
        public static final int smartcard_help_introduction = 0x7f040000;
        public static final int smartcard_help_procedure = 0x7f040001;
    }

    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int enterprise_device_admin = 0x7f060001;
        public static final int enterprise_device_admin_summary = 0x7f060002;
        public static final int enterprise_device_admin_description = 0x7f060003;
        public static final int sc_pin_dialog_title = 0x7f060004;
        public static final int sc_pin_dialog = 0x7f060005;
        public static final int sc_pin_notification_content = 0x7f060006;
        public static final int sc_pin_dialog_invalidpin = 0x7f060007;
        public static final int sc_pin_dialog_cardlocked = 0x7f060008;
        public static final int sc_pin_dialog_connectionerror = 0x7f060009;
        public static final int sc_pin_dialog_carderror = 0x7f06000a;
        public static final int sc_pin_dialog_registererror = 0x7f06000b;
        public static final int sc_pin_dialog_unregistererror = 0x7f06000c;
        public static final int sc_pin_dialog_cardexpired = 0x7f06000d;
        public static final int sc_pin_dialog_wrongcard = 0x7f06000e;
        public static final int sc_pin_dialog_cardconnectionerror = 0x7f06000f;
        public static final int sc_pin_register_dialog_title = 0x7f060010;
        public static final int sc_pin_register_dialog = 0x7f060011;
        public static final int sc_pin_register_errordialog = 0x7f060012;
        public static final int sc_pin_dialog_registersuccess = 0x7f060013;
        public static final int sc_pin_dialog_unregistersuccess = 0x7f060014;
        public static final int sc_pin_dialog_register_message = 0x7f06001a;
        public static final int sc_pin_dialog_unregister_message = 0x7f06001b;
        public static final int sc_pin_dialog_wait_message = 0x7f06001c;
        public static final int sc_choose_your_pin_header = 0x7f06001d;
        public static final int sc_help_title = 0x7f06001e;
        public static final int permlab_smartcard_pin_access = 0x7f06001f;
        public static final int permdesc_smartcard_pin_access = 0x7f060020;
        public static final int permlab_smartcard_crypto = 0x7f060021;
        public static final int permdesc_smartcard_crypto = 0x7f060022;
        public static final int smartcard_credential_settings = 0x7f060023;
        public static final int wifi_status = 0x7f060024;
        public static final int smartcard_notregisterd = 0x7f060025;
        public static final int smartcard_unregister_summary = 0x7f060026;
        public static final int smartcard_unregister = 0x7f060027;
        public static final int smartcard_register = 0x7f060029;
        public static final int smartcard_register_summary = 0x7f06002a;
        public static final int smartcard_help = 0x7f06002b;
        public static final int smartcard_opt_warning = 0x7f06002c;
        public static final int smartcard_configuration = 0x7f06002d;
        public static final int smartcard_info = 0x7f06002e;
        public static final int smartcard_config = 0x7f060028;
        public static final int smartcard_cuid = 0x7f06002f;
        public static final int smartcard_label = 0x7f060030;
        public static final int smartcard_manufacture = 0x7f060031;
        public static final int smartcard_model = 0x7f060032;
        public static final int smartcard_serial_num = 0x7f060033;
        public static final int smartcard_hw_version = 0x7f060034;
        public static final int smartcard_fw_version = 0x7f060035;
        public static final int smartcard_view_cert = 0x7f060036;
        public static final int smartcard_help_intro = 0x7f060037;
        public static final int smartcard_help_proc = 0x7f060038;
        public static final int smartcard_association_title = 0x7f060016;
        public static final int smartcard_bluetooth_pair_info = 0x7f060017;
        public static final int smartcard_cancel_label = 0x7f060018;
        public static final int smartcard_continue_label = 0x7f060019;
        public static final int clear = 0x7f060015;
    }

    public static final class style {
        public static final int AppTheme = 0x7f070004;
        public static final int SecurityPreferenceButton = 0x7f070002;
        public static final int SecurityPreferenceButtonContainer = 0x7f070001;
        public static final int Theme_Translucent = 0x7f070000;
        public static final int deviceDefaultTheme = 0x7f070003;
    }
}
