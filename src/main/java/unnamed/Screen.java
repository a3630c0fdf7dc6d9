package unnamed;

public final class Screen {
    public static int screenWidth;
    public static int screenHeight;

    static {
        new PhoneKeyTranslator();
        screenWidth = 0x80;
        screenHeight = 0xa0;
    }
}
