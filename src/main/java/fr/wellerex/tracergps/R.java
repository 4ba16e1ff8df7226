package fr.wellerex.tracergps;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int purple_200 = 2131035107;
        public static int purple_500 = 2131035108;
        public static int purple_700 = 2131035109;
        public static int teal_200 = 2131035122;
        public static int teal_700 = 2131035123;
        public static int white = 2131035126;
    }

    public static final class drawable {
        private drawable() {}

        public static int app_icon_your_company = 2131165304;
        public static int ic_launcher_background = 2131165353;
        public static int ic_launcher_foreground = 2131165354;
        public static int notif_off = 2131165474;
        public static int notif_on = 2131165475;
    }

    public static final class id {
        private id() {}

        public static int AfficheMaj = 2131296257;
        public static int btnLogin = 2131296389;
        public static int container_notifs = 2131296420;
        public static int editPassword = 2131296492;
        public static int editUsername = 2131296493;
        public static int imageView = 2131296580;
        public static int imgNotif = 2131296581;
        public static int ligne1 = 2131296637;
        public static int ligne2 = 2131296638;
        public static int ligne3 = 2131296639;
        public static int loader = 2131296645;
        public static int main_browse_fragment = 2131296650;
        public static int notif_alarm = 2131296742;
        public static int notif_deviceMoving = 2131296743;
        public static int notif_deviceOnline = 2131296744;
        public static int notif_deviceStopped = 2131296745;
        public static int notif_deviceUnknown = 2131296746;
        public static int notif_geofenceEnter = 2131296747;
        public static int notif_geofenceExit = 2131296748;
        public static int progressBarMaj = 2131296800;
        public static int switch_notifAll = 2131296886;
        public static int titre = 2131296925;
        public static int viewer = 2131296959;
    }

    public static final class layout {
        private layout() {}

        public static int activity_connexion = 2131492892;
        public static int activity_maj = 2131492893;
        public static int activity_tracer = 2131492894;
        public static int config_notifications = 2131492895;
        public static int widget_notif_icon = 2131493047;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131820572;
        public static int browse_title = 2131820579;
        public static int dismiss_error = 2131820609;
        public static int error_fragment = 2131820611;
        public static int error_fragment_message = 2131820612;
        public static int gcm_defaultSenderId = 2131820618;
        public static int google_api_key = 2131820619;
        public static int google_app_id = 2131820620;
        public static int google_crash_reporting_api_key = 2131820621;
        public static int google_storage_bucket = 2131820622;
        public static int project_id = 2131820777;
        public static int urlapi = 2131820785;
        public static int urlsiteweb = 2131820786;
    }

    public static final class style {
        private style() {}

        public static int Theme_TracerGPS = 2131886827;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int file_paths = 2132082690;
        public static int notif_widget_info = 2132082695;
    }
}
