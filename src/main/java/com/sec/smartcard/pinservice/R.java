package com.sec.smartcard.pinservice;

public final class R {

    public static final class attr {
    }

    public static final class dimen {
        public static final int clearButtonTextSize = 2131034115;
        public static final int dialPadBtnSize = 2131034112;
        public static final int pinEntryButtonTextHeight = 2131034114;
        public static final int pinEntryHeight = 2131034113;
    }

    public static final class drawable {
        public static final int bluetooth_smartcard_connect = 2130837504;
        public static final int ic_action_search = 2130837505;
        public static final int ic_dialog_error = 2130837506;
        public static final int ic_launcher = 2130837507;
        public static final int smartcard_icon = 2130837508;
        public static final int transparent_background = 2130837509;
    }

    public static final class id {
        public static final int ScrollViewAppManage = 2131230740;
        public static final int cac_bt_connect_view = 2131230721;
        public static final int cancel_button = 2131230722;
        public static final int headerText = 2131230720;
        public static final int helpText1 = 2131230741;
        public static final int helpText2 = 2131230743;
        public static final int keyboard = 2131230739;
        public static final int n0 = 2131230736;
        public static final int n1 = 2131230727;
        public static final int n2 = 2131230728;
        public static final int n3 = 2131230729;
        public static final int n4 = 2131230730;
        public static final int n5 = 2131230731;
        public static final int n6 = 2131230732;
        public static final int n7 = 2131230733;
        public static final int n8 = 2131230734;
        public static final int n9 = 2131230735;
        public static final int next_button = 2131230723;
        public static final int number = 2131230725;
        public static final int password_entry = 2131230738;
        public static final int row1 = 2131230726;
        public static final int smartcard_image = 2131230742;
        public static final int spacerBottom = 2131230737;
        public static final int statusTextID = 2131230724;
    }

    public static final class layout {
        public static final int bluetooth_pairing_with_smartcard = 2130903040;
        public static final int pin_entry = 2130903041;
        public static final int smartcard_association = 2130903042;
        public static final int smartcard_help = 2130903043;
    }

    public static final class raw {
        public static final int smartcard_help_introduction = 2130968576;
        public static final int smartcard_help_procedure = 2130968577;
    }

    public static final class string {
        public static final int app_name = 2131099648;
        public static final int clear = 2131099669;
        public static final int enterprise_device_admin = 2131099649;
        public static final int enterprise_device_admin_description = 2131099651;
        public static final int enterprise_device_admin_summary = 2131099650;
        public static final int permdesc_smartcard_crypto = 2131099682;
        public static final int permdesc_smartcard_pin_access = 2131099680;
        public static final int permlab_smartcard_crypto = 2131099681;
        public static final int permlab_smartcard_pin_access = 2131099679;
        public static final int sc_choose_your_pin_header = 2131099677;
        public static final int sc_help_title = 2131099678;
        public static final int sc_pin_dialog = 2131099653;
        public static final int sc_pin_dialog_cardconnectionerror = 2131099663;
        public static final int sc_pin_dialog_carderror = 2131099658;
        public static final int sc_pin_dialog_cardexpired = 2131099661;
        public static final int sc_pin_dialog_cardlocked = 2131099656;
        public static final int sc_pin_dialog_connectionerror = 2131099657;
        public static final int sc_pin_dialog_invalidpin = 2131099655;
        public static final int sc_pin_dialog_register_message = 2131099674;
        public static final int sc_pin_dialog_registererror = 2131099659;
        public static final int sc_pin_dialog_registersuccess = 2131099667;
        public static final int sc_pin_dialog_title = 2131099652;
        public static final int sc_pin_dialog_unregister_message = 2131099675;
        public static final int sc_pin_dialog_unregistererror = 2131099660;
        public static final int sc_pin_dialog_unregistersuccess = 2131099668;
        public static final int sc_pin_dialog_wait_message = 2131099676;
        public static final int sc_pin_dialog_wrongcard = 2131099662;
        public static final int sc_pin_notification_content = 2131099654;
        public static final int sc_pin_register_dialog = 2131099665;
        public static final int sc_pin_register_dialog_title = 2131099664;
        public static final int sc_pin_register_errordialog = 2131099666;
        public static final int smartcard_association_title = 2131099670;
        public static final int smartcard_bluetooth_pair_info = 2131099671;
        public static final int smartcard_cancel_label = 2131099672;
        public static final int smartcard_continue_label = 2131099673;
    }

    public static final class style {
        public static final int AppTheme = 2131165188;
        public static final int SecurityPreferenceButton = 2131165186;
        public static final int SecurityPreferenceButtonContainer = 2131165185;
        public static final int Theme_Translucent = 2131165184;
        public static final int deviceDefaultTheme = 2131165187;
    }
}
