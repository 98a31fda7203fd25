package ru.solnonix.shared;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void dateFormatTakesNamesFromPinnedArrays() {
        Calendar date = new GregorianCalendar(2026, Calendar.MARCH, 4); // a Wednesday
        assertEquals("среда, 4 марта",
                Utils.getDateFormat(RuntimeEnvironment.getApplication(), "EEEE, d MMMM").format(date.getTime()));
        assertEquals("ср, 4 мар",
                Utils.getDateFormat(RuntimeEnvironment.getApplication(), "EEE, d MMM").format(date.getTime()));
    }
}
