/*
 * Reads three experiment flags from a content provider in this app's own package and wraps them,
 * or a failure reason, in an immutable SidekickExperimentInfo. readContentProvider first resolves
 * the authority and checks which package owns the provider. It then queries one fixed URI, reads
 * only the first row, and turns each integer column into a boolean. Every failure path, including
 * any thrown Throwable, returns an info object with all flags false and a status naming the cause.
 * Callers therefore compare getStatus with OK instead of catching exceptions.
 */
package com.dranerex.dominodreams;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class SidekickExperimentInfoReader {
  private static final String TAG = "SidekickExperimentInfo";

  private static final String URI_PATH = "sidekickexperimentdata";
  /**
   * The authority is the app's package name plus this suffix, so the provider must be declared
   * with exactly that authority.
   */
  private static final String AUTHORITY_SUFFIX = ".gpdeku.contentprovider0";

  // Column names
  private static final String COL_IN_TREATMENT = "in_treatment";
  private static final String COL_IN_CONTROL = "in_control";
  private static final String COL_SIDEKICK_RENDERED = "sidekick_rendered";

  private static final String STATUS_OK = "OK";

  /**
   * Columns requested from the provider; the same three names are later resolved with
   * getColumnIndexOrThrow.
   */
  private static final String[] PROJECTION = {
      COL_IN_TREATMENT,
      COL_IN_CONTROL,
      COL_SIDEKICK_RENDERED
  };

  private final Context applicationContext;

  public SidekickExperimentInfoReader(Context context) {
    // Keeps the application context so that an activity passed in is not held on to.
    this.applicationContext = context.getApplicationContext();
  }

  public SidekickExperimentInfo readContentProvider() {
    final ContentResolver contentResolver = applicationContext.getContentResolver();
    final String authority = applicationContext.getPackageName() + AUTHORITY_SUFFIX;
    try {
      // First, check if provider exists and package is installed and enabled
      final PackageManager pm = applicationContext.getPackageManager();
      // resolveContentProvider returns null when no provider with this authority is available,
      // which gives the NO_PROVIDER status.
      final ProviderInfo providerInfo = pm.resolveContentProvider(authority, 0);

      if (providerInfo == null) {
        Log.w(TAG, "No provider found for authority: " + authority);
        return new SidekickExperimentInfo("NO_PROVIDER:" + authority);
      }

      final String packageName = providerInfo.packageName;
      // Refuses a provider owned by another package, so only this app's own provider is read.
      if (!applicationContext.getPackageName().equals(packageName)) {
        Log.e(TAG, "Unexpected provider package for " + authority + ": " + packageName +
            ". Expected: " + applicationContext.getPackageName() + ". Returning empty result.");
        return new SidekickExperimentInfo("PACKAGE_MISMATCH:" + packageName);
      }

      // Build the Uri for content://<package>.gpdeku.contentprovider0/sidekickexperimentdata
      final Uri contentUri = Uri.parse("content://" + authority + "/" + URI_PATH);

      final Cursor cursor = contentResolver.query(contentUri, PROJECTION, null, null, null);
      if (cursor == null) {
        Log.i(TAG, "Query returned null cursor for " + contentUri);
        return new SidekickExperimentInfo("NULL_CURSOR");
      }

      try {
        // Only the first row is read: an empty cursor gives NO_DATA, and any further rows are
        // ignored.
        if (!cursor.moveToFirst()) {
          Log.i(TAG, "No data found at " + contentUri);
          return new SidekickExperimentInfo("NO_DATA");
        }

        // Resolve column indices (maintaining order from projection, but resolving once)
        int iTreat = cursor.getColumnIndexOrThrow(COL_IN_TREATMENT);
        int iCtrl = cursor.getColumnIndexOrThrow(COL_IN_CONTROL);
        int iRend = cursor.getColumnIndexOrThrow(COL_SIDEKICK_RENDERED);

        // Only exactly 1 counts as true; for example, 2 or -1 give false.
        final boolean inTreatment = cursor.getInt(iTreat) == 1;
        final boolean inControl = cursor.getInt(iCtrl) == 1;
        final boolean sidekickRendered = cursor.getInt(iRend) == 1;

        Log.i(TAG, "SidekickExperimentInfo read: inTreatment=" + inTreatment +
            ", inControl=" + inControl + ", sidekickRendered=" + sidekickRendered);

        return new SidekickExperimentInfo(inTreatment, inControl, sidekickRendered);
      } finally {
        // Closes the cursor on every exit from the inner block, including the NO_DATA return and
        // any exception.
        cursor.close();
      }
    } catch (Throwable t) {
      // Catching Throwable turns any failure, such as a SecurityException from the query, into a
      // status of ERROR: followed by the throwable's toString.
      Log.e(TAG, "Error querying content provider", t);
      return new SidekickExperimentInfo("ERROR:" + t);
    }
  }

  // Data class to hold the result
  public static final class SidekickExperimentInfo {
    /**
     * All fields are final, so an instance never changes after it is built.
     */
    private final boolean inTreatment;
    private final boolean inControl;
    private final boolean sidekickRendered;
    private final String status;

    /**
     * Success constructor: the status is always OK.
     */
    public SidekickExperimentInfo(boolean inTreatment, boolean inControl, boolean sidekickRendered) {
      this.inTreatment = inTreatment;
      this.inControl = inControl;
      this.sidekickRendered = sidekickRendered;
      this.status = STATUS_OK;
    }

    /**
     * Failure constructor: all flags are false and the status carries the cause, such as
     * NULL_CURSOR or NO_PROVIDER: followed by the authority.
     */
    public SidekickExperimentInfo(String status) {
      this.inTreatment = false;
      this.inControl = false;
      this.sidekickRendered = false;
      this.status = status;
    }

    public boolean getInTreatment() { return inTreatment; }
    public boolean getInControl() { return inControl; }
    public boolean getSidekickRendered() { return sidekickRendered; }
    public String getStatus() { return status; }
  }
}
