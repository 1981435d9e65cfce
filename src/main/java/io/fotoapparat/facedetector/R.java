package io.fotoapparat.facedetector;

public final class R {
    private R() {}

    public static final class attr {
        public static final int rectanglesColor = 2130969833;

        public static final int rectanglesStrokeWidth = 2130969834;

        private attr() {}
    }

    public static final class string {
        public static final int app_name = 2131886144;

        private string() {}
    }

    public static final class styleable {
        public static final int RectanglesView_rectanglesColor = 0;

        public static final int RectanglesView_rectanglesStrokeWidth = 1;

        public static final int[] RectanglesView = {attr.rectanglesColor,
                attr.rectanglesStrokeWidth};

        private styleable() {}
    }
}
