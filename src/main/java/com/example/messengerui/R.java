package com.example.messengerui;

public final class R {

    private R() {}

    public static final class color {

        public static int brand = 2131099681;
        public static int brand_dark = 2131099682;
        public static int bubble_me = 2131099689;
        public static int bubble_other = 2131099690;
        public static int launcher_icon_transparent = 2131099765;
        public static int muted = 2131100420;
        public static int surface = 2131100437;
        public static int surface_alt = 2131100438;
        public static int text = 2131100445;

        private color() {}
    }

    public static final class drawable {

        public static int bg_me = 2131230841;
        public static int bg_other = 2131230842;
        public static int bg_search_field = 2131230843;
        public static int ic_account_edit = 2131230959;
        public static int ic_add_comment = 2131230960;
        public static int ic_admin = 2131230961;
        public static int ic_attach = 2131230963;
        public static int ic_back = 2131230964;
        public static int ic_broadcast = 2131230965;
        public static int ic_call = 2131230966;
        public static int ic_chat = 2131230973;
        public static int ic_community = 2131230976;
        public static int ic_delete_photo = 2131230977;
        public static int ic_edit = 2131230978;
        public static int ic_group_photo = 2131230979;
        public static int ic_help = 2131230980;
        public static int ic_image = 2131230981;
        public static int ic_info = 2131230982;
        public static int ic_keypad = 2131230984;
        public static int ic_launcher_foreground = 2131230985;
        public static int ic_lock = 2131230986;
        public static int ic_logout = 2131230987;
        public static int ic_mood = 2131230991;
        public static int ic_more = 2131230992;
        public static int ic_notifications = 2131230997;
        public static int ic_palette = 2131230998;
        public static int ic_person = 2131230999;
        public static int ic_person_add = 2131231000;
        public static int ic_profile_photo = 2131231001;
        public static int ic_read_all = 2131231002;
        public static int ic_search = 2131231003;
        public static int ic_send = 2131231005;
        public static int ic_settings = 2131231006;
        public static int ic_share = 2131231007;
        public static int ic_storage = 2131231008;
        public static int ic_update = 2131231009;
        public static int ic_video = 2131231010;
        public static int logo_4c_pulse = 2131231012;
        public static int logo_4c_pulse_header = 2131231013;
        public static int logo_4c_pulse_ico = 2131231014;

        private drawable() {}
    }

    public static final class id {

        public static int about = 2131361806;
        public static int aboutBack = 2131361807;
        public static int attach = 2131361873;
        public static int back = 2131361878;
        public static int bottomNav = 2131361885;
        public static int call = 2131361888;
        public static int callActionsGrid = 2131361889;
        public static int callHistory = 2131361890;
        public static int callHistoryEmpty = 2131361891;
        public static int callHistoryList = 2131361892;
        public static int callHistorySearch = 2131361893;
        public static int callHistoryTitle = 2131361894;
        public static int callList = 2131361895;
        public static int callNumber = 2131361896;
        public static int callsRoot = 2131361897;
        public static int callsTitle = 2131361898;
        public static int chatList = 2131361907;
        public static int chats = 2131361908;
        public static int chatsLogo = 2131361909;
        public static int chatsSwipeRefresh = 2131361910;
        public static int chatsTitle = 2131361911;
        public static int connectionStatus = 2131361923;
        public static int contactActions = 2131361924;
        public static int contactAvatar = 2131361925;
        public static int contactList = 2131361926;
        public static int contactName = 2131361927;
        public static int contactSubtitle = 2131361928;
        public static int contactsScrollView = 2131361929;
        public static int content = 2131361931;
        public static int deviceContactsCall = 2131361953;
        public static int editAbout = 2131361972;
        public static int emoji = 2131361977;
        public static int endCall = 2131361979;
        public static int existingContactsCall = 2131361984;
        public static int help = 2131362067;
        public static int invite = 2131362083;
        public static int inviteIcon = 2131362084;
        public static int inviteLabel = 2131362085;
        public static int keypadCall = 2131362092;
        public static int menuButton = 2131362129;
        public static int messageInput = 2131362131;
        public static int messages = 2131362132;
        public static int messagesScroll = 2131362133;
        public static int muteCall = 2131362167;
        public static int myStatus = 2131362168;
        public static int navCalls = 2131362169;
        public static int navChats = 2131362170;
        public static int navContacts = 2131362171;
        public static int navSettings = 2131362172;
        public static int navStatus = 2131362173;
        public static int newCall = 2131362182;
        public static int newCallLink = 2131362183;
        public static int newChat = 2131362184;
        public static int newContact = 2131362185;
        public static int newGroup = 2131362186;
        public static int newGroupIcon = 2131362187;
        public static int newGroupLabel = 2131362188;
        public static int notifications = 2131362195;
        public static int platformSupport = 2131362227;
        public static int privacy = 2131362232;
        public static int profile = 2131362233;
        public static int pulseUsersCall = 2131362236;
        public static int recentUpdatesTitle = 2131362239;
        public static int scheduleCall = 2131362253;
        public static int searchBox = 2131362260;
        public static int searchButton = 2131362261;
        public static int send = 2131362275;
        public static int signOut = 2131362280;
        public static int speakerCall = 2131362289;
        public static int statusCamera = 2131362307;
        public static int statusFeed = 2131362308;
        public static int statusList = 2131362309;
        public static int statusRoot = 2131362310;
        public static int statusScroll = 2131362311;
        public static int statusSearch = 2131362312;
        public static int statusTitle = 2131362313;
        public static int storage = 2131362315;
        public static int versionText = 2131362375;
        public static int video = 2131362376;

        private id() {}
    }

    public static final class layout {

        public static int activity_about = 2131558428;
        public static int activity_main = 2131558429;
        public static int view_calls = 2131558519;
        public static int view_chats = 2131558520;
        public static int view_contacts = 2131558521;
        public static int view_conversation = 2131558522;
        public static int view_settings = 2131558523;
        public static int view_status = 2131558524;

        private layout() {}
    }

    public static final class mipmap {

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {}
    }

    public static final class string {

        public static int gcm_defaultSenderId = 2131886202;
        public static int google_api_key = 2131886203;
        public static int google_app_id = 2131886204;
        public static int google_crash_reporting_api_key = 2131886205;
        public static int google_storage_bucket = 2131886206;
        public static int project_id = 2131886315;

        private string() {}
    }

    public static final class style {

        public static int Theme_MessengerUI = 2131952276;

        private style() {}
    }

    public static final class xml {

        public static int file_paths = 2132082688;

        private xml() {}
    }
}
