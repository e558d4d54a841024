package com.elravo.mmandroid;

public final class R {

	public static final class styleable {

		public static final int AdsAttrs_adSize = 0;
		public static final int AdsAttrs_adSizes = 1;
		public static final int AdsAttrs_adUnitId = 2;

		public static final int[] AdsAttrs = {
			0x7f010000, 0x7f010001, 0x7f010002
		};

		public static final int AvatarItem_avatar = 0;

		public static final int[] AvatarItem = {
			0x7f01004f
		};

		public static final int ChargeState_state_prereq = 0;

		public static final int[] ChargeState = {
			0x7f010044
		};

		public static final int GridViewResizable_maxHeightGrid = 0;
		public static final int GridViewResizable_minHeightGrid = 1;

		public static final int[] GridViewResizable = {
			0x7f010051, 0x7f010052
		};

		public static final int ItemSlider_arrows_marginTop = 0;
		public static final int ItemSlider_grid_columnWidth = 3;
		public static final int ItemSlider_grid_height = 2;
		public static final int ItemSlider_grid_numColumns = 4;
		public static final int ItemSlider_grid_numRows = 5;
		public static final int ItemSlider_grid_width = 1;
		public static final int ItemSlider_sliderMode = 6;

		public static final int[] ItemSlider = {
			0x7f010037, 0x7f010038, 0x7f010039, 0x7f01003a, 0x7f01003b, 0x7f01003c, 0x7f01003d
		};

		public static final int ItemTabView_tab_drawable = 0;
		public static final int ItemTabView_tab_first_drawable = 1;

		public static final int[] ItemTabView = {
			0x7f01003e, 0x7f01003f
		};

		public static final int MapAttrs_cameraBearing = 1;
		public static final int MapAttrs_cameraTargetLat = 2;
		public static final int MapAttrs_cameraTargetLng = 3;
		public static final int MapAttrs_cameraTilt = 4;
		public static final int MapAttrs_cameraZoom = 5;
		public static final int MapAttrs_mapType = 0;
		public static final int MapAttrs_uiCompass = 6;
		public static final int MapAttrs_uiRotateGestures = 7;
		public static final int MapAttrs_uiScrollGestures = 8;
		public static final int MapAttrs_uiTiltGestures = 9;
		public static final int MapAttrs_uiZoomControls = 10;
		public static final int MapAttrs_uiZoomGestures = 11;
		public static final int MapAttrs_useViewLifecycle = 12;
		public static final int MapAttrs_zOrderOnTop = 13;

		public static final int[] MapAttrs = {
			0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f, 0x7f010010
		};

		public static final int RealChestItem_position = 0;

		public static final int[] RealChestItem = {
			0x7f010053
		};

		public static final int RotatedLayout_degrees = 0;

		public static final int[] RotatedLayout = {
			0x7f010045
		};

		public static final int RoundProgress_max = 1;
		public static final int RoundProgress_progress = 0;
		public static final int RoundProgress_progressDrawable = 2;
		public static final int RoundProgress_track = 3;

		public static final int[] RoundProgress = {
			0x7f010040, 0x7f010041, 0x7f010042, 0x7f010043
		};

		public static final int ScrollViewResizable_maxHeight = 0;

		public static final int[] ScrollViewResizable = {
			0x7f010050
		};

		public static final int SocialNetPostView_layout = 0;
		public static final int SocialNetPostView_postType = 1;

		public static final int[] SocialNetPostView = {
			0x7f01004d, 0x7f01004e
		};

		public static final int StoreButton_background = 0;

		public static final int[] StoreButton = {
			0x7f010046
		};

		public static final int UntouchableScrollView_touchHeight = 1;
		public static final int UntouchableScrollView_touchHeightOf = 4;
		public static final int UntouchableScrollView_touchOffsetLeft = 2;
		public static final int UntouchableScrollView_touchOffsetTop = 3;
		public static final int UntouchableScrollView_touchWidth = 0;
		public static final int UntouchableScrollView_touchWidthOf = 5;

