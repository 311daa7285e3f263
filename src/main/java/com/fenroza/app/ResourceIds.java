/*
 * Holds fixed int identifiers under two nested holders, one for drawable names and one for string
 * names, with no methods, no changing state and no call order to keep. Callers read a field such
 * as DrawableResources.mr_button_dark directly. Each field is a static final int set from a
 * literal, so it is a compile-time constant that javac copies into every class using it. Within
 * each holder the values rise strictly in declaration order, which matches the
 * character-by-character order of the field names. The two holders use separate ranges, so no
 * number appears twice in the file.
 */
package com.fenroza.app;

/**
 * Outer holder with no fields or methods of its own; it only scopes the two nested classes, so
 * every identifier is reached through a qualified name like
 * ResourceIds.StringResources.mr_chooser_title. Being final it cannot be subclassed, and since it
 * declares no constructor Java supplies a public no-argument one whose instances carry no data.
 */
public final class ResourceIds {

  /**
   * Drawable identifiers spanning 2131230726 to 2131232604, declared in strictly increasing order
   * with gaps between some runs. Since no value repeats within this class, any of these names can
   * serve together as case labels in one switch without a duplicate-label compile error.
   */
  public static final class DrawableResources {

    /**
     * First of 83 consecutive abc_ values: each following field adds one, so abc_vector_test, the
     * 83rd, ends the run at 2131230726 + 82 = 2131230808.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230726;

    public static final int abc_action_bar_item_background_material = 2131230727;

    public static final int abc_btn_borderless_material = 2131230728;

    public static final int abc_btn_check_material = 2131230729;

    /**
     * The 000 and 015 suffixes are only parts of the names; the code gives them no numeric
     * meaning, and the two fields sit on adjacent values 2131230730 and 2131230731.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230730;

    public static final int abc_btn_check_to_on_mtrl_015 = 2131230731;

    public static final int abc_btn_colored_material = 2131230732;

    public static final int abc_btn_default_mtrl_shape = 2131230733;

    public static final int abc_btn_radio_material = 2131230734;

    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230735;

    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230736;

    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230737;

    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230738;

    public static final int abc_cab_background_internal_bg = 2131230739;

    public static final int abc_cab_background_top_material = 2131230740;

    public static final int abc_cab_background_top_mtrl_alpha = 2131230741;

    public static final int abc_control_background_material = 2131230742;

    public static final int abc_dialog_material_background = 2131230743;

    public static final int abc_edit_text_material = 2131230744;

    public static final int abc_ic_ab_back_material = 2131230745;

    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230746;

    public static final int abc_ic_clear_material = 2131230747;

    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230748;

    public static final int abc_ic_go_search_api_material = 2131230749;

    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230750;

    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230751;

    public static final int abc_ic_menu_overflow_material = 2131230752;

    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230753;

    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230754;

    public static final int abc_ic_menu_share_mtrl_alpha = 2131230755;

    public static final int abc_ic_search_api_material = 2131230756;

    public static final int abc_ic_star_black_16dp = 2131230757;

    public static final int abc_ic_star_black_36dp = 2131230758;

    public static final int abc_ic_star_black_48dp = 2131230759;

    public static final int abc_ic_star_half_black_16dp = 2131230760;

    public static final int abc_ic_star_half_black_36dp = 2131230761;

    public static final int abc_ic_star_half_black_48dp = 2131230762;

    public static final int abc_ic_voice_search_api_material = 2131230763;

    public static final int abc_item_background_holo_dark = 2131230764;

    public static final int abc_item_background_holo_light = 2131230765;

    public static final int abc_list_divider_mtrl_alpha = 2131230766;

    public static final int abc_list_focused_holo = 2131230767;

    public static final int abc_list_longpressed_holo = 2131230768;

    public static final int abc_list_pressed_holo_dark = 2131230769;

    public static final int abc_list_pressed_holo_light = 2131230770;

    public static final int abc_list_selector_background_transition_holo_dark = 2131230771;

    public static final int abc_list_selector_background_transition_holo_light = 2131230772;

    public static final int abc_list_selector_disabled_holo_dark = 2131230773;

    public static final int abc_list_selector_disabled_holo_light = 2131230774;

    public static final int abc_list_selector_holo_dark = 2131230775;

    public static final int abc_list_selector_holo_light = 2131230776;

    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230777;

    public static final int abc_popup_background_mtrl_mult = 2131230778;

    public static final int abc_ratingbar_indicator_material = 2131230779;

    public static final int abc_ratingbar_material = 2131230780;

    public static final int abc_ratingbar_small_material = 2131230781;

    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230782;

    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230783;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230784;

    public static final int abc_scrubber_primary_mtrl_alpha = 2131230785;

    public static final int abc_scrubber_track_mtrl_alpha = 2131230786;

    public static final int abc_seekbar_thumb_material = 2131230787;

    public static final int abc_seekbar_tick_mark_material = 2131230788;

    public static final int abc_seekbar_track_material = 2131230789;

    public static final int abc_spinner_mtrl_am_alpha = 2131230790;

    public static final int abc_spinner_textfield_background_material = 2131230791;

    public static final int abc_switch_thumb_material = 2131230792;

    public static final int abc_switch_track_mtrl_alpha = 2131230793;

    public static final int abc_tab_indicator_material = 2131230794;

    public static final int abc_tab_indicator_mtrl_alpha = 2131230795;

    public static final int abc_text_cursor_material = 2131230796;

    public static final int abc_text_select_handle_left_mtrl_dark = 2131230797;

    public static final int abc_text_select_handle_left_mtrl_light = 2131230798;

    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230799;

    public static final int abc_text_select_handle_middle_mtrl_light = 2131230800;

    public static final int abc_text_select_handle_right_mtrl_dark = 2131230801;

    public static final int abc_text_select_handle_right_mtrl_light = 2131230802;

    /**
     * Ordering is by character code, and the underscore sorts before letters, which is why
     * abc_text_select_handle_right_mtrl_light (2131230802) comes right before this field, whose
     * name continues with 'f' after "abc_text" instead of an underscore.
     */
    public static final int abc_textfield_activated_mtrl_alpha = 2131230803;

