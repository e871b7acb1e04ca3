/*
 * Drives part-details screens opened through PartDetailsTest.openPart and checks the Pictures tab,
 * the CommunityPicsDetailsActivity viewer and picture uploads against the votes, reports, uploads
 * and deletions that the shared backend object records. The private helpers form a chain. row
 * waits until a picture row is filled, and thumbnail and thumbnailWidth read its first cell.
 * viewer taps that cell and builds the activity from the intent it started, and upload answers a
 * started camera or gallery intent with a freshly written PNG. Record counts are read before
 * acting and checked at offsets from them, so earlier tests' records don't disturb the checks.
 */
package com.obnefen.etkamobile.ui.catalog.partDetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obnefen.etkamobile.AppTestCase;
import com.obnefen.etkamobile.R;

import backend.BackendStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Community pictures of a part: the Pictures tab of part details, the picture viewer
 * with its vote, report and delete buttons, and uploads from the phone's camera and gallery apps.
 * Each test leaves the stand-in's pictures, votes and reports as it found them.
 */
public class CommunityPicturesTest extends AppTestCase {

    @Test
    public void picturesTabShowsThreeRowsAndOpensViewerAtPicture() throws Exception {
        // Row 0 of the first illustration's parts list; row 1 of the same illustration is the part
        // without pictures used in the upload test.
        PartDetailsActivity details = PartDetailsTest.openPart(0, 0); // 1K0698151A
        // the stand-in's c1 (OEM) and c2 (mechanic's) are 640 wide, demo's own c3 480; c5, of a
        // category the app doesn't know, is in no row
        assertEquals(640, thumbnailWidth(row(details, R.id.pictures_oem_fragment, 1)));
        // The own row also waits for exactly one laid-out cell whose thumbnail holds a
        // BitmapDrawable.
        assertEquals(480, thumbnailWidth(row(details, R.id.pictures_own_fragment, 1)));
        // the tab's view made anew, as a pager does for a page out of its reach, shows the rows again
        FragmentManager fragments = details.getSupportFragmentManager();
        // The tab is found by its type among the support fragments; get() throws
        // NoSuchElementException if no CommunityPicsFragment is attached.
        Fragment tab = fragments.getFragments().stream().filter(f -> f instanceof CommunityPicsFragment).findFirst().get();
        // Detach then attach, each committed synchronously with commitNow, throws away the
        // fragment's view and builds a new one while the fragment instance stays, so the checks
        // below see only what the rebuilt view fills in.
        fragments.beginTransaction().detach(tab).commitNow();
        fragments.beginTransaction().attach(tab).commitNow();
        assertEquals(View.VISIBLE, details.findViewById(R.id.pictures_own_layout).getVisibility());
        // Looked up anew rather than reused, since the rebuilt view holds new RecyclerViews.
        RecyclerView community = row(details, R.id.pictures_community_fragment, 1);
        assertEquals(640, thumbnailWidth(community));

        // openViewer taps the first thumbnail of the community row and starts the viewer from the
        // intent that tap produced.
        CommunityPicsDetailsActivity viewer = openViewer(details, community);
        // The community thumbnail opens the pager at index 2, so two pages come before it here.
        assertEquals(2, ((ViewPager) viewer.findViewById(R.id.viewPager)).getCurrentItem());
        // Only the end of the category line is fixed: a " | " separator and the community label;
        // the text before it is not checked.
        assertTrue(text(viewer, R.id.textViewCategory).endsWith(" | " + viewer.getString(R.string.textPicturesCommunity)));
        // Starting counts of 3 up and 1 down, which the vote test below moves from.
        assertEquals("3", text(viewer, R.id.badgeCountRateUp));
        assertEquals("1", text(viewer, R.id.badgeCountRateDown));
        // INVISIBLE rather than GONE, so the button keeps its place in the layout while hidden.
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.buttonDeleteImage).getVisibility());
    }

    @Test
    public void voteUpThenDownFollowsTheStandIn() throws Exception {
        CommunityPicsDetailsActivity viewer = communityViewer();
        ImageButton up = viewer.findViewById(R.id.buttonRateUp), down = viewer.findViewById(R.id.buttonRateDown);
        // The first up vote raises the up badge from 3 to 4.
        up.performClick();
        waitUntil("up vote", () -> "4".equals(text(viewer, R.id.badgeCountRateUp)));
        // last() takes the newest record, so votes left by earlier tests don't matter; the record
        // holds picture c2, the user 1000/demo and the direction.
        assertEquals(new BackendStub.Vote("c2", "1000/demo", "up"), last(backend.votes()));
        // getCreatedFromResId reads, from Robolectric's shadow, which drawable resource the
        // button's icon was made from.
        assertEquals(R.drawable.ic_thumb_up_green_24dp, shadowOf(up.getDrawable()).getCreatedFromResId());
        // Switching to down moves the vote: the down badge goes from 1 to 2 and the up badge falls
        // back from 4 to 3.
        down.performClick();
        waitUntil("down vote", () -> "2".equals(text(viewer, R.id.badgeCountRateDown)));
        assertEquals("3", text(viewer, R.id.badgeCountRateUp));
        assertEquals(R.drawable.ic_thumb_up_24dp, shadowOf(up.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_thumb_down_red_24, shadowOf(down.getDrawable()).getCreatedFromResId());
        // the chosen direction pressed again withdraws the vote
        down.performClick();
        // The down badge goes back from 2 to 1 and the newest vote record reads "none".
        waitUntil("vote withdrawn", () -> "1".equals(text(viewer, R.id.badgeCountRateDown)));
        assertEquals("none", last(backend.votes()).vote());
    }

    @Test
    public void reportAsSpamOrInappropriateAndWithdraw() throws Exception {
        CommunityPicsDetailsActivity viewer = communityViewer();
        View blame = viewer.findViewById(R.id.buttonBlame), loading = viewer.findViewById(R.id.layoutPageLoading);
        // Counted first so the reports this test adds are found at offsets from it.
        int before = backend.reports().size();
        blame.performClick();
        // The negative button closes the reason dialog without choosing a reason.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        blame.performClick();
        // The back key also closes the dialog without a choice.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        for (String reason : new String[]{"spam", "inappropriate"}) {
            blame.performClick();
            // Item 0 of the reason list is spam, item 1 is inappropriate.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem("spam".equals(reason) ? 0 : 1);
            // Done once the loading layout is GONE again and the newest report carries the chosen
            // reason.
            waitUntil(reason, () -> loading.getVisibility() == View.GONE && reason.equals(last(backend.reports()).reason()));
            // now the button withdraws the report
            blame.performClick();
            waitUntil("withdrawn", () -> loading.getVisibility() == View.GONE && "none".equals(last(backend.reports()).reason()));
        }
        // Cancel and the back key sent nothing
        assertEquals(before + 4, backend.reports().size());
        // Offset 2 is the third record added, the inappropriate report on picture c2.
        assertEquals(new BackendStub.Report("c2", "1000/demo", "inappropriate", ""), backend.reports().get(before + 2));
    }

    @Test
    public void uploadsFromCameraAndGalleryAppearAndDeletingThemEmptiesThePart() throws Exception {
        // N10461001 has no pictures: what the Pictures tab then shows comes from these uploads
        int before = backend.uploads().size(), deleted = backend.deletions().size();
        PartDetailsActivity details = PartDetailsTest.openPart(0, 1); // N10461001
        details.findViewById(R.id.buttonAddPicture).performClick();
        // Item 0 of the source dialog is the camera; upload checks this through the started
        // intent's action.
        chooseSource(0);
        // the user grants the camera at the app's prompt
        ShadowActivity.PermissionsRequest prompt = shadowOf(details).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, prompt.requestedPermissions[0]);
        // Robolectric doesn't answer the prompt itself: the permission is granted on the shadow
        // application and the result is then handed to the activity directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(prompt.requestedPermissions);
        details.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // A camera upload that waits until the backend holds one more upload than at the start.
        BackendStub.Upload first = upload(details, true, before + 1);
        // The query parameters sent with the upload; later uploads must send the same map.
        Map<String, String> query = first.query();
        assertEquals("N10461001", query.get("partnumber"));
        assertEquals("615-010", query.get("illustration"));
        assertEquals("Android-App", query.get("sourceType"));
        // VIN, brand, epis, market, model code and year joined with spaces and checked in one
        // comparison.
        assertEquals("WVWZZZ1KZ8W000001 Volkswagen 2101 RDW 1K1 2008", query.get("vin") + " " + query.get("brand") + " "
                + query.get("epis") + " " + query.get("market") + " " + query.get("modelCode") + " " + query.get("year"));
        // the stand-in hands back the 40 pixel wide picture the camera made
        assertEquals(40, thumbnailWidth(row(details, R.id.pictures_own_fragment, 1)));
        // once reloaded, its fitting part found again, the screen still says the upload went through
        waitUntil("reloaded", () -> details.findViewById(R.id.layoutPageLoading).getVisibility() == View.GONE);
        // The snackbar text must equal the success message exactly.
        assertEquals(details.getString(R.string.textUploadSuccess), snack(details));

        // Granted beforehand, so the gallery path goes on without a prompt for the test to answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The toolbar menu entry opens the same source dialog as the add-picture button.
        shadowOf(details).clickMenuItem(R.id.action_add_picture);
        // Item 1 is the gallery, checked in upload through the ACTION_PICK action.
        chooseSource(1);
        // The gallery upload sends the same query parameters as the camera upload.
        assertEquals(query, upload(details, false, before + 2).query());
        // The own row now holds two pictures; the viewer's controller is kept so the activity can
        // be recreated.
        ActivityController<CommunityPicsDetailsActivity> shown = viewer(details, row(details, R.id.pictures_own_fragment, 2));
        // i == 0 uploads from the camera and i == 1 from the gallery, this time started from
        // inside the viewer.
        for (int i = 0; i < 2; i++) {
            shadowOf(shown.get()).clickMenuItem(R.id.action_add_picture);
            chooseSource(i);
            // After the recreation, upload answers the camera through shown.get(), the new
            // activity, so the result must still reach an upload after the rotation.
            if (i == 0) {
                // the phone turns while the camera app is open
                shown.recreate();
            }
            // Third and fourth uploads of this test: before + 3, then before + 4.
            assertEquals(query, upload(shown.get(), i == 0, before + 3 + i).query());
            // Copied into a local because the lambda needs an effectively final value: 3 pages
            // after the first upload here, 4 after the second.
            int pictures = 3 + i;
            ViewPager pages = shown.get().findViewById(R.id.viewPager);
            waitUntil("the new picture", () -> pages.getAdapter().getCount() == pictures);
            // The viewer moves to the new picture, the last page: index 2, then 3.
            assertEquals(2 + i, pages.getCurrentItem());
        }
        // Read after the loop, so this is the activity that exists after the recreation.
        CommunityPicsDetailsActivity viewer = shown.get();
        ViewPager pages = viewer.findViewById(R.id.viewPager);

        // "No" keeps the picture; each "Yes" drops one, and the viewer closes with the last
        viewer.findViewById(R.id.buttonDeleteImage).performClick();
        // "No" closes the dialog; the loop below then expects all four pictures still there.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // left runs 3, 2, 1, 0, one confirmed deletion per pass, four in all.
        for (int left = 3; left >= 0; left--) {
            viewer.findViewById(R.id.buttonDeleteImage).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Effectively final copy of left for the lambda.
            int count = left;
            // With left = 3 one deletion has been added and 3 pages remain; with left = 0 all four
            // are gone and the viewer must be finishing instead of showing pages.
            waitUntil("deleted", () -> backend.deletions().size() == deleted + 4 - count
                    && (count == 0 ? viewer.isFinishing() : pages.getAdapter().getCount() == count));
        }
        // The picture ids of this test's four uploads.
        List<String> uploaded = new ArrayList<>();
        backend.uploads().subList(before, before + 4).forEach(u -> uploaded.add(u.pictureId()));
        // Compared as sets, so the order of the deletions need not follow the order of the
        // uploads.
        assertEquals(new HashSet<>(uploaded), new HashSet<>(backend.deletions().subList(deleted, deleted + 4)));

        // The two activities were built separately, so the viewer's result code and intent are
        // handed to the details screen by hand.
        shadowOf(details).receiveResult(viewer.getIntent(), shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        // With no pictures left the own row's fragment is removed and the add-picture button shows
        // again.
        waitUntil("no pictures left", () -> details.findViewById(R.id.pictures_own_fragment) == null
                && details.findViewById(R.id.buttonAddPicture).getVisibility() == View.VISIBLE);
    }

    // --- the phone's own apps, and the screens' rows

    /**
     * A row of the Pictures tab (the only tab of these parts), once it lists that many pictures
     * with thumbnails.
     */
    private static RecyclerView row(PartDetailsActivity details, int row, int count) throws Exception {
        // A one-element array lets the lambda hand the found list out, since it can't assign a
        // local.
        RecyclerView[] list = new RecyclerView[1];
        // Waits until all of these hold: the row's fragment exists, its list exists, the adapter
        // and the laid-out children both number count, and the first thumbnail holds a
        // BitmapDrawable, which thumbnailWidth casts to.
        waitUntil("picture row", () -> {
            // Null while the tab has not yet added this row's fragment.
            View fragment = details.findViewById(row);
            list[0] = fragment == null ? null : fragment.findViewById(R.id.pictures_list);
            return list[0] != null && list[0].getAdapter().getItemCount() == count && list[0].getChildCount() == count
                    && thumbnail(list[0]).getDrawable() instanceof BitmapDrawable;
        });
        return list[0];
    }

    private static ImageView thumbnail(RecyclerView row) {
        // The holder at position 0 is taken and its itemView cast to ImageView; row makes sure the
        // cells are laid out, or the holder could be null.
        return (ImageView) row.findViewHolderForAdapterPosition(0).itemView;
    }

    private static int thumbnailWidth(RecyclerView row) {
        // Pixel width of the loaded bitmap, for example 40 for the 40×30 PNG that upload writes.
        return ((BitmapDrawable) thumbnail(row).getDrawable()).getBitmap().getWidth();
    }

    private static CommunityPicsDetailsActivity openViewer(PartDetailsActivity details, RecyclerView row) throws Exception {
        // Only the activity is needed here, not its controller.
        return viewer(details, row).get();
    }

    private static ActivityController<CommunityPicsDetailsActivity> viewer(PartDetailsActivity details, RecyclerView row) throws Exception {
        // The tap makes the details screen start an intent, which is read back and used to build
        // the viewer.
        thumbnail(row).performClick();
        // setup() takes the viewer through create, start and resume; the controller is returned so
        // a caller can recreate it.
        return Robolectric.buildActivity(CommunityPicsDetailsActivity.class, nextStartedActivity(details)).setup();
    }

    /** The viewer at the picture of the mechanic's, which the demo user may vote on and report. */
    private static CommunityPicsDetailsActivity communityViewer() throws Exception {
        PartDetailsActivity details = PartDetailsTest.openPart(0, 0); // 1K0698151A
        // The community row of 1K0698151A lists one picture, which opens at page index 2.
        return openViewer(details, row(details, R.id.pictures_community_fragment, 1));
    }

    private static void chooseSource(int item) {
        // Clicks an item of the newest alert dialog: 0 for the camera, 1 for the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /**
     * Answers the camera or gallery app the activity started with a picture the test made, and
     * returns the upload that then reaches the stand-in.
     */
    private static BackendStub.Upload upload(Activity activity, boolean camera, int uploads) throws Exception {
        // The camera or gallery intent that the activity just started.
        Intent app = nextStartedActivity(activity);
        // ACTION_IMAGE_CAPTURE for the camera, ACTION_PICK for the gallery.
        assertEquals(camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK, app.getAction());
        // For the camera the picture goes to the Uri the app put in EXTRA_OUTPUT. For the gallery
        // the test picks its own file, gallery.png under the external Pictures folder, through the
        // FileProvider authority package name + ".provider".
        Uri picture = camera ? app.getParcelableExtra(MediaStore.EXTRA_OUTPUT) : FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".provider", new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "gallery.png"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 40×30 ARGB bitmap as PNG; PNG is lossless, so the quality argument of 100 is
        // ignored.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // try-with-resources closes the stream before the result is delivered, so the file is
        // complete when the app reads it.
        try (OutputStream out = activity.getContentResolver().openOutputStream(picture)) {
            out.write(png.toByteArray());
        }
        // A camera result carries no data intent; a gallery result carries the picture's Uri as
        // its data.
        shadowOf(activity).receiveResult(app, Activity.RESULT_OK, camera ? null : new Intent().setData(picture));
        // uploads is the total number expected, not an increment.
        waitUntil("upload", () -> backend.uploads().size() == uploads);
        BackendStub.Upload upload = last(backend.uploads());
        // The uploaded size must equal the PNG's byte count.
        assertEquals(png.size(), upload.size());
        return upload;
    }

    private static String text(Activity activity, int id) {
        // getText returns a CharSequence, turned into a String for comparison.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static <T> T last(List<T> list) {
        // Throws IndexOutOfBoundsException on an empty list.
        return list.get(list.size() - 1);
    }
}
