package com.ralrovik.capacitor.camera.preview.capacitorcamerapreview;

public final class R {

    private R() {}

    public static final class id {
        private id() {}

        public static int camera_container = 0x7f08004b;
        public static int camera_loader = 0x7f08004c;
        public static int camera_loader_spinner = 0x7f08004d;
        public static int frame_camera_cont = 0x7f08006a;
        public static int frame_container = 0x7f08006b;
        public static int frame_view = 0x7f08006c;
        public static int picture_view = 0x7f08008a;
        public static int video_view = 0x7f0800cd;
    }

    public static final class layout {
        private layout() {}

        public static int camera_activity = 0x7f0b001f;
    }

    public static final class style {
        private style() {}

        public static int CameraPreviewTheme = 0x7f0e00ab;
    }
}