    public static final int abc_textfield_default_mtrl_alpha = 2131230804;

    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230805;

    public static final int abc_textfield_search_default_mtrl_alpha = 2131230806;

    public static final int abc_textfield_search_material = 2131230807;

    public static final int abc_vector_test = 2131230808;

    /**
     * The numbering restarts after a gap: 2131231891 follows the 2131230808 of abc_vector_test,
     * leaving 1082 numbers unassigned in this class. The ic_audiotrack_ and ic_dialog_close_ pairs
     * then take 2131231891 to 2131231894.
     */
    public static final int ic_audiotrack_dark = 2131231891;

    public static final int ic_audiotrack_light = 2131231892;

    public static final int ic_dialog_close_dark = 2131231893;

    public static final int ic_dialog_close_light = 2131231894;

    /**
     * Two numbers, 2131231895 and 2131231896, are skipped, so this field is 2131231897. The 16
     * ic_group_collapse_ fields numbered 00 to 15 take 2131231897 to 2131231912, so
     * ic_group_collapse_NN equals 2131231897 + NN.
     */
    public static final int ic_group_collapse_00 = 2131231897;

    public static final int ic_group_collapse_01 = 2131231898;

    public static final int ic_group_collapse_02 = 2131231899;

    public static final int ic_group_collapse_03 = 2131231900;

    public static final int ic_group_collapse_04 = 2131231901;

    public static final int ic_group_collapse_05 = 2131231902;

    public static final int ic_group_collapse_06 = 2131231903;

    public static final int ic_group_collapse_07 = 2131231904;

    public static final int ic_group_collapse_08 = 2131231905;

    public static final int ic_group_collapse_09 = 2131231906;

    public static final int ic_group_collapse_10 = 2131231907;

