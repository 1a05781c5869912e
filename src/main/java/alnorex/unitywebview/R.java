package alnorex.unitywebview;

public final class R {

    private R() {

    }

    public static final class layout {

        private layout() {

        }

        public static final int  layout = 0x7f0b006f;
    }

    public static final class id {

        private id() {

        }

        public static final int webView = 0x7f0801d1;
    }
}
