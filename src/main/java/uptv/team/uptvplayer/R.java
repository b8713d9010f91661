package uptv.team.uptvplayer;

public final class R {

  private R() {
  }

  public static final class color {

    public static int bg_dark = 0x7f060021;
    public static int black = 0x7f060022;
    public static int ic_banner_background = 0x7f060069;
    public static int ic_channel_background = 0x7f06006a;
    public static int ic_launcher_background = 0x7f06006b;
    public static int input_bg = 0x7f06006c;
    public static int neon_blue = 0x7f0602fb;
    public static int neon_cyan = 0x7f0602fc;
    public static int neon_white = 0x7f0602fd;
    public static int selector_text_color = 0x7f06030f;
    public static int text_hint = 0x7f060316;
    public static int white = 0x7f060319;

    private color() {
    }
  }

  public static final class drawable {

    public static int app_banner = 0x7f080088;
    public static int bg_action_button_selector = 0x7f08008b;
    public static int bg_active_item = 0x7f08008c;
    public static int bg_border_focus = 0x7f08008d;
    public static int bg_border_selector = 0x7f08008e;
    public static int bg_channel_focus = 0x7f08008f;
    public static int bg_dashboard_gradient = 0x7f080090;
    public static int bg_grid_cell = 0x7f080091;
    public static int bg_grid_cell_reorder = 0x7f080092;
    public static int bg_grid_window = 0x7f080093;
    public static int bg_info_panel = 0x7f080094;
    public static int bg_input_selector = 0x7f080095;
    public static int bg_item_active = 0x7f080096;
    public static int bg_menu_item_selector = 0x7f080097;
    public static int bg_onboarding = 0x7f080098;
    public static int bg_red_border = 0x7f080099;
    public static int bg_setting_item = 0x7f08009a;
    public static int bg_transparent_selector = 0x7f08009b;
    public static int btn_logout_selector = 0x7f0800a0;
    public static int btn_selector_main = 0x7f0800a5;
    public static int btn_white_bg = 0x7f0800a6;
    public static int custom_seekbar = 0x7f0800a7;
    public static int gradient_bottom = 0x7f0800fc;
    public static int ic_favorite_border = 0x7f080106;
    public static int ic_favorite_red = 0x7f080107;
    public static int ic_launcher_background = 0x7f080109;
    public static int ic_launcher_foreground = 0x7f08010a;
    public static int ic_live = 0x7f08010b;
    public static int ic_movie = 0x7f08010f;
    public static int ic_remote_back_glow = 0x7f080114;
    public static int ic_remote_down_glow = 0x7f080115;
    public static int ic_remote_idle = 0x7f080116;
    public static int ic_remote_left_glow = 0x7f080117;
    public static int ic_remote_ok_glow = 0x7f080118;
    public static int ic_remote_right_glow = 0x7f080119;
    public static int ic_remote_up_down_glow = 0x7f08011a;
    public static int ic_remote_up_glow = 0x7f08011b;
    public static int ic_series = 0x7f08011d;
    public static int ic_settings = 0x7f08011e;
    public static int ic_tv = 0x7f08011f;
    public static int input_background = 0x7f080121;
    public static int item_epg = 0x7f080122;
    public static int item_selector = 0x7f080123;
    public static int logo = 0x7f080124;
    public static int logo_tv = 0x7f080125;
    public static int logo_up = 0x7f080126;
    public static int selector_debug = 0x7f08016f;
    public static int selector_item_focus = 0x7f080170;
    public static int selector_seekbar_thumb = 0x7f080171;

    private drawable() {
    }
  }

  public static final class id {