		public static final int[] UntouchableScrollView = {
			0x7f010047, 0x7f010048, 0x7f010049, 0x7f01004a, 0x7f01004b, 0x7f01004c
		};

		public static final int WalletFragmentOptions_appTheme = 0;
		public static final int WalletFragmentOptions_environment = 1;
		public static final int WalletFragmentOptions_fragmentMode = 3;
		public static final int WalletFragmentOptions_fragmentStyle = 2;

		public static final int[] WalletFragmentOptions = {
			0x7f010011, 0x7f010012, 0x7f010013, 0x7f010014
		};

		public static final int WalletFragmentStyle_buyButtonAppearance = 3;
		public static final int WalletFragmentStyle_buyButtonHeight = 0;
		public static final int WalletFragmentStyle_buyButtonText = 2;
		public static final int WalletFragmentStyle_buyButtonWidth = 1;
		public static final int WalletFragmentStyle_maskedWalletDetailsBackground = 6;
		public static final int WalletFragmentStyle_maskedWalletDetailsButtonBackground = 8;
		public static final int WalletFragmentStyle_maskedWalletDetailsButtonTextAppearance = 7;
		public static final int WalletFragmentStyle_maskedWalletDetailsHeaderTextAppearance = 5;
		public static final int WalletFragmentStyle_maskedWalletDetailsLogoImageType = 10;
		public static final int WalletFragmentStyle_maskedWalletDetailsLogoTextColor = 9;
		public static final int WalletFragmentStyle_maskedWalletDetailsTextAppearance = 4;

		public static final int[] WalletFragmentStyle = {
			0x7f010015, 0x7f010016, 0x7f010017, 0x7f010018, 0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f01001c, 0x7f01001d, 0x7f01001e, 0x7f01001f
		};

		public static final int com_facebook_friend_picker_fragment_multi_select = 0;

		public static final int[] com_facebook_friend_picker_fragment = {
			0x7f010027
		};

		public static final int com_facebook_like_view_auxiliary_view_position = 3;
		public static final int com_facebook_like_view_foreground_color = 0;
		public static final int com_facebook_like_view_horizontal_alignment = 4;
		public static final int com_facebook_like_view_object_id = 1;
		public static final int com_facebook_like_view_style = 2;

		public static final int[] com_facebook_like_view = {
			0x7f010032, 0x7f010033, 0x7f010034, 0x7f010035, 0x7f010036
		};

		public static final int com_facebook_login_view_confirm_logout = 0;
		public static final int com_facebook_login_view_fetch_user_info = 1;
		public static final int com_facebook_login_view_login_text = 2;
		public static final int com_facebook_login_view_logout_text = 3;

		public static final int[] com_facebook_login_view = {
			0x7f01002c, 0x7f01002d, 0x7f01002e, 0x7f01002f
		};

		public static final int com_facebook_picker_fragment_done_button_background = 6;
		public static final int com_facebook_picker_fragment_done_button_text = 4;
		public static final int com_facebook_picker_fragment_extra_fields = 1;
		public static final int com_facebook_picker_fragment_show_pictures = 0;
		public static final int com_facebook_picker_fragment_show_title_bar = 2;
		public static final int com_facebook_picker_fragment_title_bar_background = 5;
		public static final int com_facebook_picker_fragment_title_text = 3;

		public static final int[] com_facebook_picker_fragment = {
			0x7f010020, 0x7f010021, 0x7f010022, 0x7f010023, 0x7f010024, 0x7f010025, 0x7f010026
		};

		public static final int com_facebook_place_picker_fragment_radius_in_meters = 0;
		public static final int com_facebook_place_picker_fragment_results_limit = 1;
		public static final int com_facebook_place_picker_fragment_search_text = 2;
		public static final int com_facebook_place_picker_fragment_show_search_box = 3;

