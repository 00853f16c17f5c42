/*
 * Inserts rows through the ContentResolver into the in-memory provider at DATA, then checks what
 * readContentProvider reports. The status is OK with flags from the first row, NO_DATA when there
 * are no rows, and ERROR: followed by the exception when a value will not parse.
 */
package com.dranerex.dominodreams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.dranerex.dominodreams.SidekickExperimentInfoReader.SidekickExperimentInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SidekickExperimentInfoReaderTest {

    private static final Uri DATA = Uri.parse("content://com.dranerex.dominodreams.gpdeku.contentprovider0/sidekickexperimentdata");

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readsTheFlagsOfTheFirstRow() {
        // The second row holds the opposite flags, so the expected values prove that only the
        // first row is read.
        insert(1, 0, 1);
        insert(0, 1, 0);

        SidekickExperimentInfo info = new SidekickExperimentInfoReader(context).readContentProvider();
        assertEquals("OK", info.getStatus());
        assertTrue(info.getInTreatment());
        assertFalse(info.getInControl());
        assertTrue(info.getSidekickRendered());
    }

    @Test
    public void noRowGivesNoDataAndOnlyOneCountsAsTrue() {
        // The provider is empty here because no insert has run yet in this test.
        assertEquals("NO_DATA", new SidekickExperimentInfoReader(context).readContentProvider().getStatus());

        // 2 and -1 are expected to read as false, which shows that only exactly 1 counts as true.
        insert(2, 1, -1);
        SidekickExperimentInfo info = new SidekickExperimentInfoReader(context).readContentProvider();
        assertEquals("OK", info.getStatus());
        assertFalse(info.getInTreatment());
        assertTrue(info.getInControl());
        assertFalse(info.getSidekickRendered());
    }

    @Test
    public void unreadableValueGivesError() {
        // A string where a number is expected must end in a NumberFormatException status.
        insert("yes", 0, 0);
        SidekickExperimentInfo info = new SidekickExperimentInfoReader(context).readContentProvider();
        // Passing the status as the message shows the actual value when the prefix does not match.
        assertTrue(info.getStatus(), info.getStatus().startsWith("ERROR:java.lang.NumberFormatException"));
        // On error, the flags are expected to stay false.
        assertFalse(info.getInTreatment());
    }

    private void insert(Object inTreatment, int inControl, int sidekickRendered) {
        ContentValues values = new ContentValues();
        // putObject accepts either the String or the Integer passed in, so one helper covers both
        // the readable and the unreadable case.
        values.putObject("in_treatment", inTreatment);
        values.put("in_control", inControl);
        values.put("sidekick_rendered", sidekickRendered);
        context.getContentResolver().insert(DATA, values);
    }
}