    public static int bottomControlsPanel = 0x7f0a005f;
    public static int btnContinueWatching = 0x7f0a0064;
    public static int btnFavorite = 0x7f0a0065;
    public static int btnGridChannels = 0x7f0a0066;
    public static int btnGridMovies = 0x7f0a0067;
    public static int btnGridSeries = 0x7f0a0068;
    public static int btnGridSettings = 0x7f0a0069;
    public static int btnLangEn = 0x7f0a006a;
    public static int btnLangKa = 0x7f0a006b;
    public static int btnLangRu = 0x7f0a006c;
    public static int btnLive = 0x7f0a006d;
    public static int btnLogin = 0x7f0a006e;
    public static int btnLogout = 0x7f0a006f;
    public static int btnMenuLive = 0x7f0a0070;
    public static int btnMenuMovies = 0x7f0a0071;
    public static int btnMenuSeries = 0x7f0a0072;
    public static int btnMenuSettings = 0x7f0a0073;
    public static int btnNavLive = 0x7f0a0074;
    public static int btnNavMovies = 0x7f0a0075;
    public static int btnNavSeries = 0x7f0a0076;
    public static int btnNavSettings = 0x7f0a0077;
    public static int btnPlayPause = 0x7f0a0078;
    public static int btnPlayPauseCenter = 0x7f0a0079;
    public static int btnResetFilters = 0x7f0a007a;
    public static int btnRestart = 0x7f0a007b;
    public static int btnRewind1 = 0x7f0a007c;
    public static int btnRewind5 = 0x7f0a007d;
    public static int btnSideLive = 0x7f0a007e;
    public static int btnSideMovies = 0x7f0a007f;
    public static int btnSideSeries = 0x7f0a0080;
    public static int btnSideSettings = 0x7f0a0081;
    public static int cardPoster = 0x7f0a0087;
    public static int contentRoot = 0x7f0a00a1;
    public static int customPlayerOverlay = 0x7f0a00ab;
    public static int etAdvancedSearch = 0x7f0a00d9;
    public static int etNavSearch = 0x7f0a00da;
    public static int etPassword = 0x7f0a00db;
    public static int etSearch = 0x7f0a00dc;
    public static int etUsername = 0x7f0a00dd;
    public static int exoPlayerView = 0x7f0a00df;
    public static int exoTextureView = 0x7f0a00e0;
    public static int gridMenuContainer = 0x7f0a012e;
    public static int guide_horizontal = 0x7f0a0132;
    public static int guide_sidebar = 0x7f0a0133;
    public static int guide_video_right = 0x7f0a0134;
    public static int hiddenDetailLayout = 0x7f0a0136;
    public static int imgBackdrop = 0x7f0a0143;
    public static int imgChannelLogo = 0x7f0a0144;
    public static int imgLogo = 0x7f0a0145;
    public static int imgPoster = 0x7f0a0146;
    public static int ivCenterPlayPause = 0x7f0a0150;
    public static int ivGlobalBackground = 0x7f0a0151;
    public static int ivGridChannelLogo = 0x7f0a0152;
    public static int ivGridEpgLogo = 0x7f0a0153;
    public static int ivLogoTv = 0x7f0a0154;
    public static int ivOnboardingIcon = 0x7f0a0155;
    public static int ivPauseIndicator = 0x7f0a0156;
    public static int layoutChannels = 0x7f0a015b;
    public static int layoutClockSetting = 0x7f0a015c;
    public static int layoutDecoder = 0x7f0a015d;
    public static int layoutEngine = 0x7f0a015e;
    public static int layoutEpgContainer = 0x7f0a015f;
    public static int layoutGenreBg = 0x7f0a0160;
    public static int layoutGroups = 0x7f0a0161;
    public static int layoutLanguage = 0x7f0a0162;
    public static int layoutLoading = 0x7f0a0163;
    public static int layoutLoginInputs = 0x7f0a0164;
    public static int layoutMainMenu = 0x7f0a0165;
    public static int layoutMenuType = 0x7f0a0166;
    public static int layoutOnboardingRoot = 0x7f0a0167;
    public static int layoutParental = 0x7f0a0168;
    public static int layoutPlayLast = 0x7f0a0169;
    public static int layoutReorder = 0x7f0a016a;
    public static int llOnboardingCard = 0x7f0a0173;
    public static int loadingLayout = 0x7f0a0174;
    public static int logoUptv = 0x7f0a0175;
    public static int movingContainer = 0x7f0a019c;
    public static int overlayContainer = 0x7f0a01db;
    public static int panelChannels = 0x7f0a01de;
    public static int panelEpg = 0x7f0a01df;
    public static int panelGroups = 0x7f0a01e0;
    public static int panelSidebar = 0x7f0a01e1;
    public static int pbOnboarding = 0x7f0a01ea;
    public static int playerLoadingLayout = 0x7f0a01ee;
    public static int playerSeekBar = 0x7f0a01ef;
    public static int playerView = 0x7f0a01f0;
    public static int progressBar = 0x7f0a01f6;
    public static int rootItemContainer = 0x7f0a0205;
    public static int rvChannels = 0x7f0a0208;
    public static int rvEpgList = 0x7f0a0209;
    public static int rvEpisodes = 0x7f0a020a;
    public static int rvGrid = 0x7f0a020b;
    public static int rvGridGroups = 0x7f0a020c;
    public static int rvGroups = 0x7f0a020d;
    public static int rvRecent = 0x7f0a020e;
    public static int rvSearchResults = 0x7f0a020f;
    public static int rvSeasons = 0x7f0a0210;
    public static int seekBar = 0x7f0a0225;
    public static int sideMenuContainer = 0x7f0a022f;
    public static int sidebarMovies = 0x7f0a0230;
    public static int sidebarSeries = 0x7f0a0231;
    public static int sidebarSettings = 0x7f0a0232;
    public static int spGenreFilter = 0x7f0a023c;
    public static int spRatingFrom = 0x7f0a023d;
    public static int spRatingTo = 0x7f0a023e;
    public static int spYearFrom = 0x7f0a023f;
    public static int spYearTo = 0x7f0a0240;
    public static int switchAdult = 0x7f0a025f;
    public static int switchClock = 0x7f0a0260;
    public static int switchPlayLast = 0x7f0a0261;
    public static int topNavigationContainer = 0x7f0a0289;
    public static int topSectionContainer = 0x7f0a028b;
    public static int tvAppVersion = 0x7f0a0298;
    public static int tvArchiveBadge = 0x7f0a0299;
    public static int tvButtonTooltip = 0x7f0a029a;
    public static int tvCategoryName = 0x7f0a029b;
    public static int tvChannelCount = 0x7f0a029c;
    public static int tvChannelName = 0x7f0a029d;
    public static int tvChannelNumber = 0x7f0a029e;
    public static int tvChannelsTitle = 0x7f0a029f;
    public static int tvClockTitle = 0x7f0a02a0;
    public static int tvCurrentEpgDescription = 0x7f0a02a1;
    public static int tvCurrentEpgTime = 0x7f0a02a2;
    public static int tvCurrentEpgTitle = 0x7f0a02a3;
    public static int tvCurrentProgram = 0x7f0a02a4;
    public static int tvCurrentTime = 0x7f0a02a5;
    public static int tvDate = 0x7f0a02a6;
    public static int tvDecoderValue = 0x7f0a02a7;
    public static int tvDetailGenre = 0x7f0a02a8;
    public static int tvDetailPlot = 0x7f0a02a9;
    public static int tvDetailRating = 0x7f0a02aa;
    public static int tvDetailTitle = 0x7f0a02ab;
    public static int tvEngineValue = 0x7f0a02ac;
    public static int tvEpgDate = 0x7f0a02ad;
    public static int tvEpgTime = 0x7f0a02ae;
    public static int tvEpgTitle = 0x7f0a02af;
    public static int tvEpisodeDuration = 0x7f0a02b0;
    public static int tvEpisodeNum = 0x7f0a02b1;
    public static int tvEpisodeTitle = 0x7f0a02b2;
    public static int tvExpDate = 0x7f0a02b3;
    public static int tvGridChannelEpg = 0x7f0a02b4;
    public static int tvGridChannelName = 0x7f0a02b5;
    public static int tvGridChannelNumber = 0x7f0a02b6;
    public static int tvGridEpgCurrentProgram = 0x7f0a02b7;
    public static int tvGridEpgDesc = 0x7f0a02b8;
    public static int tvGridEpgTime = 0x7f0a02b9;
    public static int tvGridEpgTitle = 0x7f0a02ba;
    public static int tvGridGroupCount = 0x7f0a02bb;
    public static int tvGridGroupName = 0x7f0a02bc;
    public static int tvGroupName = 0x7f0a02bd;
    public static int tvGroupsTitle = 0x7f0a02be;
    public static int tvLoadingMessage = 0x7f0a02bf;
    public static int tvLoadingText = 0x7f0a02c0;
    public static int tvLogin = 0x7f0a02c1;
    public static int tvMenuTypeTitle = 0x7f0a02c2;
    public static int tvMenuTypeValue = 0x7f0a02c3;
    public static int tvMeta = 0x7f0a02c4;
    public static int tvName = 0x7f0a02c5;
    public static int tvOnboardingAction = 0x7f0a02c6;
    public static int tvOnboardingText = 0x7f0a02c7;
    public static int tvOverlayClock = 0x7f0a02c8;
    public static int tvParentalSub = 0x7f0a02c9;
    public static int tvParentalTitle = 0x7f0a02ca;
    public static int tvPlayLastTitle = 0x7f0a02cb;
    public static int tvPlot = 0x7f0a02cc;
    public static int tvProgram = 0x7f0a02cd;
    public static int tvSeasonName = 0x7f0a02ce;
    public static int tvSeekDelta = 0x7f0a02cf;
    public static int tvStatus = 0x7f0a02d0;
    public static int tvTime = 0x7f0a02d1;
    public static int tvTimeCurrent = 0x7f0a02d2;
    public static int tvTimeEnd = 0x7f0a02d3;
    public static int tvTimeStart = 0x7f0a02d4;
    public static int tvTimeTotal = 0x7f0a02d5;
    public static int tvTitle = 0x7f0a02d6;
    public static int tvTotalTime = 0x7f0a02d7;
    public static int vBlackOverlay = 0x7f0a02dd;
    public static int vOnboardingHighlight = 0x7f0a02de;
    public static int videoWindowPlaceholder = 0x7f0a02e0;
    public static int viewFocusBorder = 0x7f0a02e2;
    public static int vlcPlayerView = 0x7f0a02eb;

