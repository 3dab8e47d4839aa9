/*
 * Parses the weekday abbreviation "sun" with a weekday-only pattern, reads the current month and
 * year, and prints the parsed date.
 */
package com.galvitor.cli;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class SimpleDateFormatTest {

  @Test
  public void dateFormatTest() throws Exception {

    // Whether "sun" matches depends on the default locale's short weekday names.
    Date newDate = new SimpleDateFormat("EEE").parse("sun");
    Calendar cl = new GregorianCalendar();

    int month = cl.get(Calendar.MONTH);
    int year  = cl.get(Calendar.YEAR);

    System.out.println(newDate);
  }

}