		public static final int[] com_facebook_place_picker_fragment = {
			0x7f010028, 0x7f010029, 0x7f01002a, 0x7f01002b
		};

		public static final int com_facebook_profile_picture_view_is_cropped = 1;
		public static final int com_facebook_profile_picture_view_preset_size = 0;

		public static final int[] com_facebook_profile_picture_view = {
			0x7f010030, 0x7f010031
		};
	};

	public static final class xml {
		public static final int analytics = 0x7f050000;
		public static final int rooms = 0x7f050001;
	};

	public static final class style {

		public static final int AchievText = 0x7f07001b;

		public static final int AchievText_MapRedLabel = 0x7f070023;

		public static final int AchievText_OptionalPrizeDescription = 0x7f070021;

		public static final int AchievText_OptionalStageLabel = 0x7f070022;

		public static final int AchievText_PrizeDescription = 0x7f07001f;

		public static final int AchievText_PrizeDescriptionItems = 0x7f070020;

		public static final int AchievText_StageLabel = 0x7f07001d;

		public static final int AchievText_StagePrizeLabel = 0x7f07001c;

		public static final int AchievText_StageTimer = 0x7f070024;

		public static final int AchievText_SuperPrize = 0x7f07001e;

		public static final int BaseWindowStyle = 0x7f070019;

		public static final int BlackText = 0x7f070011;

		public static final int BossButton = 0x7f070032;

		public static final int BossButton_Blue = 0x7f070035;

		public static final int BossButton_BlueBig = 0x7f070034;

		public static final int BossButton_Green = 0x7f070036;

		public static final int BossButton_Red = 0x7f070033;

		public static final int BossHP = 0x7f07002a;

		public static final int BossHit = 0x7f07002b;

		public static final int BossInstaKillText = 0x7f070031;

		public static final int BossInviteText = 0x7f07002c;

		public static final int BossReplic = 0x7f070029;

		public static final int BossTimer = 0x7f070028;

		public static final int BossTimerText = 0x7f07002d;

		public static final int BossTitle = 0x7f070027;

		public static final int BossTopText = 0x7f07002e;

		public static final int BossTopTextRed = 0x7f07002f;

		public static final int BossWeaponButtonText = 0x7f070037;

		public static final int BossWeaponButtonText_Bold = 0x7f070038;

		public static final int BossWeaponTextRed = 0x7f070030;

		public static final int ButtonBackground = 0x7f070008;

		public static final int ButtonText = 0x7f070067;

		public static final int CarrotTextStyle = 0x7f070073;

		public static final int CloseButton = 0x7f070015;

		public static final int CollectionNameText = 0x7f07004c;

		public static final int CongratulationText = 0x7f0700a1;

		public static final int CountGreenText = 0x7f070066;

		public static final int CountRedText = 0x7f070065;

		public static final int CountText = 0x7f070064;

		public static final int DefaultListStyle = 0x7f070018;

		public static final int DefaultTextStyle = 0x7f07000d;

		public static final int DefaultTextStyle_Black = 0x7f070013;

		public static final int DefaultTextStyle_Crimson = 0x7f070014;

		public static final int DefaultTextStyle_Large = 0x7f070010;

		public static final int DefaultTextStyle_Medium = 0x7f070012;

		public static final int DefaultTextStyle_QuestReplic = 0x7f07000e;

		public static final int DefaultTextStyle_Small = 0x7f07000f;

		public static final int DescribeText = 0x7f07005a;

		public static final int DialogBottomButtonHolder = 0x7f070069;

		public static final int DialogBottomButtonHolderNoWidth = 0x7f070068;

		public static final int DialogButton = 0x7f07003a;

		public static final int DialogButtonText = 0x7f070039;

		public static final int DialogButton_Blue = 0x7f070040;

		public static final int DialogButton_Gold = 0x7f070045;

		public static final int DialogButton_GoogleAchiev = 0x7f07003c;

