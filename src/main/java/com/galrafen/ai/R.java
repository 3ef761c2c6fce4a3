package com.galrafen.ai;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int btnSelectImage = 0x7f080074;
        public static int btnTakePhoto = 0x7f080078;
        public static int btnUploadBackground = 0x7f080079;
        public static int btnSave = 0x7f080072;
        public static int etModel = 0x7f0800db;
        public static int etApiKey = 0x7f0800d8;
        public static int etRolePrompt = 0x7f0800dd;
        public static int sliderBubbleOpacity = 0x7f0801d9;
        public static int sliderBackgroundOpacity = 0x7f0801d8;
        public static int ivAvatar = 0x7f080116;
        public static int tvName = 0x7f08023f;
        public static int btnBack = 0x7f080069;
        public static int tvTitle = 0x7f080248;
        public static int btnSettings = 0x7f080076;
        public static int topBarBg = 0x7f080225;
        public static int ivGroupAvatar = 0x7f080117;
        public static int tvGroupName = 0x7f080238;
        public static int tvMemberCount = 0x7f08023d;
        public static int switchMemoryCompression = 0x7f0801f9;
        public static int switchProactiveChat = 0x7f0801fc;
        public static int switchWebSearch = 0x7f0801fe;
        public static int switchOfflineSearch = 0x7f0801fb;
        public static int switchProactiveMessage = 0x7f0801fd;
        public static int sliderProactiveInterval = 0x7f0801da;
        public static int ivSticker = 0x7f080119;
        public static int btnSend = 0x7f080075;
        public static int etMessage = 0x7f0800da;
        public static int btnSticker = 0x7f080077;
        public static int rvStickers = 0x7f0801b6;
        public static int switchDualStageThinking = 0x7f0801f8;
        public static int layoutProactiveInterval = 0x7f080124;
        public static int tvProactiveInterval = 0x7f080240;
        public static int btnViewThinking = 0x7f08007a;
        public static int layoutCustomConfig = 0x7f08011f;
        public static int etApiEndpoint = 0x7f0800d7;
        public static int btnSaveBottom = 0x7f080073;

        // 消息气泡相关
        public static int layoutUserMessage = 0x7f080125;
        public static int layoutAiMessage = 0x7f08011e;
        public static int tvUserMessage = 0x7f08024d;
        public static int tvAiMessage = 0x7f080230;

        // 角色列表相关
        public static int tvLastMessage = 0x7f08023b;
        public static int tvUnreadCount = 0x7f08024c;

        public static int switchNotification = 0x7f0801fa;

        public static int btnClose = 0x7f08006a;
        public static int btnDelete = 0x7f08006b;
        public static int inputContainer = 0x7f08010f;
        public static int layoutEmpty = 0x7f080120;

        public static int radioGroupTextColor = 0x7f0801a6;
        public static int radioAuto = 0x7f0801a4;
        public static int radioDark = 0x7f0801a5;
        public static int radioLight = 0x7f0801a7;
        public static int ivImage = 0x7f080118;
        public static int tvTime = 0x7f080247;

        public static int tvProviderHint = 0x7f080241;
        public static int chipGroupTheme = 0x7f08008d;
        public static int chipDefault = 0x7f08008c;
        public static int chipCustom = 0x7f08008b;
        public static int chipSakura = 0x7f08008f;
        public static int chipOcean = 0x7f08008e;
        public static int chipSunset = 0x7f080091;
        public static int chipStarryNight = 0x7f080090;

        public static int etName = 0x7f0800dc;
        public static int btnProviderDeepSeek = 0x7f08006d;
        public static int btnProviderDeepSeekReasoner = 0x7f08006e;
        public static int btnProviderSpikey = 0x7f080070;
        public static int btnProviderMimo = 0x7f08006f;
        public static int toggleGroupProvider = 0x7f080223;
        public static int sliderStickerFrequency = 0x7f0801db;
        public static int cardSticker = 0x7f08007f;
        public static int tvStickerFrequency = 0x7f080245;
        public static int contentContainer = 0x7f08009f;
        public static int fabAdd = 0x7f0800e2;
        public static int fabCreateGroup = 0x7f0800e3;
        public static int tabLayout = 0x7f0801ff;
        public static int etGroupName = 0x7f0800d9;
        public static int emptyState = 0x7f0800d1;
        public static int emptyStateGroup = 0x7f0800d2;
        public static int tvSelectedCount = 0x7f080243;

        public static int btnMore = 0x7f08006c;
        public static int btnResetPrompt = 0x7f080071;
        public static int etWeatherApiKey = 0x7f0800de;

        public static int layoutInsights = 0x7f080123; // 洞察区域布局
        public static int tvInsights = 0x7f08023a; // 洞察展示文本

        // 日记/洞察相关
        public static int rvDiaries = 0x7f0801b3; // 日记列表
        public static int tvDate = 0x7f080236; // 日期
        public static int tvEmotionalHighlight = 0x7f080237; // 情感高光
        public static int tvRelationshipChange = 0x7f080242; // 关系变化
        public static int tvGrowthReflection = 0x7f080239; // 成长反思
        public static int tvLookingForward = 0x7f08023c; // 展望

        // 群聊相关
        public static int rvGroups = 0x7f0801b4; // 群聊列表
        public static int onlineIndicator = 0x7f08017f; // 在线指示器
        public static int tvStatus = 0x7f080244; // 在线状态
        public static int tvAiName = 0x7f080231; // AI名称
        public static int tvTyping = 0x7f080249; // 正在输入

        // 菜单项
        public static int action_clear_chat = 0x7f08003a;
        public static int action_edit = 0x7f08003f;

        public static int ivAiAvatar = 0x7f080115;
        public static int tvSystemMessage = 0x7f080246;

        public static int tvConversationCount = 0x7f080235; // 对话计数
        public static int tvBackgroundOpacity = 0x7f080232; // 背景透明度
        public static int tvBubbleOpacity = 0x7f080233; // 气泡透明度

        public static int action_delete = 0x7f08003d;
        public static int action_edit_character = 0x7f080040;
        public static int action_theme_settings = 0x7f080048;
        public static int action_toggle_online = 0x7f080049;
        public static int action_view_diary = 0x7f08004a;
        public static int checkbox = 0x7f080089;
        public static int layoutGroupInfo = 0x7f080121;
        public static int layoutInput = 0x7f080122;
        public static int rvCharacters = 0x7f0801b2;
        public static int rvMessages = 0x7f0801b5;
        public static int tvCharacterName = 0x7f080234;
        public static int tvMessage = 0x7f08023e;
        public static int tvTypingIndicator = 0x7f08024a;
        public static int tvUnread = 0x7f08024b;
    }

    public static final class layout {
        private layout() {}

        public static int activity_settings = 0x7f0b0021;
        public static int item_message_user = 0x7f0b003f;
        public static int item_message_ai = 0x7f0b003e;
        public static int activity_chat = 0x7f0b001d;
        public static int activity_character_edit = 0x7f0b001c;
        public static int activity_diary = 0x7f0b001e;
        public static int item_character_select = 0x7f0b003a;
        public static int activity_group_chat = 0x7f0b001f;
        public static int activity_main = 0x7f0b0020;
        public static int dialog_create_group = 0x7f0b0032;
        public static int dialog_sticker_picker = 0x7f0b0033;
        public static int dialog_theme_settings = 0x7f0b0034;
        public static int fragment_character_list = 0x7f0b0035;
        public static int fragment_group_list = 0x7f0b0036;
        public static int item_character = 0x7f0b0039;
        public static int item_diary = 0x7f0b003b;
        public static int item_group_chat = 0x7f0b003c;
        public static int item_group_message = 0x7f0b003d;
        public static int item_sticker = 0x7f0b0040;
    }

    public static final class string {
        private string() {}

        public static int api_settings = 0x7f10001f;
        public static int general_settings = 0x7f100058;
        public static int character_prompt = 0x7f10003b;
        public static int model_name = 0x7f10008f;
        public static int api_endpoint = 0x7f10001d;
        public static int api_key = 0x7f10001e;
        public static int theme_default = 0x7f1000f1;
        public static int theme_custom = 0x7f1000f0;
        public static int hint_message = 0x7f100060;
        public static int copied = 0x7f100044;
        public static int error_api_failed = 0x7f100051;
        public static int select_image = 0x7f1000df;
        public static int cancel = 0x7f100035;
        public static int save = 0x7f1000d9;
        public static int confirm = 0x7f100043;
        public static int delete = 0x7f100048;
        public static int about = 0x7f10001b;
        public static int settings_saved = 0x7f1000e5;
        public static int reset_default = 0x7f1000d8;
        public static int theme_applied = 0x7f1000ef;

        public static int chat_theme = 0x7f10003d;
        public static int theme_ocean = 0x7f1000f2;
        public static int theme_sakura = 0x7f1000f3;
        public static int theme_sunset = 0x7f1000f6;
        public static int theme_starry_night = 0x7f1000f5;
        public static int text_color = 0x7f1000ea;
        public static int text_color_light = 0x7f1000ee;
        public static int text_color_dark = 0x7f1000ed;
        public static int avatar_updated = 0x7f100022;
        public static int avatar_upload_failed = 0x7f100023;
        public static int background_uploaded = 0x7f100026;
        public static int background_upload_failed = 0x7f100025;
        public static int message_copied = 0x7f10008d;
        public static int select_avatar_source = 0x7f1000de;
        public static int from_camera = 0x7f100056;
        public static int from_gallery = 0x7f100057;

        public static int character_name = 0x7f10003a;
        public static int click_change_avatar = 0x7f100041;
        public static int theme_settings = 0x7f1000f4;
        public static int select_theme = 0x7f1000e1;
        public static int background_opacity = 0x7f100024;
        public static int bubble_opacity = 0x7f10002d;
        public static int upload_background = 0x7f1000f8;
        public static int text_color_auto = 0x7f1000eb;
        public static int text_color_custom = 0x7f1000ec;

        public static int edit_character = 0x7f10004f;
        public static int chat_cleared = 0x7f10003c;
        public static int group_chat = 0x7f100059;
        public static int new_chat = 0x7f1000ce;
        public static int delete_character = 0x7f100049;
        public static int delete_confirm = 0x7f10004a;
        public static int default_character_name = 0x7f100047;
        public static int change_avatar = 0x7f100036;
        public static int sticker_frequency = 0x7f1000e9;
        public static int percentage_format = 0x7f1000d6;
        public static int create_group = 0x7f100046;
        public static int group_name = 0x7f10005e;
        public static int member_count = 0x7f10008b;
        public static int delete_group = 0x7f10004b;
        public static int delete_group_confirm = 0x7f10004c;
        public static int group_empty = 0x7f10005c;
        public static int select_members = 0x7f1000e0;
        public static int selected_count = 0x7f1000e2;
        public static int group_created = 0x7f10005a;
        public static int group_full = 0x7f10005d;
        public static int online_status = 0x7f1000d0;
        public static int typing_indicator = 0x7f1000f7;
        public static int copy_message = 0x7f100045;
        public static int delete_message = 0x7f10004d;
        public static int delete_message_confirm = 0x7f10004e;
        public static int message_deleted = 0x7f10008e;
        public static int group_deleted = 0x7f10005b;
        public static int member_removed = 0x7f10008c;
        public static int member_added = 0x7f10008a;
        public static int clear_chat_confirm = 0x7f10003e;
        public static int clear_chat_history = 0x7f10003f;
        public static int click_to_chat = 0x7f100042;
        public static int app_name = 0x7f100020;
        public static int manage_members = 0x7f100073;
        public static int notification_settings = 0x7f1000cf;
        public static int proactive_message = 0x7f1000d7;
        public static int send = 0x7f1000e3;
        public static int settings = 0x7f1000e4;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0002;
        public static int ic_launcher_foreground = 0x7f0e0001;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_chat_empty = 0x7f0700a3;
        public static int ic_default_avatar = 0x7f0700a7;
        public static int ic_send = 0x7f0700b7;
        public static int ic_back = 0x7f07009c;
        public static int ic_add = 0x7f07009a;

        public static int bg_bubble_ai = 0x7f070079;
        public static int bg_bubble_user = 0x7f07007b;
        public static int bg_bubble_ai_enhanced = 0x7f07007a;
        public static int bg_bubble_user_enhanced = 0x7f07007c;
        public static int bg_character_card = 0x7f07007e;
        public static int bg_theme_ocean = 0x7f070088;
        public static int bg_theme_sakura = 0x7f070089;
        public static int bg_theme_sunset = 0x7f07008b;
        public static int bg_theme_starry_night = 0x7f07008a;

        public static int ic_more_vert = 0x7f0700b0;
        public static int ic_close = 0x7f0700a6;
        public static int ic_sticker = 0x7f0700b9;
        public static int ic_more = 0x7f0700af;
        public static int ic_settings = 0x7f0700b8;
        public static int ic_theme = 0x7f0700ba;
        public static int ic_diary = 0x7f0700a9;
        public static int ic_delete = 0x7f0700a8;
        public static int ic_group = 0x7f0700aa;

        public static int bg_button_glass = 0x7f07007d;
        public static int bg_chat_input = 0x7f07007f;
        public static int bg_glass_button = 0x7f070080;
        public static int bg_glass_card = 0x7f070081;
        public static int bg_glass_card_enhanced = 0x7f070082;
        public static int bg_gradient = 0x7f070083;
        public static int bg_gradient_enhanced = 0x7f070084;
        public static int bg_offline_indicator = 0x7f070085;
        public static int bg_online_indicator = 0x7f070086;
        public static int bg_send_button = 0x7f070087;
        public static int bg_unread_badge = 0x7f07008c;
        public static int ic_online_dot = 0x7f0700b5;
    }

    public static final class color {
        private color() {}

        public static int primary = 0x7f0502fe;
        public static int primary_variant = 0x7f050308;
        public static int secondary = 0x7f05030b;
        public static int secondary_variant = 0x7f050310;
        public static int background = 0x7f05001d;
        public static int surface = 0x7f050311;
        public static int surface_variant = 0x7f050312;
        public static int error = 0x7f050065;
        public static int divider = 0x7f05005f;

        // 消息气泡相关颜色
        public static int bubble_user = 0x7f05002c;
        public static int bubble_ai = 0x7f05002a;
        public static int bubble_ai_border = 0x7f05002b;

        // Emotion colors
        public static int emotion_happy = 0x7f050061;
        public static int emotion_shy = 0x7f050064;
        public static int emotion_neutral = 0x7f050062;
        public static int emotion_sad = 0x7f050063;
        public static int emotion_angry = 0x7f050060;

        // Glass morphism colors
        public static int glass_background = 0x7f05006a;
        public static int glass_background_dark = 0x7f05006b;
        public static int glass_border = 0x7f05006c;
        public static int glass_shadow = 0x7f05006d;
        public static int text_on_primary = 0x7f05031a;
        public static int text_secondary = 0x7f05031c;

        public static int primary_light = 0x7f050301;
        public static int text_primary = 0x7f05031b;
        public static int text_hint = 0x7f050319;
        public static int typing = 0x7f05031f;
        public static int unread_badge = 0x7f050320;
        public static int online = 0x7f0502fd;

        // 渐变色资源
        public static int background_gradient_start = 0x7f050021;
        public static int background_gradient_end = 0x7f050020;
    }

    public static final class style {
        private style() {}

        public static int Theme_GalrafenAI = 0x7f11022b;
        public static int GlassButton = 0x7f110124;
        public static int GlassCard = 0x7f110125;
        public static int ChatInputStyle = 0x7f110122;
        public static int CircleImageStyle = 0x7f110123;
    }

    public static final class anim {
        private anim() {}

        public static int button_press = 0x7f010018;
        public static int button_release = 0x7f010019;
        public static int button_scale = 0x7f01001a;
    }

    public static final class animator {
        private animator() {}

        public static int button_state_list_anim = 0x7f020000;
    }

    public static final class menu {
        private menu() {}

        // Chat 页面菜单
        public static int menu_chat = 0x7f0d0001;
        public static int menu_chat_more = 0x7f0d0002;

        // 角色列表页面菜单
        public static int menu_character = 0x7f0d0000;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f130000;
    }
}
