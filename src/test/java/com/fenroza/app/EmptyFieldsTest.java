/*
 * Checks two forms whose empty-field checks decide what reaches the local REST server. The
 * report-issue screen is reached from the launcher after the sign-in button raises a toast. Its
 * submit button is enabled only when the chosen issue's fields are filled, and the stored feedback
 * must carry the email and the typed text. The onboarding post screen is opened with the extras
 * the favourites chooser passes. A first tap with an empty description only turns the button into
 * POST, and a second tap with text stores exactly one post by the signed-in user.
 */
package com.fenroza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenroza.app.features.login.ReportIssueActivity;
import com.fenroza.app.features.onboarding.OnboardingMCPPostActivity;
import com.fenroza.server.LocalServers;
import com.fenroza.server.RestServer;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Fields start empty, so the screens' checks for an empty field hold what the user typed. */
@RunWith(RobolectricTestRunner.class)
public class EmptyFieldsTest {

    private RestServer server;

    @Before
    public void startServers() throws Exception {
        server = LocalServers.start();
    }

    @Test
    public void anIssueReportedAtSignInNeedsTheIssueAndAnEmail() throws Exception {
        Activity launcher = Screens.launch();
        launcher.findViewById(R.id.fb_login_button).performClick();
        // The issues link is tapped only after the sign-in attempt has shown its toast.
        Waits.until(5000, true, () -> ShadowToast.getTextOfLatestToast() != null);
        launcher.findViewById(R.id.alt_tv_facing_issues).performClick();
        Activity report = Screens.next(launcher, ReportIssueActivity.class);
        View noAccount = report.findViewById(R.id.linear_layout_report_issue_no_fb_account);
        Screens.assertDrawn(noAccount);
        View submit = report.findViewById(R.id.activity_report_issue_submit);

        Screens.tap(noAccount);
        // The no-account issue needs an email, so submit stays off until one is typed.
        assertFalse(submit.isEnabled());
        ((EditText) report.findViewById(R.id.activity_report_issue_email)).setText("ana@example.com");
        assertTrue(submit.isEnabled());
        Screens.tap(report.findViewById(R.id.linear_layout_report_issue_login_failed));
        // The login-failed issue needs its own text, so choosing it turns submit off again.
        assertFalse(submit.isEnabled());
        ((EditText) report.findViewById(R.id.edittext_report_issue_login_failed)).setText("Stuck after the Facebook page");
        Screens.tap(submit);
        Waits.until(5000, true, () -> !server.store.all("reports").isEmpty());
        String sent = server.store.all("reports").get(0).get("feedback").getAsString();
        // The whole feedback string is the failure message, so a mismatch shows what was actually
        // sent.
        assertTrue(sent, sent.contains("ana@example.com") && sent.endsWith(":-Stuck after the Facebook page"));
    }

    @Test
    public void theFirstPostsFirstTapWithAnEmptyFieldOnlyAsksForIt() throws Exception {
        JsonObject me = TestUsers.signIn("Ana");
        // As the favourites chooser opens it for the first search result picked.
        Activity post = Screens.open(new Intent(RuntimeEnvironment.getApplication(), OnboardingMCPPostActivity.class)
                .putExtra("image", "").putExtra("title", "Ichiran").putExtra("interest", "7").putExtra("search", "ramen"));
        View next = post.findViewById(R.id.ll_next);
        Screens.assertDrawn(post.findViewById(R.id.description_edit_text));

        Screens.tap(next);
        // A tap with an empty description sends nothing; it only relabels the button POST.
        assertEquals("POST", ((TextView) post.findViewById(R.id.button_text)).getText().toString());
        ((EditText) post.findViewById(R.id.description_edit_text)).setText("The broth is rich");
        Screens.tap(next);
        Waits.until(5000, true, () -> server.store.all("posts").stream()
                .anyMatch(row -> row.get("created_by").toString().contains(me.get("id").getAsString())));
        JsonObject sent = server.store.all("posts").get(0);
        // A single post shows that the first, empty tap sent nothing.
        assertEquals(1, server.store.all("posts").size());
        assertEquals("The broth is rich", sent.get("text").getAsString());
    }
}