    private id() {
    }
  }

  public static final class layout {

    public static int activity_login = 0x7f0d001c;
    public static int activity_main = 0x7f0d001d;
    public static int activity_movies = 0x7f0d001e;
    public static int activity_player = 0x7f0d001f;
    public static int activity_series = 0x7f0d0020;
    public static int activity_series_details = 0x7f0d0021;
    public static int activity_settings = 0x7f0d0022;
    public static int item_channel = 0x7f0d003f;
    public static int item_epg = 0x7f0d0040;
    public static int item_episode = 0x7f0d0041;
    public static int item_grid_channel = 0x7f0d0042;
    public static int item_grid_group = 0x7f0d0043;
    public static int item_group = 0x7f0d0044;
    public static int item_season = 0x7f0d0045;
    public static int item_spinner_custom = 0x7f0d0046;
    public static int item_vod_category = 0x7f0d0047;
    public static int item_vod_recent = 0x7f0d0048;
    public static int layout_onboarding = 0x7f0d0049;
    public static int layout_player_controls = 0x7f0d004a;
    public static int layout_top_navigation = 0x7f0d004b;

    private layout() {
    }
  }

  public static final class mipmap {

    public static int ic_banner = 0x7f0f0000;
    public static int ic_banner_foreground = 0x7f0f0001;
    public static int ic_channel = 0x7f0f0002;
    public static int ic_channel_foreground = 0x7f0f0003;
    public static int ic_launcher = 0x7f0f0004;
    public static int ic_launcher_foreground = 0x7f0f0005;
    public static int ic_launcher_round = 0x7f0f0006;

