/*
 * Maps the platform key codes -1 to -8 to small control characters that the menu code switches on.
 * Every other code, positive ones included, becomes '\b'.
 */
package unnamed;

public class KeyTranslator
{

    public char translateKey(int i)
    {
        char c;
        switch(i)
        {
        case -3:
            c = '\003';
            break;

        case -4:
            c = '\004';
            break;

        // -5 and -6 give '\002' and '\0', which the menu treats alike as select.
        case -5:
            c = '\002';
            break;

        case -6:
            c = '\0';
            break;

        case -7:
            c = '\001';
            break;

        case -8:
            c = '\t';
            break;

        case -2:
            c = '\006';
            break;

        case -1:
            c = '\005';
            break;

        default:
            c = '\b';
            break;
        }
        return c;
    }
}
