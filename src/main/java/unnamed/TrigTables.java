/*
 * Integer trigonometry in whole degrees, with results scaled by 1000. It uses 91-entry sine and
 * cosine tables for 0 to 90 degrees and a 90-entry tangent table for an inverse lookup. sin and
 * cos fold any angle into the first quadrant and restore the sign. atan2Degrees turns a y, x pair
 * into a direction from 0 to 359.
 */
package unnamed;

public final class TrigTables
{

    public static long sin(int degrees)
    {
        int sign = 1;
        // The remainder keeps the sign of the input, so negatives are shifted up. For sin, -30
        // becomes 330, then folds to 30 with a minus sign, giving -499.
        degrees %= 360;
        if(degrees < 0)
        {
            degrees = 360 + degrees;
        }
        // The second quadrant keeps a positive sign, so sin(150) folds to 30 and gives 499. An
        // input of 200 folds to 20 and gives -342.
        if(degrees > 90 && degrees <= 180)
        {
            sign = 1;
            degrees = 180 - degrees;
        } else
        if(degrees > 180 && degrees <= 270)
        {
            sign = -1;
            degrees -= 180;
        } else
        if(degrees > 270 && degrees <= 360)
        {
            sign = -1;
            degrees = 360 - degrees;
        }
        return sinTable[degrees] * sign;
    }

    public static long cos(int degrees)
    {
        int sign = 1;
        degrees %= 360;
        if(degrees < 0)
        {
            degrees = 360 + degrees;
        }
        // Same folding as sin, but the sign is negative in the second and third quadrants.
        // cos(120) folds to 60 and gives -500, while cos(300) gives 500.
        if(degrees > 90 && degrees <= 180)
        {
            sign = -1;
            degrees = 180 - degrees;
        } else
        if(degrees > 180 && degrees <= 270)
        {
            sign = -1;
            degrees -= 180;
        } else
        if(degrees > 270 && degrees <= 360)
        {
            sign = 1;
            degrees = 360 - degrees;
        }
        return cosTable[degrees] * sign;
    }

    public static int atan2Degrees(long y, long x)
    {
        long angle;
        // A y of 0 gives angle 0, which ends as 0 for positive x and 180 otherwise, the origin
        // included. An x of 0 gives 90 or 270 depending on the sign of y.
        if(y == 0L)
        {
            angle = 0L;
        } else
        if(x == 0L)
        {
            angle = 90L;
        } else
        {
            // Compares |y|/|x| in thousandths against tanTable. With y and x both 1 the ratio is
            // 1000 and the angle 45, which becomes 135, 225 or 315 in the other quadrants.
            angle = findTanIndex((1000L * Math.abs(y)) / Math.abs(x));
        }
        if(y > 0L)
        {
            if(x > 0L)
            {
                return (int)angle;
            } else
            {
                return (int)(180L - angle);
            }
        } else
        if(x > 0L)
        {
            // The modulo turns 360 into 0 when the angle is 0.
            return (int)((360L - angle) % 360L);
        } else
        {
            return (int)(180L + angle);
        }
    }

    /**
     * Scans linearly for the step where tanTable[i] <= ratio < tanTable[i+1]. Ratios at or above
     * the last entry give 89, and a ratio of 0 gives 0.
     */
    private static int findTanIndex(long ratio)
    {
        int i = 0;
        do
        {
            if(i >= 89)
            {
                break;
            }
            if(ratio >= tanTable[i] && ratio < tanTable[i + 1])
            {
                return i;
            }
            i++;
        } while(true);
        if(ratio >= tanTable[89])
        {
            return 89;
        } else
        {
            return 0;
        }
    }

    /**
     * Sine of each degree from 0 to 90, times 1000.
     */
    public static final long sinTable[] = {
        0L, 17L, 34L, 52L, 69L, 87L, 104L, 121L, 139L, 156L, 
        173L, 190L, 207L, 224L, 241L, 258L, 275L, 292L, 309L, 325L, 
        342L, 358L, 374L, 390L, 406L, 422L, 438L, 453L, 469L, 484L, 
        499L, 515L, 529L, 544L, 559L, 573L, 587L, 601L, 615L, 629L, 
        642L, 656L, 669L, 681L, 694L, 707L, 719L, 731L, 743L, 754L, 
        766L, 777L, 788L, 798L, 809L, 819L, 829L, 838L, 848L, 857L, 
        866L, 874L, 882L, 891L, 898L, 906L, 913L, 920L, 927L, 933L, 
        939L, 945L, 951L, 956L, 961L, 965L, 970L, 974L, 978L, 981L, 
        984L, 987L, 990L, 992L, 994L, 996L, 997L, 998L, 999L, 999L, 
        1000L
    };
    /**
     * Cosine of each degree from 0 to 90, times 1000.
     */
    public static final long cosTable[] = {
        1000L, 999L, 999L, 998L, 997L, 996L, 994L, 992L, 990L, 987L, 
        984L, 981L, 978L, 974L, 970L, 965L, 961L, 956L, 951L, 945L, 
        939L, 933L, 927L, 920L, 913L, 906L, 898L, 891L, 882L, 874L, 
        866L, 857L, 848L, 838L, 829L, 819L, 809L, 798L, 788L, 777L, 
        766L, 754L, 743L, 731L, 719L, 707L, 694L, 681L, 669L, 656L, 
        642L, 629L, 615L, 601L, 587L, 573L, 559L, 544L, 529L, 515L, 
        500L, 484L, 469L, 453L, 438L, 422L, 406L, 390L, 374L, 358L, 
        342L, 325L, 309L, 292L, 275L, 258L, 241L, 224L, 207L, 190L, 
        173L, 156L, 139L, 121L, 104L, 87L, 69L, 52L, 
        34L, 17L, 0L
    };
    /**
     * Tangent of each degree from 0 to 89, times 1000, with entry 0 stored as 1.
     */
    public static final long tanTable[] = {
        1L, 17L, 34L, 52L, 69L, 87L, 105L, 122L, 140L, 158L, 
        176L, 194L, 212L, 230L, 249L, 267L, 286L, 305L, 324L, 344L, 
        364L, 383L, 404L, 424L, 445L, 466L, 487L, 509L, 531L, 554L, 
        577L, 600L, 624L, 649L, 674L, 700L, 726L, 753L, 781L, 809L, 
        839L, 869L, 900L, 932L, 965L, 1000L, 1035L, 1072L, 1110L, 1150L, 
        1191L, 1234L, 1279L, 1327L, 1376L, 1428L, 1482L, 1539L, 1600L, 1664L, 
        1732L, 1804L, 1880L, 1962L, 2050L, 2144L, 2246L, 2355L, 2475L, 2605L, 
        2747L, 2904L, 3077L, 3270L, 3487L, 3732L, 4010L, 4331L, 4704L, 5144L, 
        5671L, 6313L, 7115L, 8144L, 9514L, 11430L, 14300L, 19081L, 28636L, 57290L
    };

}