		public static final int DialogButton_GoogleLogin = 0x7f07003b;

		public static final int DialogButton_Green = 0x7f070043;

		public static final int DialogButton_HolderBlue = 0x7f070042;

		public static final int DialogButton_HolderRed = 0x7f070041;

		public static final int DialogButton_Orange = 0x7f070044;

		public static final int DialogButton_Red = 0x7f07003d;

		public static final int DragonBtn = 0x7f07003e;

		public static final int DragonStyle1 = 0x7f07007a;

		public static final int DragonStyle2 = 0x7f07007b;

		public static final int DragonStyle3 = 0x7f07007c;

		public static final int DragonStyle4 = 0x7f07007e;

		public static final int DragonTimer2 = 0x7f07007f;

		public static final int DragonTimerStyle = 0x7f07007d;

		public static final int EastButtonBuy = 0x7f07003f;

		public static final int EastEggCount = 0x7f070025;

		public static final int EastItemsCount = 0x7f070026;

		public static final int EditTextView = 0x7f07006a;

		public static final int EnergyLightText = 0x7f0700bf;

		public static final int EnergyText = 0x7f0700be;

		public static final int EnergyText_LightTimer = 0x7f0700c1;

		public static final int EnergyText_Timer = 0x7f0700c0;

		public static final int FriendName = 0x7f07008e;

		public static final int GetJarDescr = 0x7f070079;

		public static final int GetJarLogo = 0x7f070077;

		public static final int GetJarLogo2 = 0x7f070078;

		public static final int GiftBottomTextStyle = 0x7f070082;

		public static final int GiftButtonTextStyle = 0x7f070084;

		public static final int GiftFriendTextStyle = 0x7f070085;

		public static final int GiftFriendTextStyle_Big = 0x7f070086;

		public static final int GiftItemStyle = 0x7f070083;

		public static final int GiftNoItemsTextStyle = 0x7f070087;

		public static final int GiftTabStyle = 0x7f070080;

		public static final int GiftTabTextStyle = 0x7f070081;

		public static final int GoldTextStyle = 0x7f070074;

		public static final int GreenProgressBar = 0x7f0700c3;

		public static final int GreyOutline = 0x7f0700ee;

		public static final int GreyShadow = 0x7f0700ec;

		public static final int GuestButton = 0x7f070047;

		public static final int HeaderText = 0x7f0700a0;

		public static final int HeartLabel = 0x7f07008d;

		public static final int InformationTab = 0x7f070090;

		public static final int InformationTitle = 0x7f07008f;

		public static final int InventoryAvatarButton = 0x7f07009c;

		public static final int InventoryButton = 0x7f070098;

		public static final int InventoryNoItemsText = 0x7f07009d;

		public static final int InventoryRow = 0x7f070091;

		public static final int InventorySeparator = 0x7f070097;

		public static final int InventorySkillImage = 0x7f070092;

		public static final int InventorySkillName = 0x7f070093;

		public static final int InventorySkillSmallName = 0x7f070094;

		public static final int InventorySkillSmallValue = 0x7f070096;

		public static final int InventorySkillValue = 0x7f070095;

		public static final int InventoryTabActive = 0x7f07009a;

		public static final int InventoryTabInactive = 0x7f07009b;

		public static final int InventoryTabName = 0x7f070099;

		public static final int Item = 0x7f07004d;

		public static final int ItemCount = 0x7f07004a;

		public static final int ItemName = 0x7f070049;

		public static final int LULabelText = 0x7f0700a7;

		public static final int LabelText = 0x7f07005b;

		public static final int LabelTextBlack = 0x7f07005d;

		public static final int LabelTextBlackBig = 0x7f07005e;

		public static final int LabelTextBlack_EnterRoom = 0x7f070060;

		public static final int LabelTextBlack_Progress = 0x7f07005f;

		public static final int LabelText_EnterRoom = 0x7f07005c;

