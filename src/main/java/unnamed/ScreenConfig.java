/*
 * Holds the global key translator and the screen size, 128 by 160 by default. translateKey
 * delegates to PhoneKeyTranslator.
 */
package unnamed;

public final class ScreenConfig
{

    public static char translateKey(int i)
    {
        return keyTranslator.translateKey(i);
    }

    public static KeyTranslator keyTranslator = new PhoneKeyTranslator();
    public static int screenWidth = 128;
    public static int screenHeight = 160;
}
