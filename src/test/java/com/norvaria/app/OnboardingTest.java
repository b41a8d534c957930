/*
 * Robolectric tests for the first-run flow: the launcher entry, the consent dialog over the
 * tutorial, paging and skipping the tutorial, the terms dialog callbacks, the location permission
 * screen, and the permission and location checks. Tests open the tutorial through launchTutorial
 * and act on dialogs with click and on activity views with the inherited tap. After each action
 * the main looper is drained, so posted work has run before anything is asserted. The
 * tutorial-seen flag in AppUtils carries state between screens. Done and skip set it, and setting
 * it before launch sends a returning user straight on.
 */
package com.norvaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.norvaria.app.ble.RxBleManager;
import com.norvaria.app.ui.activities.PermissionActivity;
import com.norvaria.app.ui.activities.PrivacyActivity;
import com.norvaria.app.ui.activities.ScanActivity;
import com.norvaria.app.ui.activities.ServiceTitleActivity;
import com.norvaria.app.ui.activities.TutorialActivity;
import com.norvaria.app.ui.fragments.TutorialFragment;
import com.norvaria.app.ui.views.TermsDialog;
import com.norvaria.app.utils.AppUtils;
import com.norvaria.app.utils.LocationUtils;
import com.norvaria.app.utils.PermissionsUtils;
import com.polidea.rxandroidble2.RxBleClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

public class OnboardingTest extends AppHarness {

