package pe.melrolio.companion;

public final class R {
    public static final class mipmap {
        public static int ic_launcher = 2131296256;

        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 2131558400;

        private xml() {}
    }

    private R() {}
}
