/*
 * Converts dates to and from compact yyyyMMdd strings and accepts two dotted day-first forms when
 * parsing; the methods are synchronized because the shared SimpleDateFormat instances are not
 * thread-safe.
 */
package ru.velnorio.logicpool.impl.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateConverter {
    public synchronized static String formatToGlobale(Date aDate) {
        return aDate == null ? null : GLOBALE_DATE_FORMAT_1.format(aDate);
    }


    /**
     * Tries the patterns in order, so "15.01.24" fails the first at the dot and is parsed by the
     * second. A null string yields null, and if all three patterns fail, the third one's
     * ParseException propagates.
     */
    public synchronized static Date getDateFromGlobale(String aStr)
        throws ParseException
    {
        try {
            return aStr == null ? null : GLOBALE_DATE_FORMAT_1.parse(aStr);
        } catch (ParseException exc_) {
            try {
                return GLOBALE_DATE_FORMAT_2.parse(aStr);
            } catch (ParseException exc2_) {
                return GLOBALE_DATE_FORMAT_3.parse(aStr);
            }
        }
    }

    private static final SimpleDateFormat GLOBALE_DATE_FORMAT_1 = new SimpleDateFormat("yyyyMMdd");
    private static final SimpleDateFormat GLOBALE_DATE_FORMAT_2 = new SimpleDateFormat("dd.MM.yy");
    private static final SimpleDateFormat GLOBALE_DATE_FORMAT_3 = new SimpleDateFormat("dd.MM.yyyyy");

}