    public static final int ic_group_collapse_11 = 2131231908;

    public static final int ic_group_collapse_12 = 2131231909;

    public static final int ic_group_collapse_13 = 2131231910;

    public static final int ic_group_collapse_14 = 2131231911;

    public static final int ic_group_collapse_15 = 2131231912;

    /**
     * The ic_group_expand_ fields continue straight on from collapse_15, giving ic_group_expand_NN
     * the value 2131231913 + NN; for example _10 is 2131231923.
     */
    public static final int ic_group_expand_00 = 2131231913;

    public static final int ic_group_expand_01 = 2131231914;

    public static final int ic_group_expand_02 = 2131231915;

    public static final int ic_group_expand_03 = 2131231916;

    public static final int ic_group_expand_04 = 2131231917;

    public static final int ic_group_expand_05 = 2131231918;

    public static final int ic_group_expand_06 = 2131231919;

    public static final int ic_group_expand_07 = 2131231920;

    public static final int ic_group_expand_08 = 2131231921;

    public static final int ic_group_expand_09 = 2131231922;

    public static final int ic_group_expand_10 = 2131231923;

    public static final int ic_group_expand_11 = 2131231924;

    public static final int ic_group_expand_12 = 2131231925;

    public static final int ic_group_expand_13 = 2131231926;

    public static final int ic_group_expand_14 = 2131231927;

    public static final int ic_group_expand_15 = 2131231928;

    /**
     * Dark and light variants alternate, dark first, because "_dark" sorts before "_light". The
     * six ic_media_ fields fill 2131231929 to 2131231934 with no gap.
     */
    public static final int ic_media_pause_dark = 2131231929;

    public static final int ic_media_pause_light = 2131231930;

    public static final int ic_media_play_dark = 2131231931;

    public static final int ic_media_play_light = 2131231932;

    public static final int ic_media_stop_dark = 2131231933;

    public static final int ic_media_stop_light = 2131231934;

    /**
     * One number, 2131231935, is skipped before this run. For connected index N from 00 to 30, the
     * dark field is 2131231936 + 2N and the light field is one more. For example _15_dark is
     * 2131231936 + 30 = 2131231966, and the 31 pairs fill 2131231936 to 2131231997.
     */
    public static final int ic_mr_button_connected_00_dark = 2131231936;

    public static final int ic_mr_button_connected_00_light = 2131231937;

    public static final int ic_mr_button_connected_01_dark = 2131231938;

    public static final int ic_mr_button_connected_01_light = 2131231939;

    public static final int ic_mr_button_connected_02_dark = 2131231940;

    public static final int ic_mr_button_connected_02_light = 2131231941;

    public static final int ic_mr_button_connected_03_dark = 2131231942;

    public static final int ic_mr_button_connected_03_light = 2131231943;

    public static final int ic_mr_button_connected_04_dark = 2131231944;

    public static final int ic_mr_button_connected_04_light = 2131231945;

    public static final int ic_mr_button_connected_05_dark = 2131231946;

    public static final int ic_mr_button_connected_05_light = 2131231947;

    public static final int ic_mr_button_connected_06_dark = 2131231948;

    public static final int ic_mr_button_connected_06_light = 2131231949;

    public static final int ic_mr_button_connected_07_dark = 2131231950;

    public static final int ic_mr_button_connected_07_light = 2131231951;

    public static final int ic_mr_button_connected_08_dark = 2131231952;

    public static final int ic_mr_button_connected_08_light = 2131231953;

    public static final int ic_mr_button_connected_09_dark = 2131231954;

    public static final int ic_mr_button_connected_09_light = 2131231955;

    public static final int ic_mr_button_connected_10_dark = 2131231956;

    public static final int ic_mr_button_connected_10_light = 2131231957;

    public static final int ic_mr_button_connected_11_dark = 2131231958;

    public static final int ic_mr_button_connected_11_light = 2131231959;

    public static final int ic_mr_button_connected_12_dark = 2131231960;