    private mipmap() {
    }
  }

  public static final class string {

    public static int app_name = 0x7f11001c;
    public static int badge_live = 0x7f11001e;
    public static int badge_rec = 0x7f11001f;
    public static int btn_continue_watching = 0x7f110026;
    public static int btn_live = 0x7f110027;
    public static int btn_login = 0x7f110028;
    public static int btn_logout = 0x7f110029;
    public static int btn_reset = 0x7f11002a;
    public static int btn_restart = 0x7f11002b;
    public static int btn_rewind_1 = 0x7f11002c;
    public static int btn_rewind_5 = 0x7f11002d;
    public static int buffer_large = 0x7f11002e;
    public static int buffer_medium = 0x7f11002f;
    public static int buffer_small = 0x7f110030;
    public static int cat_channels = 0x7f11003a;
    public static int cat_favorites = 0x7f11003b;
    public static int cat_recent = 0x7f11003c;
    public static int dialog_exit_msg = 0x7f110041;
    public static int dialog_exit_title = 0x7f110042;
    public static int dialog_no = 0x7f110043;
    public static int dialog_yes = 0x7f110044;
    public static int group_4k = 0x7f11007f;
    public static int group_cinema = 0x7f110080;
    public static int group_education = 0x7f110081;
    public static int group_films = 0x7f110082;
    public static int group_georgian_dub = 0x7f110083;
    public static int group_georgian_hd = 0x7f110084;
    public static int group_hdr = 0x7f110085;
    public static int group_kids = 0x7f110086;
    public static int group_music = 0x7f110087;
    public static int group_nature = 0x7f110088;
    public static int group_news = 0x7f110089;
    public static int group_other = 0x7f11008a;
    public static int group_russian = 0x7f11008b;
    public static int group_sports = 0x7f11008c;
    public static int hint_password = 0x7f11008e;
    public static int hint_username = 0x7f11008f;
    public static int label_devices = 0x7f110092;
    public static int label_episodes = 0x7f110093;
    public static int label_expiry = 0x7f110094;
    public static int label_genre = 0x7f110095;
    public static int label_rating = 0x7f110096;
    public static int label_seasons = 0x7f110097;
    public static int label_user = 0x7f110098;
    public static int label_year = 0x7f110099;
    public static int lang_en = 0x7f11009a;
    public static int lang_ka = 0x7f11009b;
    public static int lang_ru = 0x7f11009c;
    public static int limit_label = 0x7f11009d;
    public static int loading_desc = 0x7f11009e;
    public static int loading_groups = 0x7f11009f;
    public static int loading_streams = 0x7f1100a0;
    public static int login_error = 0x7f1100a1;
    public static int login_success = 0x7f1100a2;
    public static int logo_text = 0x7f1100a3;
    public static int menu_live = 0x7f1100ca;
    public static int menu_movies = 0x7f1100cb;
    public static int menu_series = 0x7f1100cc;
    public static int menu_settings = 0x7f1100cd;
    public static int menu_style_grid = 0x7f1100ce;
    public static int menu_style_list = 0x7f1100cf;
    public static int msg_archive_view = 0x7f1100d0;
    public static int msg_connecting = 0x7f1100d1;
    public static int msg_downloading_epg = 0x7f1100d2;
    public static int msg_exit_confirm = 0x7f1100d3;
    public static int msg_future_prog = 0x7f1100d4;
    public static int msg_login_fail = 0x7f1100d5;
    public static int msg_no_epg = 0x7f1100d6;
    public static int msg_order_saved = 0x7f1100d7;
    public static int msg_prog_started_less_than = 0x7f1100d8;
    public static int msg_reconnecting = 0x7f1100d9;
    public static int msg_restart_view = 0x7f1100da;
    public static int msg_sort_mode = 0x7f1100db;
    public static int msg_starting = 0x7f1100dc;
    public static int msg_timeshift = 0x7f1100dd;
    public static int no_description = 0x7f11011c;
    public static int no_program = 0x7f11011d;
    public static int pref_decoder_hw = 0x7f110123;
    public static int pref_decoder_sw = 0x7f110124;
    public static int pref_decoder_title = 0x7f110125;
    public static int pref_engine_exo = 0x7f110126;
    public static int pref_engine_title = 0x7f110127;
    public static int pref_engine_vlc = 0x7f110128;
    public static int pref_play_last_on_start = 0x7f110129;
    public static int search_hint = 0x7f11012a;
    public static int search_results = 0x7f11012c;
    public static int settings_buffer_desc = 0x7f110130;
    public static int settings_buffer_title = 0x7f110131;
    public static int settings_clock = 0x7f110132;
    public static int settings_menu_type_grid = 0x7f110133;
    public static int settings_menu_type_list = 0x7f110134;
    public static int settings_menu_type_title = 0x7f110135;
    public static int settings_profile = 0x7f110136;
    public static int settings_sw_decoder_sub = 0x7f110137;
    public static int settings_sw_decoder_title = 0x7f110138;
    public static int settings_title = 0x7f110139;
    public static int time_min = 0x7f11013d;
    public static int time_sec = 0x7f11013e;
    public static int title_channels = 0x7f11013f;
    public static int title_groups = 0x7f110140;
    public static int tooltip_favorite = 0x7f110141;
    public static int tooltip_live = 0x7f110142;
    public static int tooltip_restart = 0x7f110143;
    public static int tooltip_rewind_1 = 0x7f110144;
    public static int tooltip_rewind_5 = 0x7f110145;
    public static int unlimited_text = 0x7f110146;
    public static int update_btn_no = 0x7f110147;
    public static int update_btn_yes = 0x7f110148;
    public static int update_downloading = 0x7f110149;
    public static int update_message = 0x7f11014a;
    public static int update_title = 0x7f11014b;
    public static int watermark_text = 0x7f11014c;

    private string() {
    }
  }

  public static final class style {

    public static int Base_Theme_UptvPlayer = 0x7f120078;
    public static int Theme_UptvPlayer = 0x7f12029a;

    private style() {
    }
  }

  public static final class xml {

    public static int backup_rules = 0x7f140000;
    public static int data_extraction_rules = 0x7f140001;
    public static int file_paths = 0x7f140002;
    public static int network_security_config = 0x7f140003;
    public static int provider_paths = 0x7f140004;

    private xml() {
    }
  }
}
