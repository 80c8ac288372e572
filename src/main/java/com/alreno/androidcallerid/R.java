package com.alreno.androidcallerid;

public final class R {
    private R() {} // Prevent instantiation
    
    public static final class color {
        private color() {} // Prevent instantiation
        
        public static int black = 0x7f050021;
        public static int white = 0x7f050061;
        public static int purple_200 = 0x7f05004c;
        public static int purple_500 = 0x7f05004d;
        public static int purple_700 = 0x7f05004e;
        public static int teal_200 = 0x7f05005b;
        public static int teal_700 = 0x7f05005c;
    }
    
    public static final class drawable {
        private drawable() {} // Prevent instantiation
        
        public static int ic_launcher_background = 0x7f07005e;
        public static int ic_launcher_foreground = 0x7f07005f;
        public static int notification_icon_24x24 = 0x7f070067;
        public static int notification_icon_32x32 = 0x7f070068;
    }
    
    public static final class mipmap {
        private mipmap() {} // Prevent instantiation
        
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }
    
    public static final class string {
        private string() {} // Prevent instantiation
        
        public static int app_name = 0x7f0d001d;
        public static int app_title = 0x7f0d001e;
        public static int socket_configuration = 0x7f0d0080;
        public static int target_ip_address = 0x7f0d0089;
        public static int target_port = 0x7f0d008a;
        public static int save_configuration = 0x7f0d0074;
        public static int service_control = 0x7f0d007a;
        public static int start_service = 0x7f0d0081;
        public static int stop_service = 0x7f0d0083;
        public static int dialog_ok = 0x7f0d0055;
        public static int error_notification = 0x7f0d0057;
        public static int connection_error_title = 0x7f0d0031;
        public static int connection_error_notification = 0x7f0d0030;
        public static int service_notification = 0x7f0d007b;
        public static int service_notification_title = 0x7f0d007c;
        public static int service_started = 0x7f0d007d;
        public static int service_stopped = 0x7f0d007e;
        public static int permissions_required = 0x7f0d0070;
        public static int permissions = 0x7f0d006e;
        public static int permissions_description = 0x7f0d006f;
        public static int open_settings = 0x7f0d006d;
        public static int all_permissions_granted = 0x7f0d001b;
        public static int language_settings = 0x7f0d0060;
        public static int select_language = 0x7f0d0077;
        public static int language_changed = 0x7f0d005c;
        public static int language_english = 0x7f0d005e;
        public static int language_turkish = 0x7f0d0062;
        public static int language_spanish = 0x7f0d0061;
        public static int language_dutch = 0x7f0d005d;
        public static int language_german = 0x7f0d005f;
        public static int configuration_saved = 0x7f0d002f;
        public static int incoming_call_notification = 0x7f0d005a;
        public static int unknown_error_title = 0x7f0d009c;
        public static int server_message_title = 0x7f0d0079;
        public static int license_valid_title = 0x7f0d0064;
        public static int license_valid_message = 0x7f0d0063;
        public static int no_server_response_title = 0x7f0d0069;
        public static int no_server_response_message = 0x7f0d0068;
        public static int timeout_title = 0x7f0d0099;
        public static int timeout_message = 0x7f0d0098;
        public static int version_info = 0x7f0d009d;
        public static int copyright_info = 0x7f0d0032;
        public static int tab_settings = 0x7f0d0088;
        public static int tab_call_history = 0x7f0d0087;
        public static int recent_calls = 0x7f0d0073;
        public static int no_call_records = 0x7f0d0067;
        public static int clear_history = 0x7f0d002b;
        public static int call_history_cleared = 0x7f0d0023;
    }
    
    public static final class style {
        private style() {} // Prevent instantiation
        
        public static int Theme_AndroidCallerId = 0x7f0e00f7;
    }
    
    public static final class xml {
        private xml() {} // Prevent instantiation
        
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
    }
}
