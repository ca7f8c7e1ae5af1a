package com.welrotro.release;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int Chat_page_background = 0x7f060000;

        public static int Divider_line = 0x7f060001;

        public static int background = 0x7f06001f;

        public static int black = 0x7f060024;

        public static int bottom_nav_item_color = 0x7f060025;

        public static int bottom_nav_selected = 0x7f060026;

        public static int bottom_nav_unselected = 0x7f060027;

        public static int button_color = 0x7f06002e;

        public static int chat_page_ic_color = 0x7f060037;

        public static int dark_gray = 0x7f060043;

        public static int error = 0x7f06006e;

        public static int error_color = 0x7f06006f;

        public static int error_variant = 0x7f060072;

        public static int gray = 0x7f06007d;

        public static int green = 0x7f06007e;

        public static int icon_color = 0x7f060081;

        public static int light_gray = 0x7f060082;

        public static int md_theme_background = 0x7f060385;

        public static int md_theme_background_highContrast = 0x7f060386;

        public static int md_theme_background_mediumContrast = 0x7f060387;

        public static int md_theme_dark_background = 0x7f060388;

        public static int md_theme_dark_error = 0x7f060389;

        public static int md_theme_dark_errorContainer = 0x7f06038a;

        public static int md_theme_dark_info = 0x7f06038b;

        public static int md_theme_dark_infoContainer = 0x7f06038c;

        public static int md_theme_dark_inverseOnSurface = 0x7f06038d;

        public static int md_theme_dark_inversePrimary = 0x7f06038e;

        public static int md_theme_dark_inverseSurface = 0x7f06038f;

        public static int md_theme_dark_neutral = 0x7f060390;

        public static int md_theme_dark_neutralContainer = 0x7f060391;

        public static int md_theme_dark_onBackground = 0x7f060392;

        public static int md_theme_dark_onError = 0x7f060393;

        public static int md_theme_dark_onErrorContainer = 0x7f060394;

        public static int md_theme_dark_onInfo = 0x7f060395;

        public static int md_theme_dark_onInfoContainer = 0x7f060396;

        public static int md_theme_dark_onNeutral = 0x7f060397;

        public static int md_theme_dark_onNeutralContainer = 0x7f060398;

        public static int md_theme_dark_onPrimary = 0x7f060399;

        public static int md_theme_dark_onPrimaryContainer = 0x7f06039a;

        public static int md_theme_dark_onSecondary = 0x7f06039b;

        public static int md_theme_dark_onSecondaryContainer = 0x7f06039c;

        public static int md_theme_dark_onSuccess = 0x7f06039d;

        public static int md_theme_dark_onSuccessContainer = 0x7f06039e;

        public static int md_theme_dark_onSurface = 0x7f06039f;

        public static int md_theme_dark_onSurfaceVariant = 0x7f0603a0;

        public static int md_theme_dark_onTertiary = 0x7f0603a1;

        public static int md_theme_dark_onTertiaryContainer = 0x7f0603a2;

        public static int md_theme_dark_onWarning = 0x7f0603a3;

        public static int md_theme_dark_onWarningContainer = 0x7f0603a4;

        public static int md_theme_dark_outline = 0x7f0603a5;

        public static int md_theme_dark_outlineVariant = 0x7f0603a6;

        public static int md_theme_dark_primary = 0x7f0603a7;

        public static int md_theme_dark_primaryContainer = 0x7f0603a8;

        public static int md_theme_dark_primary_12 = 0x7f0603a9;

        public static int md_theme_dark_primary_16 = 0x7f0603aa;

        public static int md_theme_dark_primary_20 = 0x7f0603ab;

        public static int md_theme_dark_primary_25 = 0x7f0603ac;

        public static int md_theme_dark_primary_30 = 0x7f0603ad;

        public static int md_theme_dark_primary_40 = 0x7f0603ae;

        public static int md_theme_dark_primary_50 = 0x7f0603af;

        public static int md_theme_dark_primary_60 = 0x7f0603b0;

        public static int md_theme_dark_primary_70 = 0x7f0603b1;

        public static int md_theme_dark_primary_80 = 0x7f0603b2;

        public static int md_theme_dark_primary_90 = 0x7f0603b3;

        public static int md_theme_dark_primary_95 = 0x7f0603b4;

        public static int md_theme_dark_primary_98 = 0x7f0603b5;

        public static int md_theme_dark_primary_99 = 0x7f0603b6;

        public static int md_theme_dark_scrim = 0x7f0603b7;

        public static int md_theme_dark_secondary = 0x7f0603b8;

        public static int md_theme_dark_secondaryContainer = 0x7f0603b9;

        public static int md_theme_dark_shadow = 0x7f0603ba;

        public static int md_theme_dark_stateLayer = 0x7f0603bb;

        public static int md_theme_dark_stateLayerDragged = 0x7f0603bc;

        public static int md_theme_dark_stateLayerFocus = 0x7f0603bd;

        public static int md_theme_dark_stateLayerHover = 0x7f0603be;

        public static int md_theme_dark_stateLayerPressed = 0x7f0603bf;

        public static int md_theme_dark_success = 0x7f0603c0;

        public static int md_theme_dark_successContainer = 0x7f0603c1;

        public static int md_theme_dark_surface = 0x7f0603c2;

        public static int md_theme_dark_surfaceBright = 0x7f0603c3;

        public static int md_theme_dark_surfaceContainer = 0x7f0603c4;

        public static int md_theme_dark_surfaceContainerHigh = 0x7f0603c5;

        public static int md_theme_dark_surfaceContainerHighest = 0x7f0603c6;

        public static int md_theme_dark_surfaceContainerLow = 0x7f0603c7;

        public static int md_theme_dark_surfaceContainerLowest = 0x7f0603c8;

        public static int md_theme_dark_surfaceDim = 0x7f0603c9;

        public static int md_theme_dark_surfaceTint = 0x7f0603ca;

        public static int md_theme_dark_surfaceVariant = 0x7f0603cb;

        public static int md_theme_dark_tertiary = 0x7f0603cc;

        public static int md_theme_dark_tertiaryContainer = 0x7f0603cd;

        public static int md_theme_dark_warning = 0x7f0603ce;

        public static int md_theme_dark_warningContainer = 0x7f0603cf;

        public static int md_theme_error = 0x7f0603d0;

        public static int md_theme_errorContainer = 0x7f0603d1;

        public static int md_theme_errorContainer_highContrast = 0x7f0603d2;

        public static int md_theme_errorContainer_mediumContrast = 0x7f0603d3;

        public static int md_theme_error_highContrast = 0x7f0603d4;

        public static int md_theme_error_mediumContrast = 0x7f0603d5;

        public static int md_theme_inverseOnSurface = 0x7f0603d6;

        public static int md_theme_inverseOnSurface_highContrast = 0x7f0603d7;

        public static int md_theme_inverseOnSurface_mediumContrast = 0x7f0603d8;

        public static int md_theme_inversePrimary = 0x7f0603d9;

        public static int md_theme_inversePrimary_highContrast = 0x7f0603da;

        public static int md_theme_inversePrimary_mediumContrast = 0x7f0603db;

        public static int md_theme_inverseSurface = 0x7f0603dc;

        public static int md_theme_inverseSurface_highContrast = 0x7f0603dd;

        public static int md_theme_inverseSurface_mediumContrast = 0x7f0603de;

        public static int md_theme_light_background = 0x7f0603df;

        public static int md_theme_light_error = 0x7f0603e0;

        public static int md_theme_light_errorContainer = 0x7f0603e1;

        public static int md_theme_light_info = 0x7f0603e2;

        public static int md_theme_light_infoContainer = 0x7f0603e3;

        public static int md_theme_light_inverseOnSurface = 0x7f0603e4;

        public static int md_theme_light_inversePrimary = 0x7f0603e5;

        public static int md_theme_light_inverseSurface = 0x7f0603e6;

        public static int md_theme_light_neutral = 0x7f0603e7;

        public static int md_theme_light_neutralContainer = 0x7f0603e8;

        public static int md_theme_light_onBackground = 0x7f0603e9;

        public static int md_theme_light_onError = 0x7f0603ea;

        public static int md_theme_light_onErrorContainer = 0x7f0603eb;

        public static int md_theme_light_onInfo = 0x7f0603ec;

        public static int md_theme_light_onInfoContainer = 0x7f0603ed;

        public static int md_theme_light_onNeutral = 0x7f0603ee;

        public static int md_theme_light_onNeutralContainer = 0x7f0603ef;

        public static int md_theme_light_onPrimary = 0x7f0603f0;

        public static int md_theme_light_onPrimaryContainer = 0x7f0603f1;

        public static int md_theme_light_onSecondary = 0x7f0603f2;

        public static int md_theme_light_onSecondaryContainer = 0x7f0603f3;

        public static int md_theme_light_onSuccess = 0x7f0603f4;

        public static int md_theme_light_onSuccessContainer = 0x7f0603f5;

        public static int md_theme_light_onSurface = 0x7f0603f6;

        public static int md_theme_light_onSurfaceVariant = 0x7f0603f7;

        public static int md_theme_light_onTertiary = 0x7f0603f8;

        public static int md_theme_light_onTertiaryContainer = 0x7f0603f9;

        public static int md_theme_light_onWarning = 0x7f0603fa;

        public static int md_theme_light_onWarningContainer = 0x7f0603fb;

        public static int md_theme_light_outline = 0x7f0603fc;

        public static int md_theme_light_outlineVariant = 0x7f0603fd;

        public static int md_theme_light_primary = 0x7f0603fe;

        public static int md_theme_light_primaryContainer = 0x7f0603ff;

        public static int md_theme_light_primary_12 = 0x7f060400;

        public static int md_theme_light_primary_16 = 0x7f060401;

        public static int md_theme_light_primary_20 = 0x7f060402;

        public static int md_theme_light_primary_25 = 0x7f060403;

        public static int md_theme_light_primary_30 = 0x7f060404;

        public static int md_theme_light_primary_40 = 0x7f060405;

        public static int md_theme_light_primary_50 = 0x7f060406;

        public static int md_theme_light_primary_60 = 0x7f060407;

        public static int md_theme_light_primary_70 = 0x7f060408;

        public static int md_theme_light_primary_80 = 0x7f060409;

        public static int md_theme_light_primary_90 = 0x7f06040a;

        public static int md_theme_light_primary_95 = 0x7f06040b;

        public static int md_theme_light_primary_98 = 0x7f06040c;

        public static int md_theme_light_primary_99 = 0x7f06040d;

        public static int md_theme_light_scrim = 0x7f06040e;

        public static int md_theme_light_secondary = 0x7f06040f;

        public static int md_theme_light_secondaryContainer = 0x7f060410;

        public static int md_theme_light_shadow = 0x7f060411;

        public static int md_theme_light_stateLayer = 0x7f060412;

        public static int md_theme_light_stateLayerDragged = 0x7f060413;

        public static int md_theme_light_stateLayerFocus = 0x7f060414;

        public static int md_theme_light_stateLayerHover = 0x7f060415;

        public static int md_theme_light_stateLayerPressed = 0x7f060416;

        public static int md_theme_light_success = 0x7f060417;

        public static int md_theme_light_successContainer = 0x7f060418;

        public static int md_theme_light_surface = 0x7f060419;

        public static int md_theme_light_surfaceBright = 0x7f06041a;

        public static int md_theme_light_surfaceContainer = 0x7f06041b;

        public static int md_theme_light_surfaceContainerHigh = 0x7f06041c;

        public static int md_theme_light_surfaceContainerHighest = 0x7f06041d;

        public static int md_theme_light_surfaceContainerLow = 0x7f06041e;

        public static int md_theme_light_surfaceContainerLowest = 0x7f06041f;

        public static int md_theme_light_surfaceDim = 0x7f060420;

        public static int md_theme_light_surfaceTint = 0x7f060421;

        public static int md_theme_light_surfaceVariant = 0x7f060422;

        public static int md_theme_light_tertiary = 0x7f060423;

        public static int md_theme_light_tertiaryContainer = 0x7f060424;

        public static int md_theme_light_warning = 0x7f060425;

        public static int md_theme_light_warningContainer = 0x7f060426;

        public static int md_theme_onBackground = 0x7f060427;

        public static int md_theme_onBackground_highContrast = 0x7f060428;

        public static int md_theme_onBackground_mediumContrast = 0x7f060429;

        public static int md_theme_onError = 0x7f06042a;

        public static int md_theme_onErrorContainer = 0x7f06042b;

        public static int md_theme_onErrorContainer_highContrast = 0x7f06042c;

        public static int md_theme_onErrorContainer_mediumContrast = 0x7f06042d;

        public static int md_theme_onError_highContrast = 0x7f06042e;

        public static int md_theme_onError_mediumContrast = 0x7f06042f;

        public static int md_theme_onPrimary = 0x7f060430;

        public static int md_theme_onPrimaryContainer = 0x7f060431;

        public static int md_theme_onPrimaryContainer_highContrast = 0x7f060432;

        public static int md_theme_onPrimaryContainer_mediumContrast = 0x7f060433;

        public static int md_theme_onPrimaryFixed = 0x7f060434;

        public static int md_theme_onPrimaryFixedVariant = 0x7f060435;

        public static int md_theme_onPrimaryFixedVariant_highContrast = 0x7f060436;

        public static int md_theme_onPrimaryFixedVariant_mediumContrast = 0x7f060437;

        public static int md_theme_onPrimaryFixed_highContrast = 0x7f060438;

        public static int md_theme_onPrimaryFixed_mediumContrast = 0x7f060439;

        public static int md_theme_onPrimary_highContrast = 0x7f06043a;

        public static int md_theme_onPrimary_mediumContrast = 0x7f06043b;

        public static int md_theme_onSecondary = 0x7f06043c;

        public static int md_theme_onSecondaryContainer = 0x7f06043d;

        public static int md_theme_onSecondaryContainer_highContrast = 0x7f06043e;

        public static int md_theme_onSecondaryContainer_mediumContrast = 0x7f06043f;

        public static int md_theme_onSecondaryFixed = 0x7f060440;

        public static int md_theme_onSecondaryFixedVariant = 0x7f060441;

        public static int md_theme_onSecondaryFixedVariant_highContrast = 0x7f060442;

        public static int md_theme_onSecondaryFixedVariant_mediumContrast = 0x7f060443;

        public static int md_theme_onSecondaryFixed_highContrast = 0x7f060444;

        public static int md_theme_onSecondaryFixed_mediumContrast = 0x7f060445;

        public static int md_theme_onSecondary_highContrast = 0x7f060446;

        public static int md_theme_onSecondary_mediumContrast = 0x7f060447;

        public static int md_theme_onSurface = 0x7f060448;

        public static int md_theme_onSurfaceVariant = 0x7f060449;

        public static int md_theme_onSurfaceVariant_highContrast = 0x7f06044a;

        public static int md_theme_onSurfaceVariant_mediumContrast = 0x7f06044b;

        public static int md_theme_onSurface_highContrast = 0x7f06044c;

        public static int md_theme_onSurface_mediumContrast = 0x7f06044d;

        public static int md_theme_onTertiary = 0x7f06044e;

        public static int md_theme_onTertiaryContainer = 0x7f06044f;

        public static int md_theme_onTertiaryContainer_highContrast = 0x7f060450;

        public static int md_theme_onTertiaryContainer_mediumContrast = 0x7f060451;

        public static int md_theme_onTertiaryFixed = 0x7f060452;

        public static int md_theme_onTertiaryFixedVariant = 0x7f060453;

        public static int md_theme_onTertiaryFixedVariant_highContrast = 0x7f060454;

        public static int md_theme_onTertiaryFixedVariant_mediumContrast = 0x7f060455;

        public static int md_theme_onTertiaryFixed_highContrast = 0x7f060456;

        public static int md_theme_onTertiaryFixed_mediumContrast = 0x7f060457;

        public static int md_theme_onTertiary_highContrast = 0x7f060458;

        public static int md_theme_onTertiary_mediumContrast = 0x7f060459;

        public static int md_theme_outline = 0x7f06045a;

        public static int md_theme_outlineVariant = 0x7f06045b;

        public static int md_theme_outlineVariant_highContrast = 0x7f06045c;

        public static int md_theme_outlineVariant_mediumContrast = 0x7f06045d;

        public static int md_theme_outline_highContrast = 0x7f06045e;

        public static int md_theme_outline_mediumContrast = 0x7f06045f;

        public static int md_theme_primary = 0x7f060460;

        public static int md_theme_primaryContainer = 0x7f060461;

        public static int md_theme_primaryContainer_highContrast = 0x7f060462;

        public static int md_theme_primaryContainer_mediumContrast = 0x7f060463;

        public static int md_theme_primaryFixed = 0x7f060464;

        public static int md_theme_primaryFixedDim = 0x7f060465;

        public static int md_theme_primaryFixedDim_highContrast = 0x7f060466;

        public static int md_theme_primaryFixedDim_mediumContrast = 0x7f060467;

        public static int md_theme_primaryFixed_highContrast = 0x7f060468;

        public static int md_theme_primaryFixed_mediumContrast = 0x7f060469;

        public static int md_theme_primary_highContrast = 0x7f06046a;

        public static int md_theme_primary_mediumContrast = 0x7f06046b;

        public static int md_theme_scrim = 0x7f06046c;

        public static int md_theme_scrim_highContrast = 0x7f06046d;

        public static int md_theme_scrim_mediumContrast = 0x7f06046e;

        public static int md_theme_secondary = 0x7f06046f;

        public static int md_theme_secondaryContainer = 0x7f060470;

        public static int md_theme_secondaryContainer_highContrast = 0x7f060471;

        public static int md_theme_secondaryContainer_mediumContrast = 0x7f060472;

        public static int md_theme_secondaryFixed = 0x7f060473;

        public static int md_theme_secondaryFixedDim = 0x7f060474;

        public static int md_theme_secondaryFixedDim_highContrast = 0x7f060475;

        public static int md_theme_secondaryFixedDim_mediumContrast = 0x7f060476;

        public static int md_theme_secondaryFixed_highContrast = 0x7f060477;

        public static int md_theme_secondaryFixed_mediumContrast = 0x7f060478;

        public static int md_theme_secondary_highContrast = 0x7f060479;

        public static int md_theme_secondary_mediumContrast = 0x7f06047a;

        public static int md_theme_surface = 0x7f06047b;

        public static int md_theme_surfaceBright = 0x7f06047c;

        public static int md_theme_surfaceBright_highContrast = 0x7f06047d;

        public static int md_theme_surfaceBright_mediumContrast = 0x7f06047e;

        public static int md_theme_surfaceContainer = 0x7f06047f;

        public static int md_theme_surfaceContainerHigh = 0x7f060480;

        public static int md_theme_surfaceContainerHigh_highContrast = 0x7f060481;

        public static int md_theme_surfaceContainerHigh_mediumContrast = 0x7f060482;

        public static int md_theme_surfaceContainerHighest = 0x7f060483;

        public static int md_theme_surfaceContainerHighest_highContrast = 0x7f060484;

        public static int md_theme_surfaceContainerHighest_mediumContrast = 0x7f060485;

        public static int md_theme_surfaceContainerLow = 0x7f060486;

        public static int md_theme_surfaceContainerLow_highContrast = 0x7f060487;

        public static int md_theme_surfaceContainerLow_mediumContrast = 0x7f060488;

        public static int md_theme_surfaceContainerLowest = 0x7f060489;

        public static int md_theme_surfaceContainerLowest_highContrast = 0x7f06048a;

        public static int md_theme_surfaceContainerLowest_mediumContrast = 0x7f06048b;

        public static int md_theme_surfaceContainer_highContrast = 0x7f06048c;

        public static int md_theme_surfaceContainer_mediumContrast = 0x7f06048d;

        public static int md_theme_surfaceDim = 0x7f06048e;

        public static int md_theme_surfaceDim_highContrast = 0x7f06048f;

        public static int md_theme_surfaceDim_mediumContrast = 0x7f060490;

        public static int md_theme_surfaceVariant = 0x7f060491;

        public static int md_theme_surfaceVariant_highContrast = 0x7f060492;

        public static int md_theme_surfaceVariant_mediumContrast = 0x7f060493;

        public static int md_theme_surface_highContrast = 0x7f060494;

        public static int md_theme_surface_mediumContrast = 0x7f060495;

        public static int md_theme_tertiary = 0x7f060496;

        public static int md_theme_tertiaryContainer = 0x7f060497;

        public static int md_theme_tertiaryContainer_highContrast = 0x7f060498;

        public static int md_theme_tertiaryContainer_mediumContrast = 0x7f060499;

        public static int md_theme_tertiaryFixed = 0x7f06049a;

        public static int md_theme_tertiaryFixedDim = 0x7f06049b;

        public static int md_theme_tertiaryFixedDim_highContrast = 0x7f06049c;

        public static int md_theme_tertiaryFixedDim_mediumContrast = 0x7f06049d;

        public static int md_theme_tertiaryFixed_highContrast = 0x7f06049e;

        public static int md_theme_tertiaryFixed_mediumContrast = 0x7f06049f;

        public static int md_theme_tertiary_highContrast = 0x7f0604a0;

        public static int md_theme_tertiary_mediumContrast = 0x7f0604a1;

        public static int navigation_color = 0x7f0604d9;

        public static int on_background = 0x7f0604dd;

        public static int on_error = 0x7f0604de;

        public static int on_primary = 0x7f0604df;

        public static int on_secondary = 0x7f0604e0;

        public static int on_surface = 0x7f0604e1;

        public static int on_tertiary = 0x7f0604e2;

        public static int outline = 0x7f0604e3;

        public static int outline_variant = 0x7f0604e4;

        public static int page_background_color = 0x7f0604e5;

        public static int primary = 0x7f0604e7;

        public static int primary_variant = 0x7f0604f0;

        public static int purple_200 = 0x7f0604f1;

        public static int purple_500 = 0x7f0604f2;

        public static int purple_700 = 0x7f0604f3;

        public static int qr_code_color1 = 0x7f0604f4;

        public static int qr_code_color2 = 0x7f0604f5;

        public static int secondary = 0x7f0604f8;

        public static int secondary_variant = 0x7f0604fd;

        public static int semi_transparent_black = 0x7f0604fe;

        public static int semi_transparent_white = 0x7f0604ff;

        public static int surface = 0x7f060500;

        public static int switch_thumb_color = 0x7f060501;

        public static int switch_track_color = 0x7f060508;

        public static int teal_200 = 0x7f06050c;

        public static int teal_700 = 0x7f06050d;

        public static int tertiary = 0x7f06050e;

        public static int tertiary_variant = 0x7f06050f;

        public static int theme_background_color = 0x7f060510;

        public static int theme_color = 0x7f060511;

        public static int theme_color1 = 0x7f060512;

        public static int theme_community_label_background_color = 0x7f060513;

        public static int theme_icon_background_color = 0x7f060514;

        public static int theme_nav_background_color = 0x7f060515;

        public static int theme_search_background_color = 0x7f060516;

        public static int theme_switch_selected = 0x7f060517;

        public static int theme_switch_unselected = 0x7f060518;

        public static int theme_tools_list_background_color = 0x7f060519;

        public static int toggle_indicator = 0x7f06051a;

        public static int toggle_text_selected = 0x7f06051b;

        public static int toggle_text_unselected = 0x7f06051c;

        public static int transparent = 0x7f06051f;

        public static int warning_color = 0x7f060522;

        public static int white = 0x7f060523;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int apple_point = 0x7f080077;

        public static int bg_chat_online_dot = 0x7f08007a;

        public static int bg_ll_account_bottom = 0x7f08007b;

        public static int bg_ll_account_general = 0x7f08007c;

        public static int bg_ll_account_middle = 0x7f08007d;

        public static int bg_ll_account_top = 0x7f08007e;

        public static int bg_translate_circle_gray = 0x7f08007f;

        public static int bg_translate_circle_green = 0x7f080080;

        public static int colorpicker_circle_border = 0x7f080089;

        public static int community_label_background = 0x7f08009d;

        public static int google = 0x7f0800f2;

        public static int ic_account_logo = 0x7f0800f5;

        public static int ic_account_question = 0x7f0800f6;

        public static int ic_arrow_drop_down = 0x7f0800f9;

        public static int ic_back = 0x7f0800fa;

        public static int ic_buy_history = 0x7f0800fb;

        public static int ic_chat_bell = 0x7f080102;

        public static int ic_chat_call = 0x7f080103;

        public static int ic_chat_more = 0x7f080104;

        public static int ic_chat_page_add = 0x7f080105;

        public static int ic_chat_page_album = 0x7f080106;

        public static int ic_chat_page_camera = 0x7f080107;

        public static int ic_chat_page_emoji = 0x7f080108;

        public static int ic_chat_page_expand = 0x7f080109;

        public static int ic_chat_page_files = 0x7f08010a;

        public static int ic_chat_page_send = 0x7f08010b;

        public static int ic_chat_page_unemoji = 0x7f08010c;

        public static int ic_chat_page_unexpand = 0x7f08010d;

        public static int ic_chat_video = 0x7f08010e;

        public static int ic_check = 0x7f08010f;

        public static int ic_close = 0x7f080112;

        public static int ic_colorpicker_album = 0x7f080113;

        public static int ic_colorpicker_collect_clear = 0x7f080114;

        public static int ic_colorpicker_favorites = 0x7f080115;

        public static int ic_colorpicker_flashlight_c = 0x7f080116;

        public static int ic_colorpicker_flashlight_o = 0x7f080117;

        public static int ic_community_account_center_check = 0x7f080118;

        public static int ic_community_account_center_set = 0x7f080119;

        public static int ic_community_menu = 0x7f08011a;

        public static int ic_community_search = 0x7f08011b;

        public static int ic_email_24 = 0x7f08011c;

        public static int ic_email_code_24 = 0x7f08011d;

        public static int ic_history = 0x7f080120;

        public static int ic_home_subscription = 0x7f080121;

        public static int ic_horizontal_bar = 0x7f080122;

        public static int ic_icon = 0x7f080123;

        public static int ic_icon_24 = 0x7f080124;

        public static int ic_icon_48 = 0x7f080125;

        public static int ic_ipsw_search = 0x7f080126;

        public static int ic_ipsw_sure = 0x7f080127;

        public static int ic_lock_24 = 0x7f080129;

        public static int ic_login_appear_24 = 0x7f08012a;

        public static int ic_login_hide_24 = 0x7f08012b;

        public static int ic_message_24 = 0x7f08012f;

        public static int ic_more = 0x7f080130;

        public static int ic_nav_community_24 = 0x7f080136;

        public static int ic_nav_drawable_community = 0x7f080137;

        public static int ic_nav_drawable_explore = 0x7f080138;

        public static int ic_nav_drawable_home = 0x7f080139;

        public static int ic_nav_drawable_message = 0x7f08013a;

        public static int ic_pay_check = 0x7f08013b;

        public static int ic_pay_horizontal = 0x7f08013c;

        public static int ic_pay_select = 0x7f08013d;

        public static int ic_pay_unselect = 0x7f08013e;

        public static int ic_person_24 = 0x7f08013f;

        public static int ic_personal_info_bio = 0x7f080140;

        public static int ic_personal_info_birthday = 0x7f080141;

        public static int ic_personal_info_camera = 0x7f080142;

        public static int ic_personal_info_email = 0x7f080143;

        public static int ic_personal_info_exit = 0x7f080144;

        public static int ic_personal_info_gender = 0x7f080145;

        public static int ic_personal_info_location = 0x7f080146;

        public static int ic_personal_info_logout = 0x7f080147;

        public static int ic_personal_info_name = 0x7f080148;

        public static int ic_personal_info_occupation = 0x7f080149;

        public static int ic_personal_info_password = 0x7f08014a;

        public static int ic_personal_info_phone = 0x7f08014b;

        public static int ic_personal_info_role = 0x7f08014c;

        public static int ic_personal_info_school = 0x7f08014d;

        public static int ic_setting = 0x7f08014f;

        public static int ic_setting_language = 0x7f080150;

        public static int ic_textrecognition_flashlight_c = 0x7f080151;

        public static int ic_textrecognition_flashlight_o = 0x7f080152;

        public static int ic_textrecognition_photo_add = 0x7f080153;

        public static int ic_textrecognition_photo_more = 0x7f080154;

        public static int ic_textrecognition_take_close = 0x7f080155;

        public static int ic_textrecognition_take_photo = 0x7f080156;

        public static int ic_textrecognition_translate_conversion = 0x7f080157;

        public static int ic_tools_buy = 0x7f080158;

        public static int ic_tools_favorites = 0x7f080159;

        public static int ic_tools_favorites_success = 0x7f08015a;

        public static int ic_tools_more = 0x7f08015b;

        public static int ic_translate_audio = 0x7f08015c;

        public static int ic_translate_convert = 0x7f08015d;

        public static int ic_uncheck = 0x7f08015e;

        public static int ic_whiteboard_close = 0x7f08015f;

        public static int ic_whiteboard_full = 0x7f080160;

        public static int icon_wr = 0x7f080161;

        public static int ipsw_signed_background = 0x7f080162;

        public static int logo_black = 0x7f080163;

        public static int logo_green = 0x7f080164;

        public static int nav_community_select = 0x7f0801a0;

        public static int nav_community_unselect = 0x7f0801a1;

        public static int nav_explore_select = 0x7f0801a2;

        public static int nav_explore_unselect = 0x7f0801a3;

        public static int nav_home_select = 0x7f0801a4;

        public static int nav_home_unselect = 0x7f0801a5;

        public static int nav_message_select = 0x7f0801a6;

        public static int nav_message_unselect = 0x7f0801a7;

        public static int no_images = 0x7f0801a9;

        public static int qr_code_edittext_background = 0x7f0801b8;

        public static int search_background = 0x7f0801b9;

        public static int textrecognition_bg_text_round = 0x7f0801bb;

        public static int tools_rounded_corner = 0x7f0801bc;

        public static int websocket_button_background = 0x7f0801bf;

        public static int websocket_canvas_background = 0x7f0801c0;

        public static int websocket_clear_button_background = 0x7f0801c1;

        public static int websocket_color_preview = 0x7f0801c2;

        public static int websocket_edit_text_background = 0x7f0801c3;
    }

    public static final class id {

        private id() {
        }

        public static int appBarLayout = 0x7f0a0057;

        public static int banner_image = 0x7f0a0064;

        public static int bottom_navigation = 0x7f0a006d;

        public static int btnHome = 0x7f0a0072;

        public static int btnPay = 0x7f0a0073;

        public static int btnProfile = 0x7f0a0074;

        public static int btnQuery = 0x7f0a0075;

        public static int btnQueryCurrent = 0x7f0a0076;

        public static int btnRefresh = 0x7f0a0077;

        public static int btn_save_jpg = 0x7f0a0078;

        public static int btn_save_png = 0x7f0a0079;

        public static int btn_save_svg = 0x7f0a007a;

        public static int cb_agree = 0x7f0a0081;

        public static int centerDot = 0x7f0a0084;

        public static int chat_online_dot = 0x7f0a008b;

        public static int checkbox_chinese = 0x7f0a008d;

        public static int checkbox_english = 0x7f0a008e;

        public static int checkbox_japanese = 0x7f0a008f;

        public static int checkbox_korean = 0x7f0a0090;

        public static int clearButton = 0x7f0a0094;

        public static int closeButton = 0x7f0a0099;

        public static int colorBlock = 0x7f0a009d;

        public static int colorHexText = 0x7f0a009e;

        public static int colorPaletteLayout = 0x7f0a009f;

        public static int colorPicker = 0x7f0a00a0;

        public static int colorPreview = 0x7f0a00a1;

        public static int color_text = 0x7f0a00a2;

        public static int community_searchEditText = 0x7f0a00a3;

        public static int community_swipeRefreshLayout = 0x7f0a00a4;

        public static int connectButton = 0x7f0a00a9;

        public static int deviceIdentifier = 0x7f0a00c6;

        public static int deviceName = 0x7f0a00c7;

        public static int devicesRecyclerView = 0x7f0a00c8;

        public static int divider_top = 0x7f0a00d1;

        public static int drawingView = 0x7f0a00da;

        public static int edittext = 0x7f0a00e3;

        public static int etAmount = 0x7f0a00ed;

        public static int etOrderNo = 0x7f0a00ee;

        public static int etSubject = 0x7f0a00ef;

        public static int et_account = 0x7f0a00f0;

        public static int et_email_code = 0x7f0a00f1;

        public static int et_modify = 0x7f0a00f2;

        public static int et_password = 0x7f0a00f3;

        public static int et_register_account = 0x7f0a00f4;

        public static int et_register_email = 0x7f0a00f5;

        public static int et_register_email_code = 0x7f0a00f6;

        public static int et_register_password = 0x7f0a00f7;

        public static int et_register_password_again = 0x7f0a00f8;

        public static int exitButtonGroup = 0x7f0a00f9;

        public static int fileNameText = 0x7f0a012f;

        public static int fileSizeText = 0x7f0a0130;

        public static int firmwaresRecyclerView = 0x7f0a0138;

        public static int fl_community_content = 0x7f0a0142;

        public static int fragment_container = 0x7f0a0146;

        public static int fullscreenButton = 0x7f0a0149;

        public static int fullscreen_view = 0x7f0a014b;

        public static int hint_text_view = 0x7f0a015b;

        public static int identifierText = 0x7f0a0165;

        public static int image_qrcode = 0x7f0a016a;

        public static int indicator = 0x7f0a016e;

        public static int inputContainer = 0x7f0a0170;

        public static int ivSelectedImage = 0x7f0a0177;

        public static int iv_add_photo = 0x7f0a0178;

        public static int iv_album = 0x7f0a0179;

        public static int iv_avatar = 0x7f0a017a;

        public static int iv_avatar_again = 0x7f0a017b;

        public static int iv_back = 0x7f0a017c;

        public static int iv_bar = 0x7f0a017d;

        public static int iv_buy_history = 0x7f0a017e;

        public static int iv_buy_question = 0x7f0a017f;

        public static int iv_chat_page_add = 0x7f0a0180;

        public static int iv_chat_page_send = 0x7f0a0181;

        public static int iv_chat_page_unemoji = 0x7f0a0182;

        public static int iv_chat_user_avatar = 0x7f0a0183;

        public static int iv_close = 0x7f0a0184;

        public static int iv_colorpicker_collect_clear = 0x7f0a0185;

        public static int iv_community_account_center_check = 0x7f0a0186;

        public static int iv_community_avatar = 0x7f0a0187;

        public static int iv_community_search = 0x7f0a0188;

        public static int iv_favorites = 0x7f0a0189;

        public static int iv_flashlight_c = 0x7f0a018a;

        public static int iv_flashlight_o = 0x7f0a018b;

        public static int iv_history_back = 0x7f0a018c;

        public static int iv_history_question = 0x7f0a018d;

        public static int iv_home_avatar = 0x7f0a018e;

        public static int iv_more = 0x7f0a018f;

        public static int iv_more_favorites = 0x7f0a0190;

        public static int iv_pay_every_six_months = 0x7f0a0191;

        public static int iv_pay_monthly = 0x7f0a0192;

        public static int iv_pay_permanent = 0x7f0a0193;

        public static int iv_pay_yearly = 0x7f0a0194;

        public static int iv_question = 0x7f0a0195;

        public static int iv_search = 0x7f0a0196;

        public static int iv_selected_image = 0x7f0a0197;

        public static int iv_sure_search = 0x7f0a0198;

        public static int iv_take_photo = 0x7f0a0199;

        public static int ll_account = 0x7f0a01a7;

        public static int ll_all_image = 0x7f0a01a8;

        public static int ll_colorpicker_favorites = 0x7f0a01a9;

        public static int ll_community_account_center_points_details = 0x7f0a01aa;

        public static int ll_community_account_center_set = 0x7f0a01ab;

        public static int ll_email = 0x7f0a01ac;

        public static int ll_email_code = 0x7f0a01ad;

        public static int ll_explanation = 0x7f0a01ae;

        public static int ll_favorites = 0x7f0a01af;

        public static int ll_go_play = 0x7f0a01b0;

        public static int ll_login_login = 0x7f0a01b1;

        public static int ll_login_login_google = 0x7f0a01b2;

        public static int ll_password = 0x7f0a01b3;

        public static int ll_password_again = 0x7f0a01b4;

        public static int ll_pay_every_six_months = 0x7f0a01b5;

        public static int ll_pay_go = 0x7f0a01b6;

        public static int ll_pay_monthly = 0x7f0a01b7;

        public static int ll_pay_pay = 0x7f0a01b8;

        public static int ll_pay_permanent = 0x7f0a01b9;

        public static int ll_pay_yearly = 0x7f0a01ba;

        public static int ll_personal_info_avatar = 0x7f0a01bb;

        public static int ll_personal_info_bio = 0x7f0a01bc;

        public static int ll_personal_info_birthday = 0x7f0a01bd;

        public static int ll_personal_info_email = 0x7f0a01be;

        public static int ll_personal_info_exit = 0x7f0a01bf;

        public static int ll_personal_info_gender = 0x7f0a01c0;

        public static int ll_personal_info_location = 0x7f0a01c1;

        public static int ll_personal_info_logout = 0x7f0a01c2;

        public static int ll_personal_info_name = 0x7f0a01c3;

        public static int ll_personal_info_occupation = 0x7f0a01c4;

        public static int ll_personal_info_password = 0x7f0a01c5;

        public static int ll_personal_info_phone = 0x7f0a01c6;

        public static int ll_personal_info_role = 0x7f0a01c7;

        public static int ll_personal_info_role1 = 0x7f0a01c8;

        public static int ll_personal_info_school = 0x7f0a01c9;

        public static int ll_register_button = 0x7f0a01ca;

        public static int ll_register_login_google = 0x7f0a01cb;

        public static int ll_setting_language = 0x7f0a01cc;

        public static int ll_setting_language1 = 0x7f0a01cd;

        public static int ll_tools = 0x7f0a01ce;

        public static int main = 0x7f0a01d3;

        public static int md5Text = 0x7f0a01ed;

        public static int nav_community = 0x7f0a0211;

        public static int nav_explore = 0x7f0a0213;

        public static int nav_home = 0x7f0a0214;

        public static int nav_message = 0x7f0a0216;

        public static int playerView = 0x7f0a0251;

        public static int previewView = 0x7f0a0259;

        public static int previewView_view = 0x7f0a025a;

        public static int rc_chat_page_list = 0x7f0a025f;

        public static int rc_history_pointRecyclerView = 0x7f0a0260;

        public static int rc_history_subscribeRecyclerView = 0x7f0a0261;

        public static int recyclerView = 0x7f0a0263;

        public static int releaseDateText = 0x7f0a0265;

        public static int rightIcon = 0x7f0a026c;

        public static int rootLayout = 0x7f0a0270;

        public static int root_layout = 0x7f0a0271;

        public static int rv_color_list = 0x7f0a0275;

        public static int rv_notice = 0x7f0a0276;

        public static int rv_purchased_tools = 0x7f0a0277;

        public static int screenshots_container = 0x7f0a027d;

        public static int searchEditText = 0x7f0a0283;

        public static int serverIpInput = 0x7f0a0293;

        public static int sha1Text = 0x7f0a0294;

        public static int signedText = 0x7f0a029b;

        public static int sizePicker = 0x7f0a029d;

        public static int sizeValue = 0x7f0a029e;

        public static int spinnerTargetLanguage = 0x7f0a02ae;

        public static int statusText = 0x7f0a02c0;

        public static int swipeRefreshLayout = 0x7f0a02c8;

        public static int switch_mlkit_language = 0x7f0a02ca;

        public static int switch_shutter = 0x7f0a02cb;

        public static int tabContainer = 0x7f0a02cc;

        public static int textOverlay = 0x7f0a02e0;

        public static int toolCategory = 0x7f0a02f4;

        public static int toolImage = 0x7f0a02f5;

        public static int toolName = 0x7f0a02f6;

        public static int toolPrice = 0x7f0a02f7;

        public static int toolbar = 0x7f0a02f8;

        public static int toolcontent = 0x7f0a02f9;

        public static int toolusage = 0x7f0a02fa;

        public static int topToolbar = 0x7f0a02fd;

        public static int top_bar = 0x7f0a02fe;

        public static int tvLocation = 0x7f0a030c;

        public static int tvResult = 0x7f0a030d;

        public static int tv_cancel_pay = 0x7f0a030e;

        public static int tv_chat_user_name = 0x7f0a030f;

        public static int tv_close = 0x7f0a0310;

        public static int tv_collect = 0x7f0a0311;

        public static int tv_community_account_center_know_more = 0x7f0a0312;

        public static int tv_community_account_center_points_date = 0x7f0a0313;

        public static int tv_content = 0x7f0a0314;

        public static int tv_copy = 0x7f0a0315;

        public static int tv_create_account = 0x7f0a0316;

        public static int tv_email_validator = 0x7f0a0317;

        public static int tv_empty = 0x7f0a0318;

        public static int tv_exchange = 0x7f0a0319;

        public static int tv_favorites_title = 0x7f0a031a;

        public static int tv_find_password = 0x7f0a031b;

        public static int tv_go_login = 0x7f0a031c;

        public static int tv_go_pay = 0x7f0a031d;

        public static int tv_go_to_choose = 0x7f0a031e;

        public static int tv_hex = 0x7f0a031f;

        public static int tv_info = 0x7f0a0320;

        public static int tv_know_more = 0x7f0a0321;

        public static int tv_login_code = 0x7f0a0322;

        public static int tv_more = 0x7f0a0323;

        public static int tv_more_favorites = 0x7f0a0324;

        public static int tv_no_points = 0x7f0a0325;

        public static int tv_no_subscribe = 0x7f0a0326;

        public static int tv_notice = 0x7f0a0327;

        public static int tv_open = 0x7f0a0328;

        public static int tv_paused = 0x7f0a0329;

        public static int tv_pay_agreement = 0x7f0a032a;

        public static int tv_personal_info_about = 0x7f0a032b;

        public static int tv_personal_info_avatar = 0x7f0a032c;

        public static int tv_personal_info_bio = 0x7f0a032d;

        public static int tv_personal_info_birthday = 0x7f0a032e;

        public static int tv_personal_info_email = 0x7f0a032f;

        public static int tv_personal_info_gender = 0x7f0a0330;

        public static int tv_personal_info_help = 0x7f0a0331;

        public static int tv_personal_info_location = 0x7f0a0332;

        public static int tv_personal_info_nickname = 0x7f0a0333;

        public static int tv_personal_info_occupation = 0x7f0a0334;

        public static int tv_personal_info_password = 0x7f0a0335;

        public static int tv_personal_info_phone = 0x7f0a0336;

        public static int tv_personal_info_privacy = 0x7f0a0337;

        public static int tv_personal_info_role = 0x7f0a0338;

        public static int tv_personal_info_role1 = 0x7f0a0339;

        public static int tv_personal_info_school = 0x7f0a033a;

        public static int tv_personal_info_terms = 0x7f0a033b;

        public static int tv_pinming_number = 0x7f0a033c;

        public static int tv_point_amount = 0x7f0a033d;

        public static int tv_point_balance_after = 0x7f0a033e;

        public static int tv_point_balance_before = 0x7f0a033f;

        public static int tv_point_created_at = 0x7f0a0340;

        public static int tv_point_reason = 0x7f0a0341;

        public static int tv_privacy_policy = 0x7f0a0342;

        public static int tv_provider = 0x7f0a0343;

        public static int tv_purchased_empty = 0x7f0a0344;

        public static int tv_purchased_title = 0x7f0a0345;

        public static int tv_register = 0x7f0a0346;

        public static int tv_register_code = 0x7f0a0347;

        public static int tv_register_register = 0x7f0a0348;

        public static int tv_register_show_password = 0x7f0a0349;

        public static int tv_register_show_password_again = 0x7f0a034a;

        public static int tv_restore = 0x7f0a034b;

        public static int tv_setting_language = 0x7f0a034c;

        public static int tv_setting_language1 = 0x7f0a034d;

        public static int tv_show_password = 0x7f0a034e;

        public static int tv_subscribe_amount = 0x7f0a034f;

        public static int tv_subscribe_days_remaining = 0x7f0a0350;

        public static int tv_subscribe_end_date = 0x7f0a0351;

        public static int tv_subscribe_out_trade_no = 0x7f0a0352;

        public static int tv_subscribe_payment_type = 0x7f0a0353;

        public static int tv_subscribe_start_date = 0x7f0a0354;

        public static int tv_subscribe_subject = 0x7f0a0355;

        public static int tv_tech = 0x7f0a0356;

        public static int tv_terms_service = 0x7f0a0357;

        public static int tv_text = 0x7f0a0358;

        public static int tv_time = 0x7f0a0359;

        public static int tv_title = 0x7f0a035a;

        public static int tv_tool_name = 0x7f0a035b;

        public static int tv_translate = 0x7f0a035c;

        public static int tv_use = 0x7f0a035d;

        public static int unit_text_view = 0x7f0a0360;

        public static int uploadDateText = 0x7f0a0363;

        public static int versionText = 0x7f0a0365;

        public static int viewPager2 = 0x7f0a0369;

        public static int view_color_preview = 0x7f0a036a;

        public static int web_explore = 0x7f0a0374;

        public static int yearPicker_day = 0x7f0a0381;

        public static int yearPicker_male_or_female = 0x7f0a0382;

        public static int yearPicker_month = 0x7f0a0383;

        public static int yearPicker_years = 0x7f0a0384;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_account_center = 0x7f0d001c;

        public static int activity_alipay = 0x7f0d001d;

        public static int activity_boundary = 0x7f0d001e;

        public static int activity_chat_page = 0x7f0d001f;

        public static int activity_colorpicker = 0x7f0d0020;

        public static int activity_colorpicker_collect = 0x7f0d0021;

        public static int activity_community_account_center = 0x7f0d0022;

        public static int activity_ipsw = 0x7f0d0023;

        public static int activity_login = 0x7f0d0024;

        public static int activity_main = 0x7f0d0025;

        public static int activity_map = 0x7f0d0026;

        public static int activity_pay = 0x7f0d0027;

        public static int activity_pay_history_point = 0x7f0d0028;

        public static int activity_pay_history_subscribe = 0x7f0d0029;

        public static int activity_qrcode = 0x7f0d002a;

        public static int activity_register = 0x7f0d002b;

        public static int activity_rulerapp = 0x7f0d002c;

        public static int activity_scr = 0x7f0d002d;

        public static int activity_set = 0x7f0d002e;

        public static int activity_textrecognition = 0x7f0d002f;

        public static int activity_translate = 0x7f0d0030;

        public static int activity_websocket = 0x7f0d0031;

        public static int colorpicker_collect_item = 0x7f0d0032;

        public static int colorpicker_color_item = 0x7f0d0033;

        public static int fragment_community = 0x7f0d004f;

        public static int fragment_explore = 0x7f0d0050;

        public static int fragment_home = 0x7f0d0051;

        public static int fragment_message = 0x7f0d0052;

        public static int general_colorpicker_more_bottomsheet = 0x7f0d0053;

        public static int general_pay_bottomsheet = 0x7f0d0054;

        public static int general_pay_subscribe = 0x7f0d0055;

        public static int general_personal_info_modify = 0x7f0d0056;

        public static int general_tools_exchange = 0x7f0d0057;

        public static int general_tools_page = 0x7f0d0058;

        public static int home_page_favorites = 0x7f0d0059;

        public static int home_page_home = 0x7f0d005a;

        public static int item_banner = 0x7f0d005e;

        public static int item_ipsw_device = 0x7f0d005f;

        public static int item_ipsw_firmware = 0x7f0d0060;

        public static int item_pay_history_point = 0x7f0d0061;

        public static int item_pay_history_subscribe = 0x7f0d0062;

        public static int item_tool_horizontal = 0x7f0d0063;

        public static int textrecognition_more = 0x7f0d00bc;

        public static int textrecognition_sheet_text = 0x7f0d00bd;

        public static int textrecognition_sheet_url = 0x7f0d00be;

        public static int websocket_full_drawingview = 0x7f0d00bf;
    }

    public static final class menu {

        private menu() {
        }

        public static int bottom_navigation_menu = 0x7f0f0000;
    }

    public static final class raw {

        private raw() {
        }

        public static int circle = 0x7f110000;

        public static int circular = 0x7f110001;

        public static int circular_ball = 0x7f110002;

        public static int message = 0x7f110003;

        public static int take_photo_sound = 0x7f110004;

        public static int translate_microphone_record = 0x7f110005;

        public static int translate_voice = 0x7f110006;
    }

    public static final class string {

        private string() {
        }

        public static int ICP = 0x7f120000;

        public static int activity_account_center_title1 = 0x7f12001c;

        public static int activity_account_center_title10 = 0x7f12001d;

        public static int activity_account_center_title11 = 0x7f12001e;

        public static int activity_account_center_title12 = 0x7f12001f;

        public static int activity_account_center_title13 = 0x7f120020;

        public static int activity_account_center_title14 = 0x7f120021;

        public static int activity_account_center_title15 = 0x7f120022;

        public static int activity_account_center_title16 = 0x7f120023;

        public static int activity_account_center_title17 = 0x7f120024;

        public static int activity_account_center_title18 = 0x7f120025;

        public static int activity_account_center_title19 = 0x7f120026;

        public static int activity_account_center_title2 = 0x7f120027;

        public static int activity_account_center_title20 = 0x7f120028;

        public static int activity_account_center_title21 = 0x7f120029;

        public static int activity_account_center_title22 = 0x7f12002a;

        public static int activity_account_center_title23 = 0x7f12002b;

        public static int activity_account_center_title24 = 0x7f12002c;

        public static int activity_account_center_title25 = 0x7f12002d;

        public static int activity_account_center_title26 = 0x7f12002e;

        public static int activity_account_center_title27 = 0x7f12002f;

        public static int activity_account_center_title28 = 0x7f120030;

        public static int activity_account_center_title29 = 0x7f120031;

        public static int activity_account_center_title3 = 0x7f120032;

        public static int activity_account_center_title4 = 0x7f120033;

        public static int activity_account_center_title5 = 0x7f120034;

        public static int activity_account_center_title6 = 0x7f120035;

        public static int activity_account_center_title7 = 0x7f120036;

        public static int activity_account_center_title8 = 0x7f120037;

        public static int activity_account_center_title9 = 0x7f120038;

        public static int activity_colorpicker_title1 = 0x7f120039;

        public static int activity_colorpicker_title2 = 0x7f12003a;

        public static int activity_colorpicker_title3 = 0x7f12003b;

        public static int activity_colorpicker_title4 = 0x7f12003c;

        public static int activity_colorpicker_title5 = 0x7f12003d;

        public static int activity_colorpicker_title6 = 0x7f12003e;

        public static int activity_community_account_center_title1 = 0x7f12003f;

        public static int activity_community_account_center_title2 = 0x7f120040;

        public static int activity_community_account_center_title3 = 0x7f120041;

        public static int activity_community_account_center_title4 = 0x7f120042;

        public static int activity_community_account_center_title5 = 0x7f120043;

        public static int activity_community_account_center_title6 = 0x7f120044;

        public static int activity_community_account_center_title7 = 0x7f120045;

        public static int activity_community_account_center_title8 = 0x7f120046;

        public static int activity_pay_history_subscribe_title19 = 0x7f120047;

        public static int activity_pay_title1 = 0x7f120048;

        public static int activity_pay_title10 = 0x7f120049;

        public static int activity_pay_title11 = 0x7f12004a;

        public static int activity_pay_title12 = 0x7f12004b;

        public static int activity_pay_title13 = 0x7f12004c;

        public static int activity_pay_title14 = 0x7f12004d;

        public static int activity_pay_title2 = 0x7f12004e;

        public static int activity_pay_title3 = 0x7f12004f;

        public static int activity_pay_title4 = 0x7f120050;

        public static int activity_pay_title5 = 0x7f120051;

        public static int activity_pay_title6 = 0x7f120052;

        public static int activity_pay_title7 = 0x7f120053;

        public static int activity_pay_title8 = 0x7f120054;

        public static int activity_pay_title9 = 0x7f120055;

        public static int app_name = 0x7f120057;

        public static int chat_list_null = 0x7f12006d;

        public static int chat_messages_Input = 0x7f12006e;

        public static int chat_more_Blacklist = 0x7f12006f;

        public static int chat_more_Clear_chat_history = 0x7f120070;

        public static int chat_more_Do_Not_Disturb = 0x7f120071;

        public static int chat_more_Do_Not_Explanation = 0x7f120072;

        public static int chat_more_Push_Explanation = 0x7f120073;

        public static int chat_more_Push_Title = 0x7f120074;

        public static int chat_more_Report = 0x7f120075;

        public static int chat_more_Top = 0x7f120076;

        public static int chat_select_Album = 0x7f120077;

        public static int chat_select_Camera = 0x7f120078;

        public static int chat_select_File = 0x7f120079;

        public static int copyright = 0x7f120091;

        public static int email = 0x7f1200b7;

        public static int explain = 0x7f1200f2;

        public static int fragment_community_title1 = 0x7f1200f6;

        public static int fragment_community_title2 = 0x7f1200f7;

        public static int fragment_community_title3 = 0x7f1200f8;

        public static int fragment_community_title4 = 0x7f1200f9;

        public static int fragment_community_title5 = 0x7f1200fa;

        public static int fragment_community_title6 = 0x7f1200fb;

        public static int fragment_home_title1 = 0x7f1200fc;

        public static int fragment_home_title2 = 0x7f1200fd;

        public static int fragment_home_title3 = 0x7f1200fe;

        public static int fragment_home_title4 = 0x7f1200ff;

        public static int fragment_message_title1 = 0x7f120100;

        public static int fragment_message_title2 = 0x7f120101;

        public static int general_close = 0x7f120102;

        public static int general_null = 0x7f120103;

        public static int general_pay_bottomsheet_title15 = 0x7f120104;

        public static int general_pay_bottomsheet_title16 = 0x7f120105;

        public static int general_pay_bottomsheet_title17 = 0x7f120106;

        public static int general_pay_bottomsheet_title18 = 0x7f120107;

        public static int general_pay_subscribe_title1 = 0x7f120108;

        public static int general_pay_subscribe_title10 = 0x7f120109;

        public static int general_pay_subscribe_title11 = 0x7f12010a;

        public static int general_pay_subscribe_title12 = 0x7f12010b;

        public static int general_pay_subscribe_title13 = 0x7f12010c;

        public static int general_pay_subscribe_title14 = 0x7f12010d;

        public static int general_pay_subscribe_title2 = 0x7f12010e;

        public static int general_pay_subscribe_title3 = 0x7f12010f;

        public static int general_pay_subscribe_title4 = 0x7f120110;

        public static int general_pay_subscribe_title5 = 0x7f120111;

        public static int general_pay_subscribe_title6 = 0x7f120112;

        public static int general_pay_subscribe_title7 = 0x7f120113;

        public static int general_pay_subscribe_title8 = 0x7f120114;

        public static int general_pay_subscribe_title9 = 0x7f120115;

        public static int ipsw_explanation = 0x7f12011a;

        public static int ipsw_explanation1 = 0x7f12011b;

        public static int ipsw_found_devices = 0x7f12011c;

        public static int ipsw_item_download = 0x7f12011d;

        public static int ipsw_item_fileNameText = 0x7f12011e;

        public static int ipsw_item_fileSizeText = 0x7f12011f;

        public static int ipsw_item_identifierText = 0x7f120120;

        public static int ipsw_item_md5Text = 0x7f120121;

        public static int ipsw_item_releaseDateText = 0x7f120122;

        public static int ipsw_item_sha1Text = 0x7f120123;

        public static int ipsw_item_signedText = 0x7f120124;

        public static int ipsw_item_uploadDateText = 0x7f120125;

        public static int ipsw_item_versionText = 0x7f120126;

        public static int ipsw_load = 0x7f120127;

        public static int ipsw_searchEditText = 0x7f120128;

        public static int ipsw_searching = 0x7f120129;

        public static int ipsw_statusText = 0x7f12012a;

        public static int ipsw_title = 0x7f12012b;

        public static int nav_community = 0x7f1201a6;

        public static int nav_explore = 0x7f1201a7;

        public static int nav_home = 0x7f1201a8;

        public static int nav_message = 0x7f1201a9;

        public static int textrecognition_more_title1 = 0x7f1201c8;

        public static int textrecognition_more_title10 = 0x7f1201c9;

        public static int textrecognition_more_title11 = 0x7f1201ca;

        public static int textrecognition_more_title12 = 0x7f1201cb;

        public static int textrecognition_more_title13 = 0x7f1201cc;

        public static int textrecognition_more_title14 = 0x7f1201cd;

        public static int textrecognition_more_title15 = 0x7f1201ce;

        public static int textrecognition_more_title16 = 0x7f1201cf;

        public static int textrecognition_more_title2 = 0x7f1201d0;

        public static int textrecognition_more_title3 = 0x7f1201d1;

        public static int textrecognition_more_title4 = 0x7f1201d2;

        public static int textrecognition_more_title5 = 0x7f1201d3;

        public static int textrecognition_more_title6 = 0x7f1201d4;

        public static int textrecognition_more_title7 = 0x7f1201d5;

        public static int textrecognition_more_title8 = 0x7f1201d6;

        public static int textrecognition_more_title9 = 0x7f1201d7;

        public static int textrecognition_tittle = 0x7f1201d8;

        public static int version_number = 0x7f1201e9;

        public static int website = 0x7f1201ea;

        public static int whiteboard = 0x7f1201eb;

        public static int whiteboard_btn1 = 0x7f1201ec;

        public static int whiteboard_btn2 = 0x7f1201ed;

        public static int whiteboard_color = 0x7f1201ee;

        public static int whiteboard_explain1 = 0x7f1201ef;

        public static int whiteboard_explain2 = 0x7f1201f0;

        public static int whiteboard_explain3 = 0x7f1201f1;

        public static int whiteboard_explain4 = 0x7f1201f2;

        public static int whiteboard_explain5 = 0x7f1201f3;

        public static int whiteboard_explain6 = 0x7f1201f4;

        public static int whiteboard_explain7 = 0x7f1201f5;

        public static int whiteboard_server = 0x7f1201f6;

        public static int whiteboard_thickness = 0x7f1201f7;
    }

    public static final class style {

        private style() {
        }

        public static int ActiveIndicatorStyle = 0x7f130000;

        public static int Base_Theme_Welrotro = 0x7f130059;

        public static int Theme_Welrotro = 0x7f1302b7;
    }

    public static final class xml {

        private xml() {
        }

        public static int backup_rules = 0x7f150000;

        public static int data_extraction_rules = 0x7f150001;
    }
}
