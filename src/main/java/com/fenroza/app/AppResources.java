/*
 * Defines integer identifier constants, grouped into nested holder classes, for code elsewhere to
 * pass where an identifier is expected. The classes hold no state or logic; each member is a
 * public static final int with a literal value.
 */
package com.fenroza.app;

/**
 * Only the nested classes carry members, so callers reach each value as
 * AppResources.IdResources.closeButton and so on.
 */
public final class AppResources {
    /**
     * Because every field here is a compile-time constant, Java copies its value into each class
     * that reads it, so changing a value takes effect only in classes that are recompiled.
     */
    public static final class AnimResources {
        public static final int blink = (2130771982);
        public static final int blink_lo = (2130771983);
        public static final int fade_in = (2130771993);
        public static final int fade_out = (2130771994);
    }

    /**
     * okButton and ok_button are separate constants with different values, so choosing one or the
     * other selects a different identifier.
     */
    public static final class IdResources {
        public static final int adjust_height = (2131296423);
        public static final int adjust_width = (2131296424);
        public static final int ixtelin_helper_text = (2131296443);
        public static final int ixtelin_toast_container = (2131296444);
        public static final int auto = (2131296446);
        public static final int cancelImage = (2131296543);
        public static final int closeButton = (2131296596);
        public static final int content_text_view = (2131296645);
        public static final int dark = (2131296671);
        public static final int dialogContent = (2131296693);
        public static final int dialogTitle = (2131296694);
        public static final int dismiss_button = (2131296697);
        public static final int helper_image_view = (2131297055);
        public static final int icon_only = (2131297071);
        public static final int in_app_dialog_layout_1 = (2131297248);
        public static final int info_image = (2131297255);
        public static final int item1 = (2131297289);
        public static final int light = (2131297342);
        public static final int none = (2131297717);
        public static final int okButton = (2131297747);
        public static final int ok_button = (2131297748);
        public static final int roundedCorner = (2131298033);
        public static final int standard = (2131298158);
        public static final int wide = (2131298668);
    }

    /**
     * Same inlining rule as the other holders: callers keep the value they were compiled against.
     */
    public static final class LayoutResources {
        public static final int helper_layout = (2131493131);
        public static final int image_text_button_dialog = (2131493133);
        public static final int inapp_dialog_layout_top_bottom = (2131493134);
    }

    /**
     * These holders contain constants only and are never instantiated by the shown code.
     */
    public static final class StyleResources {

        public static final int DialogAnimationsBottom = (2131820722);
        public static final int DialogAnimationsTop = (2131820723);
        public static final int DialogThemeFiFo = (2131820724);
        public static final int DialogThemeLeftRight = (2131820725);
        public static final int DialogThemeUpDown = (2131820726);
    }
}