    public static final int ic_mr_button_connected_12_light = 2131231961;

    public static final int ic_mr_button_connected_13_dark = 2131231962;

    public static final int ic_mr_button_connected_13_light = 2131231963;

    public static final int ic_mr_button_connected_14_dark = 2131231964;

    public static final int ic_mr_button_connected_14_light = 2131231965;

    public static final int ic_mr_button_connected_15_dark = 2131231966;

    public static final int ic_mr_button_connected_15_light = 2131231967;

    public static final int ic_mr_button_connected_16_dark = 2131231968;

    public static final int ic_mr_button_connected_16_light = 2131231969;

    public static final int ic_mr_button_connected_17_dark = 2131231970;

    public static final int ic_mr_button_connected_17_light = 2131231971;

    public static final int ic_mr_button_connected_18_dark = 2131231972;

    public static final int ic_mr_button_connected_18_light = 2131231973;

    public static final int ic_mr_button_connected_19_dark = 2131231974;

    public static final int ic_mr_button_connected_19_light = 2131231975;

    public static final int ic_mr_button_connected_20_dark = 2131231976;

    public static final int ic_mr_button_connected_20_light = 2131231977;

    public static final int ic_mr_button_connected_21_dark = 2131231978;

    public static final int ic_mr_button_connected_21_light = 2131231979;

    public static final int ic_mr_button_connected_22_dark = 2131231980;

    public static final int ic_mr_button_connected_22_light = 2131231981;

    public static final int ic_mr_button_connected_23_dark = 2131231982;

    public static final int ic_mr_button_connected_23_light = 2131231983;

    public static final int ic_mr_button_connected_24_dark = 2131231984;

    public static final int ic_mr_button_connected_24_light = 2131231985;

    public static final int ic_mr_button_connected_25_dark = 2131231986;

    public static final int ic_mr_button_connected_25_light = 2131231987;

    public static final int ic_mr_button_connected_26_dark = 2131231988;

    public static final int ic_mr_button_connected_26_light = 2131231989;

    public static final int ic_mr_button_connected_27_dark = 2131231990;

    public static final int ic_mr_button_connected_27_light = 2131231991;

    public static final int ic_mr_button_connected_28_dark = 2131231992;

    public static final int ic_mr_button_connected_28_light = 2131231993;

    public static final int ic_mr_button_connected_29_dark = 2131231994;

    public static final int ic_mr_button_connected_29_light = 2131231995;

    public static final int ic_mr_button_connected_30_dark = 2131231996;

    public static final int ic_mr_button_connected_30_light = 2131231997;

    /**
     * The connecting run uses the same pairing with base 2131231998: dark is 2131231998 + 2N and
     * light one more, so _30_light is 2131231998 + 61 = 2131232059. The two 31-pair runs together
     * fill 124 consecutive numbers. Any arithmetic across these fields relies on that contiguity,
     * which nothing in this class enforces.
     */
    public static final int ic_mr_button_connecting_00_dark = 2131231998;

    public static final int ic_mr_button_connecting_00_light = 2131231999;

    public static final int ic_mr_button_connecting_01_dark = 2131232000;

    public static final int ic_mr_button_connecting_01_light = 2131232001;

    public static final int ic_mr_button_connecting_02_dark = 2131232002;

    public static final int ic_mr_button_connecting_02_light = 2131232003;

    public static final int ic_mr_button_connecting_03_dark = 2131232004;

    public static final int ic_mr_button_connecting_03_light = 2131232005;

    public static final int ic_mr_button_connecting_04_dark = 2131232006;

    public static final int ic_mr_button_connecting_04_light = 2131232007;

    public static final int ic_mr_button_connecting_05_dark = 2131232008;

    public static final int ic_mr_button_connecting_05_light = 2131232009;

    public static final int ic_mr_button_connecting_06_dark = 2131232010;

    public static final int ic_mr_button_connecting_06_light = 2131232011;

    public static final int ic_mr_button_connecting_07_dark = 2131232012;

