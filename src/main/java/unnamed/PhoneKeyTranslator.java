/*
 * Same mapping as the base translator for codes -1 to -5. Codes -202, -203 and -204 take over from
 * -6, -7 and -8 as the sources of '\0', '\001' and '\t'.
 */
package unnamed;

public final class PhoneKeyTranslator extends KeyTranslator
{

    public final char translateKey(int i)
    {
        char c;
        switch(i)
        {
        case -204: 
            c = '\t';
            break;

        case -203: 
            c = '\001';
            break;

        case -202: 
            c = '\0';
            break;

        case -5: 
            c = '\002';
            break;

        case -4: 
            c = '\004';
            break;

        case -3: 
            c = '\003';
            break;

        case -2: 
            c = '\006';
            break;

        case -1: 
            c = '\005';
            break;

        // -6, -7 and -8 fall through to here and become '\b'.
        default:
            c = '\b';
            break;
        }
        return c;
    }
}
