package unnamed;

public class KeyTranslator
{

    public char translateKey(int i)
    {
        char c;
        switch(i)
        {
        case -3: // '\uFFFD'
            c = '\003';
            break;

        case -4: // '\uFFFC'
            c = '\004';
            break;

        case -5: // '\uFFFB'
            c = '\002';
            break;

        case -6: // '\uFFFA'
            c = '\0';
            break;

        case -7: // '\uFFF9'
            c = '\001';
            break;

        case -8: // '\uFFF8'
            c = '\t';
            break;

        case -2: // 'þ'
            c = '\006';
            break;

        case -1: // 'ÿ'
            c = '\005';
            break;

        default:
            c = '\b';
            break;
        }
        return c;
    }
}