    /**
     * Gets the app's launch intent from the package manager and asserts it targets
     * TutorialActivity before launching with that intent. Every test that uses this helper
     * therefore fails early if the manifest's launcher entry moves to another activity. If the
     * package has no launcher, getLaunchIntentForPackage returns null and the test fails on
     * getComponent.
     */
    private TutorialActivity launchTutorial() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(TutorialActivity.class.getName(), launcher.getComponent().getClassName());
        return launch(TutorialActivity.class, launcher);
    }

    /**
     * Clicks a view inside a dialog's window by id, then idles the main looper. Whatever the click
     * posts, such as a dismissal, an activity start or a finish, has run before the caller
     * asserts.
     */
    private static void click(Dialog dialog, int id) {
        dialog.getWindow().getDecorView().findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheFirstTutorialPageUnderTheConsentDialog() {
        TutorialActivity tutorial = launchTutorial();

        // The BLE manager singleton must already report the client as READY when the tutorial
        // first shows.
        assertEquals(RxBleClient.State.READY, RxBleManager.getInstance().getCurrentBluetoothState());
        TextView consent = shownDialog().getWindow().getDecorView().findViewById(R.id.tv_content);
        // The consent text is only checked for the 《 bracket, so rewording the rest of the text
        // does not break this test.
        assertTrue(consent.getText().toString().contains("《"));
        assertEquals(0, ((ViewPager) tutorial.findViewById(R.id.vp_tutorial)).getCurrentItem());
        // pageTexts reads every page that has a view, and a ViewPager can create pages next to the
        // current one. This line only proves the first title is among them; the index check above
        // pins the current page.
        assertTrue(pageTexts(tutorial).contains(app.getString(R.string.feature_title_1)));
    }

    /**
     * Adds the title and then the description of each TutorialFragment whose view exists.
     * Fragments without a view are skipped, so the list holds two entries per created page, in
     * fragment manager order.
     */
    private static List<String> pageTexts(TutorialActivity tutorial) {
        List<String> texts = new ArrayList<>();
        for (Fragment fragment : tutorial.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TutorialFragment && fragment.getView() != null) {
                texts.add(((TextView) fragment.getView().findViewById(R.id.tutorial_title)).getText().toString());
                texts.add(((TextView) fragment.getView().findViewById(R.id.tutorial_description)).getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void nextWalksFourPagesAndDoneMarksTheTutorialSeen() {
        TutorialActivity tutorial = launchTutorial();
        // Agreeing first dismisses the consent dialog (the consent links test below shows this)
        // before the pager is driven.
        click(shownDialog(), R.id.tv_agree);
        ViewPager pager = tutorial.findViewById(R.id.vp_tutorial);
        // Each Next tap moves one page forward. Starting at index 0, three taps reach index 3, the
        // fourth and last page, which the checks below examine.
        for (int page = 1; page < 4; page++) {
            tap(tutorial, R.id.ll_next_button);
            assertEquals(page, pager.getCurrentItem());
        }

        // On the last page the Next label reads done. Skip is INVISIBLE, not GONE, so it still
        // takes its space in the layout.
        assertEquals(app.getString(R.string.done), ((TextView) tutorial.findViewById(R.id.tv_next)).getText().toString());
        assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.ll_skip_button).getVisibility());
        assertTrue(pageTexts(tutorial).contains(app.getString(R.string.feature_description_4)));
        // A Next tap on the last page ends the tutorial. It marks the tutorial seen, starts
        // ScanActivity and finishes the tutorial.
        tap(tutorial, R.id.ll_next_button);
        assertTrue(AppUtils.isTutorialSeen(app));
        assertStarted(tutorial, ScanActivity.class);
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void skipWithoutLocationPermissionOpensThePermissionScreen() {
        // Denying fine location before launch makes skip lead to PermissionActivity instead of
        // ScanActivity. Skipping still marks the tutorial seen.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TutorialActivity tutorial = launchTutorial();
        click(shownDialog(), R.id.tv_agree);

        tap(tutorial, R.id.ll_skip_button);

        assertTrue(AppUtils.isTutorialSeen(app));
        assertStarted(tutorial, PermissionActivity.class);
    }

    @Test
    public void aReturningUserGoesStraightOn() {
        // With the seen flag set before launch, the tutorial starts ScanActivity and never shows
        // the consent dialog.
        AppUtils.setTutorialSeen(app, true);

        TutorialActivity tutorial = launchTutorial();

        assertNull(shownDialog());
        assertStarted(tutorial, ScanActivity.class);
    }

    @Test
    public void consentLinksOpenTheirScreensAndAgreeClosesOnlyTheDialog() {
        TutorialActivity tutorial = launchTutorial();
        Dialog consent = shownDialog();
        TextView content = consent.getWindow().getDecorView().findViewById(R.id.tv_content);
        // The spans come back in text order. The test relies on the first opening the service
        // terms and the second opening the privacy screen, so swapping the links in the string
        // breaks it.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);

        links[0].onClick(content);
        assertStarted(tutorial, ServiceTitleActivity.class);
        links[1].onClick(content);
        assertStarted(tutorial, PrivacyActivity.class);
        click(consent, R.id.tv_agree);

        // Agree dismisses only the dialog; the tutorial keeps running. After a pause and a resume
        // the dialog does not come back, so the agreement outlasts that lifecycle.
        assertFalse(consent.isShowing());
        assertFalse(tutorial.isFinishing());
        pauseAndResume(tutorial);
        assertNull(shownDialog());
    }

    @Test
    public void consentCancelClosesTheTutorial() {
        TutorialActivity tutorial = launchTutorial();
        Dialog consent = shownDialog();

        // Cancel dismisses the dialog and also finishes the tutorial, unlike agree.
        click(consent, R.id.tv_cancel);

        assertFalse(consent.isShowing());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void termsDialogShowsLinksAndReportsTheChoice() {
        TutorialActivity host = launchTutorial();
        // Callbacks are recorded in order, so the final assertion checks both which callbacks
        // fired and their order.
        List<String> calls = new ArrayList<>();
        TermsDialog.TermsDialogListener listener = new TermsDialog.TermsDialogListener() {
            @Override
            public void onAgree() {
                calls.add("agree");
            }

            @Override
            public void onNotToUse() {
                calls.add("not to use");
            }
        };

        TermsDialog terms = TermsDialog.newInstance(listener);
        terms.show(host.getSupportFragmentManager(), "terms");
        // DialogFragment.show only commits a fragment transaction. Idling runs it, so getDialog
        // returns the created dialog.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) terms.getDialog();
        TextView text = dialog.findViewById(R.id.dialog_text);
        // The text must carry at least one URLSpan, meaning real links rather than plain text.
        assertTrue(((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length > 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A second instance with the same listener, under its own tag, is used to check the
        // negative button separately.
        TermsDialog again = TermsDialog.newInstance(listener);
        again.show(host.getSupportFragmentManager(), "again");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((AlertDialog) again.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Positive must map to onAgree and negative to onNotToUse, exactly once each. Any extra
        // callback from either click would make the lists differ.
        assertEquals(List.of("agree", "not to use"), calls);
    }

    @Test
    public void permissionButtonAsksForLocationAndAGrantOpensScanning() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PermissionActivity permission = launch(PermissionActivity.class);

        tap(permission, R.id.rl_request_button);

        // The shadow keeps the last permission request. Its request code and permissions are
        // passed back to onRequestPermissionsResult below to stand in for the user's answer.
        ShadowActivity.PermissionsRequest request = shadowOf(permission).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION), List.of(request.requestedPermissions));
        shadowOf(permission).getNextStartedActivity(); // the system's permission prompt
        // A denial for that request code starts nothing, so the next started activity is null.
        permission.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(permission).getNextStartedActivity());
        // The same request code answered with a grant starts ScanActivity.
        permission.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertStarted(permission, ScanActivity.class);
    }

    @Test
    public void permissionAndLocationChecks() {
        // hasPermissions is true only when every listed permission is granted. Denying just
        // BLUETOOTH turns it false.
        assertTrue(PermissionsUtils.hasPermissions(app, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH));
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH);
        assertFalse(PermissionsUtils.hasPermissions(app, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH));

        // isLocationEnabled follows the LOCATION_MODE secure setting written here: OFF gives false
        // and HIGH_ACCURACY gives true.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        assertFalse(LocationUtils.isLocationEnabled(app));
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        assertTrue(LocationUtils.isLocationEnabled(app));
    }
}
