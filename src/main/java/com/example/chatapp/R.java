package com.example.chatapp;

public final class R {

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034856;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165329;
        public static int ic_launcher_foreground = 2131165330;

        private drawable() {
        }
    }

    public static final class id {
        public static int drawerLayout = 2131230885;
        public static int emailEditText = 2131230894;
        public static int loginButton = 2131230960;
        public static int logoutButton = 2131230961;
        public static int main = 2131230963;
        public static int messageInputEditText = 2131230990;
        public static int messageInputLayout = 2131230991;
        public static int messageTextView = 2131230992;
        public static int messagesRecyclerView = 2131230993;
        public static int navigationView = 2131231027;
        public static int passwordEditText = 2131231072;
        public static int sendMessageButton = 2131231118;
        public static int serverAddressEditText = 2131231119;
        public static int sidebarListView = 2131231126;
        public static int textView = 2131231180;
        public static int toolbar = 2131231195;
        public static int usernameTextView = 2131231212;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_messages = 2131427357;
        public static int item_message = 2131427374;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int navigation_drawer_close = 2131689627;
        public static int navigation_drawer_open = 2131689628;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_ChatApp = 2131755097;
        public static int Theme_ChatApp = 2131755554;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }

    private R() {
    }
}