		public static final int LabelText_LeaveRoom = 0x7f070061;

		public static final int LabelText_LeaveRoom_Big = 0x7f070063;

		public static final int LabelText_LeaveRoom_Small = 0x7f070062;

		public static final int LargeTick = 0x7f070048;

		public static final int LevelText = 0x7f0700b9;

		public static final int LevelText_Cellar = 0x7f0700ba;

		public static final int LoadProgressBar = 0x7f0700a8;

		public static final int MarathonText = 0x7f0700b4;

		public static final int MarathonText_Days = 0x7f0700b8;

		public static final int MarathonText_DaysNumber = 0x7f0700b7;

		public static final int MarathonText_Title2 = 0x7f0700b5;

		public static final int MarathonText_Title4 = 0x7f0700b6;

		public static final int MasterLevelText = 0x7f070059;

		public static final int MenuBadge = 0x7f0700b3;

		public static final int MenuButton = 0x7f0700ae;

		public static final int MenuButton_Left = 0x7f0700af;

		public static final int MenuButton_Left_HD = 0x7f0700b0;

		public static final int MenuButton_Right = 0x7f0700b1;

		public static final int MenuButton_Right_HD = 0x7f0700b2;

		public static final int MenuLabel = 0x7f0700a9;

		public static final int MenuLabel_Left = 0x7f0700ac;

		public static final int MenuLabel_Left_HD = 0x7f0700ad;

		public static final int MenuLabel_Right = 0x7f0700aa;

		public static final int MenuLabel_Right_HD = 0x7f0700ab;

		public static final int MoneyCountYellow = 0x7f070072;

		public static final int MoneyText = 0x7f0700bc;

		public static final int MoneyText_Serebro = 0x7f0700bd;

		public static final int MonsterHeaderText = 0x7f0700c6;

		public static final int MonsterLabelText = 0x7f0700c7;

		public static final int MonsterProgressHp = 0x7f0700c5;

		public static final int NeedCount = 0x7f07004b;

		public static final int NicknameText = 0x7f0700bb;

		public static final int NotificationText = 0x7f070005;

		public static final int NotificationTextSecondary = 0x7f070009;

		public static final int NotificationTextShadow = 0x7f070006;

		public static final int NotificationTitle = 0x7f070007;

		public static final int OfferDialogText = 0x7f07006f;

		public static final int OfferDialogTextBold = 0x7f070070;

		public static final int OfferDialogTextBoldRed = 0x7f070071;

		public static final int OrangeProgressBar = 0x7f0700c2;

		public static final int PowerupText = 0x7f07009f;

		public static final int PowerupValue = 0x7f07009e;

		public static final int PrerequisiteCountText = 0x7f070051;

		public static final int PrerequisiteEnoughText = 0x7f070053;

		public static final int PrerequisiteNameText = 0x7f070050;

		public static final int PrerequisiteTabText = 0x7f070052;

		public static final int PriceText = 0x7f07006b;

		public static final int PropertiesLabel_600 = 0x7f070088;

		public static final int PropertiesLabel_800 = 0x7f07008a;

		public static final int PropertiesValue_600 = 0x7f070089;

		public static final int PropertiesValue_800 = 0x7f07008b;

		public static final int RealChestItemText = 0x7f0700d1;

		public static final int RealChestKeyCount = 0x7f0700ca;

		public static final int RealChestNameText = 0x7f0700d2;

		public static final int RealChestOpenFor = 0x7f0700cb;

		public static final int RealChestOpenForCount = 0x7f0700cc;

		public static final int RealChestTakeReward = 0x7f0700d0;

		public static final int RealChestText = 0x7f0700c8;

		public static final int RealChestTextRegular = 0x7f0700ce;

		public static final int RealChestTimeLeft = 0x7f0700c9;

		public static final int RealChestTimer = 0x7f0700cd;

		public static final int RealChestTitle = 0x7f0700cf;