    public static final int ic_mr_button_connecting_07_light = 2131232013;

    public static final int ic_mr_button_connecting_08_dark = 2131232014;

    public static final int ic_mr_button_connecting_08_light = 2131232015;

    public static final int ic_mr_button_connecting_09_dark = 2131232016;

    public static final int ic_mr_button_connecting_09_light = 2131232017;

    public static final int ic_mr_button_connecting_10_dark = 2131232018;

    public static final int ic_mr_button_connecting_10_light = 2131232019;

    public static final int ic_mr_button_connecting_11_dark = 2131232020;

    public static final int ic_mr_button_connecting_11_light = 2131232021;

    public static final int ic_mr_button_connecting_12_dark = 2131232022;

    public static final int ic_mr_button_connecting_12_light = 2131232023;

    public static final int ic_mr_button_connecting_13_dark = 2131232024;

    public static final int ic_mr_button_connecting_13_light = 2131232025;

    public static final int ic_mr_button_connecting_14_dark = 2131232026;

    public static final int ic_mr_button_connecting_14_light = 2131232027;

    public static final int ic_mr_button_connecting_15_dark = 2131232028;

    public static final int ic_mr_button_connecting_15_light = 2131232029;

    public static final int ic_mr_button_connecting_16_dark = 2131232030;

    public static final int ic_mr_button_connecting_16_light = 2131232031;

    public static final int ic_mr_button_connecting_17_dark = 2131232032;

    public static final int ic_mr_button_connecting_17_light = 2131232033;

    public static final int ic_mr_button_connecting_18_dark = 2131232034;

    public static final int ic_mr_button_connecting_18_light = 2131232035;

    public static final int ic_mr_button_connecting_19_dark = 2131232036;

    public static final int ic_mr_button_connecting_19_light = 2131232037;

    public static final int ic_mr_button_connecting_20_dark = 2131232038;

    public static final int ic_mr_button_connecting_20_light = 2131232039;

    public static final int ic_mr_button_connecting_21_dark = 2131232040;

    public static final int ic_mr_button_connecting_21_light = 2131232041;

    public static final int ic_mr_button_connecting_22_dark = 2131232042;

    public static final int ic_mr_button_connecting_22_light = 2131232043;

    public static final int ic_mr_button_connecting_23_dark = 2131232044;

    public static final int ic_mr_button_connecting_23_light = 2131232045;

    public static final int ic_mr_button_connecting_24_dark = 2131232046;

    public static final int ic_mr_button_connecting_24_light = 2131232047;

    public static final int ic_mr_button_connecting_25_dark = 2131232048;

    public static final int ic_mr_button_connecting_25_light = 2131232049;

    public static final int ic_mr_button_connecting_26_dark = 2131232050;

    public static final int ic_mr_button_connecting_26_light = 2131232051;

    public static final int ic_mr_button_connecting_27_dark = 2131232052;

    public static final int ic_mr_button_connecting_27_light = 2131232053;

    public static final int ic_mr_button_connecting_28_dark = 2131232054;

    public static final int ic_mr_button_connecting_28_light = 2131232055;

    public static final int ic_mr_button_connecting_29_dark = 2131232056;

    public static final int ic_mr_button_connecting_29_light = 2131232057;

    public static final int ic_mr_button_connecting_30_dark = 2131232058;

    public static final int ic_mr_button_connecting_30_light = 2131232059;

    /**
     * The disabled, disconnected and grey fields follow the connecting run without a gap, from
     * 2131232060 to 2131232064.
     */
    public static final int ic_mr_button_disabled_dark = 2131232060;

    public static final int ic_mr_button_disabled_light = 2131232061;

    public static final int ic_mr_button_disconnected_dark = 2131232062;

    public static final int ic_mr_button_disconnected_light = 2131232063;

    public static final int ic_mr_button_grey = 2131232064;

