package net.simonvt.messagebar;

public final class R {
    public static final class attr {
        public static final int messageBarButtonStyle = 0x7f010014;
        public static final int messageBarContainerStyle = 0x7f010015;
        public static final int messageBarTextStyle = 0x7f010016;
    }
    public static final class drawable {
        public static final int mb__item_background_holo_dark = 0x7f0200ee;
        public static final int mb__list_focused_holo = 0x7f0200ef;
        public static final int mb__list_longpressed_holo = 0x7f0200f0;
        public static final int mb__list_pressed_holo_dark = 0x7f0200f1;
        public static final int mb__list_selector_background_transition_holo_dark = 0x7f0200f2;
        public static final int mb__list_selector_disabled_holo_dark = 0x7f0200f3;
        public static final int mb__messagebar_background = 0x7f0200f4;
        public static final int mb__messagebar_divider = 0x7f0200f5;
    }
    public static final class id {
        public static final int mbButton = 0x7f0d0018;
        public static final int mbContainer = 0x7f0d0019;
        public static final int mbMessage = 0x7f0d001a;
    }
    public static final class layout {
        public static final int mb__messagebar = 0x7f030057;
    }
    public static final class style {
        public static final int MessageBar = 0x7f09000b;
        public static final int MessageBar_Button = 0x7f0900c0;
        public static final int MessageBar_Container = 0x7f09000c;
        public static final int MessageBar_Message = 0x7f0900c1;
    }
}
