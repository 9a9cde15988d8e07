/*
 * Checks DateConverter. Dates are written as yyyyMMdd text and read back from that form or from
 * dd.MM.yy and dd.MM.yyyy. Null maps to null both ways, and other text throws ParseException.
 */
package ru.velnorio.logicpool.impl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DateConverterTest {

  @Test
  void writesOneFormatAndReadsThree() throws Exception {
    Date day = new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-31");
    assertEquals("20240131", DateConverter.formatToGlobale(day));
    assertNull(DateConverter.formatToGlobale(null));

    assertEquals(day, DateConverter.getDateFromGlobale("20240131"));
    // The two-digit year "24" is read as 2024, matching the other two forms.
    assertEquals(day, DateConverter.getDateFromGlobale("31.01.24"));
    assertEquals(day, DateConverter.getDateFromGlobale("31.01.2024"));
    assertNull(DateConverter.getDateFromGlobale(null));
    assertThrows(ParseException.class, () -> DateConverter.getDateFromGlobale("31 января"));
  }
}