    /**
     * Skips 2131232065 and 2131232066. The speaker_group pair sorts between speaker_dark and
     * speaker_light, so the plain speaker pair is not adjacent: speaker_dark is 2131232067 while
     * speaker_light is 2131232070.
     */
    public static final int ic_vol_type_speaker_dark = 2131232067;

    public static final int ic_vol_type_speaker_group_dark = 2131232068;

    public static final int ic_vol_type_speaker_group_light = 2131232069;

    public static final int ic_vol_type_speaker_light = 2131232070;

    public static final int ic_vol_type_tv_dark = 2131232071;

    public static final int ic_vol_type_tv_light = 2131232072;

    /**
     * A new block starts at 2131232194, well past the 2131232072 of ic_vol_type_tv_light. The 20
     * mr_ drawable fields run without gaps up to mr_vol_type_audiotrack_light at 2131232213.
     */
    public static final int mr_button_connected_dark = 2131232194;

    public static final int mr_button_connected_light = 2131232195;

    public static final int mr_button_connecting_dark = 2131232196;

    public static final int mr_button_connecting_light = 2131232197;

    /**
     * The plain mr_button_ pair comes after the connected and connecting pairs rather than before
     * them, because 'c' sorts before 'd' at the point where the names differ.
     */
    public static final int mr_button_dark = 2131232198;

    public static final int mr_button_light = 2131232199;

    public static final int mr_dialog_close_dark = 2131232200;

    public static final int mr_dialog_close_light = 2131232201;

    public static final int mr_dialog_material_background_dark = 2131232202;

    public static final int mr_dialog_material_background_light = 2131232203;

    public static final int mr_group_collapse = 2131232204;

    public static final int mr_group_expand = 2131232205;

    public static final int mr_media_pause_dark = 2131232206;

    public static final int mr_media_pause_light = 2131232207;

    public static final int mr_media_play_dark = 2131232208;

    public static final int mr_media_play_light = 2131232209;

    public static final int mr_media_stop_dark = 2131232210;

    public static final int mr_media_stop_light = 2131232211;

    public static final int mr_vol_type_audiotrack_dark = 2131232212;

    public static final int mr_vol_type_audiotrack_light = 2131232213;

    /**
     * The notification_ fields start at 2131232230 and run to notification_icon_background at
     * 2131232237. The next one, notification_template_icon_bg, is 2131232241, so three numbers are
     * skipped.
     */
    public static final int notification_action_background = 2131232230;

    public static final int notification_bg = 2131232231;

    public static final int notification_bg_low = 2131232232;

    public static final int notification_bg_low_normal = 2131232233;

    public static final int notification_bg_low_pressed = 2131232234;

    public static final int notification_bg_normal = 2131232235;

    public static final int notification_bg_normal_pressed = 2131232236;

    public static final int notification_icon_background = 2131232237;

    public static final int notification_template_icon_bg = 2131232241;

    public static final int notification_template_icon_low_bg = 2131232242;

    public static final int notification_tile_bg = 2131232243;

    /**
     * Follows notification_tile_bg at 2131232244 because "notifi" sorts before "notify".
     */
    public static final int notify_panel_notification_icon_bg = 2131232244;

    /**
     * The two tooltip fields close the class at 2131232603 and 2131232604, the largest drawable
     * values, after 358 unassigned numbers.
     */
    public static final int tooltip_frame_dark = 2131232603;

    public static final int tooltip_frame_light = 2131232604;
  }

  /**
   * String identifiers spanning 2131755009 to 2131755932. Every value lies above the largest
   * drawable value 2131232604, so an int from this class never equals one from DrawableResources.
   */
  public static final class StringResources {

    /**
     * First of 29 consecutive abc_ strings; abc_toolbar_collapse_description ends the run at
     * 2131755009 + 28 = 2131755037.
     */
    public static final int abc_action_bar_home_description = 2131755009;

    public static final int abc_action_bar_up_description = 2131755010;

    public static final int abc_action_menu_overflow_description = 2131755011;

    public static final int abc_action_mode_done = 2131755012;

    public static final int abc_activity_chooser_view_see_all = 2131755013;

