package de.evtevio.scanner;

public final class R {
    private R() {}
    public static final class attr {
        private attr() {}
        public static int allow_frontcamera = 2130968630;
        public static int decode_interval = 2130968923;
        public static int reticle_color = 2130969585;
        public static int reticle_fraction = 2130969586;
        public static int use_flash = 2130969934;
    }
    public static final class id {
        private id() {}
        public static int camera_preview = 2131362484;
        public static int reticle = 2131365080;
    }
    public static final class layout {
        private layout() {}
        public static int scanner = 2131558755;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131886123;
    }
    public static final class styleable {
        private styleable() {}
        public static int[] ScannerView = {
            2130968630, 2130968923, 2130969585, 2130969586, 2130969934
        };
        public static int ScannerView_allow_frontcamera = 0;
        public static int ScannerView_decode_interval = 1;
        public static int ScannerView_reticle_color = 2;
        public static int ScannerView_reticle_fraction = 3;
        public static int ScannerView_use_flash = 4;
    }
}
