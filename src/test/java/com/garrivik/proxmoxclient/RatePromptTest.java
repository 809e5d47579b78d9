/*
 * Checks the rate prompt shown by MainActivity for an install more than a day old. Four stars lead
 * to a question, and answering yes opens the store page. Three stars lead to a thank-you instead.
 * Either way the DB setting asked_rate becomes "TRUE", which stops the prompt on later starts
 * until the setting is removed.
 */
package com.garrivik.proxmoxclient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.RatingBar;

import com.garrivik.proxmoxclient.activity.MainActivity;
import com.garrivik.proxmoxclient.helpers.DBHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rate prompt a day after install. */
public class RatePromptTest extends AppTestBase {

    /**
     * Answers the rating dialog with that many stars and returns whichever dialog comes next.
     */
    private AlertDialog rate(float stars) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.rate_experience), shadowOf(dialog).getMessage().toString());
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(stars);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void rateDialogLeadsToStoreOrThanksAndIsAskedOnce() {
        // 25 hours is past the one-day threshold.
        installedHoursAgo(25);
        MainActivity activity = start();
        // Four stars lead to the question about rating in the store.
        AlertDialog question = rate(4);
        assertEquals(context.getString(R.string.question_rate), shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent opens this app's own package id.
        assertEquals("market://details?id=" + context.getPackageName(), store.getDataString());
        DBHelper dbHelper = new DBHelper(context);
        assertEquals("TRUE", dbHelper.getSettingsValue("asked_rate"));

        start();
        // The same dialog object is still the latest, so this start showed no new prompt.
        assertSame(question, ShadowAlertDialog.getLatestAlertDialog());

        // Removing the flag makes the next start ask again.
        dbHelper.removeSetting("asked_rate");
        start();
        // Three stars lead to a thank-you and start no store activity, yet the flag is still set.
        AlertDialog thanks = rate(3);
        assertEquals(context.getString(R.string.thank_rate), shadowOf(thanks).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("TRUE", dbHelper.getSettingsValue("asked_rate"));
        dbHelper.close();
    }
}