    /**
     * Comes after abc_activity_chooser_view_see_all (2131755013) because the underscore in
     * "activity_" sorts before the 'c' in "activityc", even though the words are the same.
     */
    public static final int abc_activitychooserview_choose_application = 2131755014;

    public static final int abc_capital_off = 2131755015;

    public static final int abc_capital_on = 2131755016;

    /**
     * Twelve abc_font_family_ fields fill 2131755017 to 2131755028 in a row. The digits in names
     * such as body_1 or display_3 are just part of the names and carry no value in code.
     */
    public static final int abc_font_family_body_1_material = 2131755017;

    public static final int abc_font_family_body_2_material = 2131755018;

    public static final int abc_font_family_button_material = 2131755019;

    public static final int abc_font_family_caption_material = 2131755020;

    public static final int abc_font_family_display_1_material = 2131755021;

    public static final int abc_font_family_display_2_material = 2131755022;

    public static final int abc_font_family_display_3_material = 2131755023;

    public static final int abc_font_family_display_4_material = 2131755024;

    public static final int abc_font_family_headline_material = 2131755025;

    public static final int abc_font_family_menu_material = 2131755026;

    public static final int abc_font_family_subhead_material = 2131755027;

    public static final int abc_font_family_title_material = 2131755028;

    public static final int abc_search_hint = 2131755029;

    public static final int abc_searchview_description_clear = 2131755030;

    public static final int abc_searchview_description_query = 2131755031;

    public static final int abc_searchview_description_search = 2131755032;

    public static final int abc_searchview_description_submit = 2131755033;

    public static final int abc_searchview_description_voice = 2131755034;

    public static final int abc_shareactionprovider_share_with = 2131755035;

    public static final int abc_shareactionprovider_share_with_application = 2131755036;

    public static final int abc_toolbar_collapse_description = 2131755037;

    /**
     * The values jump from 2131755037 to 2131755609 here. The 21 mr_ strings are consecutive, from
     * mr_button_content_description at 2131755609 through mr_user_route_category_name at
     * 2131755629.
     */
    public static final int mr_button_content_description = 2131755609;

    public static final int mr_cast_button_connected = 2131755610;

    public static final int mr_cast_button_connecting = 2131755611;

    public static final int mr_cast_button_disconnected = 2131755612;

    public static final int mr_chooser_searching = 2131755613;

    public static final int mr_chooser_title = 2131755614;

    public static final int mr_controller_album_art = 2131755615;

    public static final int mr_controller_casting_screen = 2131755616;

    public static final int mr_controller_close_description = 2131755617;

    public static final int mr_controller_collapse_group = 2131755618;

    public static final int mr_controller_disconnect = 2131755619;

    public static final int mr_controller_expand_group = 2131755620;

    public static final int mr_controller_no_info_available = 2131755621;

    public static final int mr_controller_no_media_selected = 2131755622;

    /**
     * The pause, play, stop and stop_casting fields are adjacent values 2131755623 to 2131755626.
     * stop precedes stop_casting because a name that is a prefix of another sorts first.
     */
    public static final int mr_controller_pause = 2131755623;

    public static final int mr_controller_play = 2131755624;

    public static final int mr_controller_stop = 2131755625;

    public static final int mr_controller_stop_casting = 2131755626;

    public static final int mr_controller_volume_slider = 2131755627;

    public static final int mr_system_route_name = 2131755628;

    public static final int mr_user_route_category_name = 2131755629;

    /**
     * search_menu_title at 2131755893 and the following 2131755932 stand alone between gaps, so
     * neither can be derived from a neighbouring field.
     */
    public static final int search_menu_title = 2131755893;

    /**
     * Last and largest value in the file. Classes compiled against it hold 2131755932 as a
     * literal, so if the number changes, any class not rebuilt keeps the old value. Renaming or
     * removing the field instead makes those classes fail to compile.
     */
    public static final int status_bar_notification_info_overflow = 2131755932;
  }
}