		public static final int RedTextStyle = 0x7f070076;

		public static final int RegisterDialogText = 0x7f07006e;

		public static final int RoomDialogAnimation = 0x7f0700f2;

		public static final int RoomModeText = 0x7f07006c;

		public static final int RoomsList = 0x7f0700a5;

		public static final int ShadowText = 0x7f070017;

		public static final int ShareText = 0x7f070055;

		public static final int SocialBottomButtonStyle = 0x7f0700d7;

		public static final int SocialBottomTextStyle = 0x7f0700d5;

		public static final int SocialBottomTimerStyle = 0x7f0700d6;

		public static final int SocialItemWaitTextStyle = 0x7f0700d8;

		public static final int SocialTabStyle = 0x7f0700d3;

		public static final int SocialTabTextStyle = 0x7f0700d4;

		public static final int StarLabel = 0x7f07008c;

		public static final int StoreBuyButton = 0x7f0700e5;

		public static final int StoreDiscountPriceNew = 0x7f0700e8;

		public static final int StoreDiscountPriceOld = 0x7f0700e9;

		public static final int StoreDiscountTag = 0x7f0700e7;

		public static final int StoreItemButton = 0x7f0700e4;

		public static final int StoreItemDescriptionText = 0x7f0700e1;

		public static final int StoreItemNameText = 0x7f0700e0;

		public static final int StoreNewText = 0x7f0700df;

		public static final int StorePrice = 0x7f0700da;

		public static final int StorePriceText = 0x7f0700db;

		public static final int StorePriceTextGame = 0x7f0700dc;

		public static final int StorePriceTextReal = 0x7f0700de;

		public static final int StorePriceTextSilver = 0x7f0700dd;

		public static final int StoreRibbonText = 0x7f0700e2;

		public static final int StoreTab = 0x7f0700e3;

		public static final int StoreUnlockButton = 0x7f0700e6;

		public static final int TabText = 0x7f07004e;

		public static final int TabTextCount = 0x7f07004f;

		public static final int TellFriendsButton = 0x7f0700a2;

		public static final int Theme_DefaultBackground = 0x7f0700f1;

		public static final int Theme_IAPTheme = 0x7f070000;

		public static final int TitleText = 0x7f070056;

		public static final int TitleTextWithBlackShadow = 0x7f070057;

		public static final int TitleTextWithYellowShadow = 0x7f070058;

		public static final int TitleText_Store = 0x7f0700d9;

		public static final int ToolsList = 0x7f0700a6;

		public static final int TopWindowButton = 0x7f07006d;

		public static final int TutorialImage = 0x7f0700f0;

		public static final int TutorialText = 0x7f0700ef;

		public static final int UnlockedItemDescription = 0x7f0700a4;

		public static final int UnlockedItemText = 0x7f0700a3;

		public static final int VK_Transparent = 0x7f07001a;

		public static final int WallMessageHeader = 0x7f0700eb;

		public static final int WalletFragmentDefaultButtonTextAppearance = 0x7f070003;

		public static final int WalletFragmentDefaultDetailsHeaderTextAppearance = 0x7f070002;

		public static final int WalletFragmentDefaultDetailsTextAppearance = 0x7f070001;

		public static final int WalletFragmentDefaultStyle = 0x7f070004;

		public static final int WhiteProgressBar = 0x7f0700c4;

		public static final int WhiteShadow = 0x7f0700ed;

		public static final int WhiteTextStyle = 0x7f070075;

		public static final int WishText = 0x7f070054;

		public static final int WrapContent = 0x7f070016;

		public static final int XButton = 0x7f070046;

		public static final int YellowLargeText = 0x7f0700ea;

		public static final int com_facebook_loginview_default_style = 0x7f07000a;

		public static final int com_facebook_loginview_silver_style = 0x7f07000b;

		public static final int tooltip_bubble_text = 0x7f07000c;
	};
};
