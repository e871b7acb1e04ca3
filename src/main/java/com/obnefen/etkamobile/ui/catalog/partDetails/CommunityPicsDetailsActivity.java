/*
 * Shows a part's pictures as swipeable full-screen pages and lets the user vote on, report, delete
 * or upload pictures. The picture list comes from the launching intent and is held in one field
 * that the pager adapter, the button setup and the three per-picture tasks all read and change in
 * place. Each page change redraws the buttons for that picture through setupButtons. Each task
 * that succeeds replaces, removes or adds an entry, redraws the screen and sets a result with
 * "refreshNeeded" so the caller can reload. Uploads go from the options menu to a source dialog,
 * then the camera or gallery, then onActivityResult, then UploadTask.
 */
package com.obnefen.etkamobile.ui.catalog.partDetails;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.catalog.PartDetailsModel;
import com.obnefen.etkamobile.data.model.catalog.community.CommunityPicture;
import com.obnefen.etkamobile.data.model.catalog.community.PictureCategory;
import com.obnefen.etkamobile.data.model.web.BaseRequest;
import com.obnefen.etkamobile.data.model.web.BaseResponse;
import com.obnefen.etkamobile.data.model.web.CommunityBlameRequest;
import com.obnefen.etkamobile.data.model.web.CommunityBlameResponse;
import com.obnefen.etkamobile.data.model.web.CommunityDeleteRequest;
import com.obnefen.etkamobile.data.model.web.CommunityUploadRequest;
import com.obnefen.etkamobile.data.model.web.CommunityUploadResponse;
import com.obnefen.etkamobile.data.model.web.CommunityVoteRequest;
import com.obnefen.etkamobile.data.model.web.CommunityVoteResponse;
import com.obnefen.etkamobile.data.webbackend.BaseHttpTask;
import com.obnefen.etkamobile.ui.BaseActivity;
import com.obnefen.etkamobile.util.EtkaProgressBarDialog;
import com.obnefen.etkamobile.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Pager screen for one part's pictures; the list, its current page and the upload URL all come
 * from intent extras read in onCreate.
 */
public class CommunityPicsDetailsActivity extends BaseActivity {

    private SliderAdapter adapter;
    /**
     * Shared list behind the pager; SliderAdapter reads and edits it directly, and tasks replace
     * entries by position.
     */
    private List<CommunityPicture> communityPicsItems = new ArrayList<>();
    private EtkaProgressBarDialog progressBar;
    private int progress;
    private PartDetailsModel partDetailsModel;
    private UploadTask uploadFileTask;
    private BlameTask blameTask;
    private DeleteFileTask deleteFileTask;
    private VoteTask voteTask;
    /**
     * Content URI the camera app writes into; kept here, and saved across recreation, because it
     * is read again in onActivityResult.
     */
    private Uri lastTakenPhotoUri;
    private boolean uploadTaskRunning;
    private String uploadUrl = "";
    private TextView badgeCountVoteUp;
    private TextView badgeCountVoteDown;
    private ImageButton buttonVoteUp;
    private ImageButton buttonVoteDown;
    private ImageButton buttonDelete;
    private ImageButton buttonBlame;
    private int indexToDisplayOnStart;
    private ViewPager viewPager;
    /**
     * Kept so the adapter can call onPageSelected itself after it rebuilds the pager.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    private TabLayout indicator;
    TextView textViewCategory;
    LinearLayout ratingsLayout;

    /**
     * Redraws the report, vote and delete controls for the picture at itemPosition. Each click
     * listener captures that picture and position, so it must run again whenever the entry is
     * replaced or the page changes.
     */
    private void setupButtons(int itemPosition) {
        CommunityPicture item = communityPicsItems.get(itemPosition);
        //buttonBlame
        if (!item.isBlameable()) {
            // INVISIBLE rather than GONE keeps the other buttons where they are.
            buttonBlame.setVisibility(View.INVISIBLE);
        } else if (item.isBlamedByUser()) {
            buttonBlame.setVisibility(View.VISIBLE);
            buttonBlame.setImageDrawable(getResources().getDrawable(R.drawable.ic_report_problem_red_24dp));
            // A report that is already active is withdrawn at once with no dialog.
            buttonBlame.setOnClickListener(v -> {
                unBlame(item, itemPosition);
            });
        } else {
            buttonBlame.setVisibility(View.VISIBLE);
            buttonBlame.setImageDrawable(getResources().getDrawable(R.drawable.ic_report_problem_dark_24dp));
            buttonBlame.setOnClickListener(v -> {
                blame(item, itemPosition);
            });
        }
        //buttonVoteUp/Down
        if (!item.isRateable()) {
            buttonVoteDown.setVisibility(View.INVISIBLE);
            buttonVoteDown.setEnabled(false);
            buttonVoteUp.setVisibility(View.INVISIBLE);
            buttonVoteUp.setEnabled(false);
            badgeCountVoteDown.setVisibility(View.INVISIBLE);
            badgeCountVoteUp.setVisibility(View.INVISIBLE);
        } else {
            buttonVoteDown.setVisibility(View.VISIBLE);
            buttonVoteDown.setEnabled(true);
            buttonVoteDown.setOnClickListener(v -> {
                // Pressing the thumb that matches the user's own vote sends "none" and withdraws
                // it; otherwise the vote switches to this direction.
                if (item.getOwnVote().equals("down")) {
                    vote(item, "none", itemPosition);
                } else {
                    vote(item, "down", itemPosition);
                }
            });

            buttonVoteUp.setVisibility(View.VISIBLE);
            buttonVoteUp.setEnabled(true);
            buttonVoteUp.setOnClickListener(v -> {
                if (item.getOwnVote().equals("up")) {
                    vote(item, "none", itemPosition);
                } else {
                    vote(item, "up", itemPosition);
                }
            });

            //votes found
            if (item.getDownVotes() > 0) {
                // The badge is hidden when the only vote is the user's own. Example: 1 down vote
                // with own vote "down" hides it; 2 down votes with own vote "down" shows "2".
                if (!(item.getDownVotes() == 1 && item.getOwnVote().equals("down"))) {
                    badgeCountVoteDown.setText(String.valueOf(item.getDownVotes()));
                    badgeCountVoteDown.setVisibility(View.VISIBLE);
                } else {
                    badgeCountVoteDown.setVisibility(View.INVISIBLE);
                }
            } else {
                badgeCountVoteDown.setVisibility(View.INVISIBLE);
            }

            if (item.getUpVotes() > 0) {
                if (!(item.getUpVotes() == 1 && item.getOwnVote().equals("up"))) {
                    badgeCountVoteUp.setText(String.valueOf(item.getUpVotes()));
                    badgeCountVoteUp.setVisibility(View.VISIBLE);
                } else {
                    badgeCountVoteUp.setVisibility(View.INVISIBLE);
                }
            } else {
                badgeCountVoteUp.setVisibility(View.INVISIBLE);
            }

            //mark own vote. green for up, red for down
            if (item.getOwnVote().equals("up")) {
                buttonVoteUp.setImageDrawable(getResources().getDrawable(R.drawable.ic_thumb_up_green_24dp));
                buttonVoteDown.setImageDrawable(getResources().getDrawable(R.drawable.ic_thumb_down_black_24dp));
            } else if (item.getOwnVote().equals("down")) {
                buttonVoteDown.setImageDrawable(getResources().getDrawable(R.drawable.ic_thumb_down_red_24));
                buttonVoteUp.setImageDrawable(getResources().getDrawable(R.drawable.ic_thumb_up_24dp));
            } else if (item.getOwnVote().equals("none")) {
                buttonVoteDown.setImageDrawable(getResources().getDrawable(R.drawable.ic_thumb_down_black_24dp));
                buttonVoteUp.setImageDrawable(getResources().getDrawable(R.drawable.ic_thumb_up_24dp));
            }
        }

        //buttonDel
        if (!item.isDeletable()) {
            buttonDelete.setVisibility(View.INVISIBLE);
            buttonDelete.setEnabled(false);
        } else {
            buttonDelete.setVisibility(View.VISIBLE);
            buttonDelete.setEnabled(true);
            // The click handler deletes the picture captured here, but DeleteFileTask later
            // removes whatever page is current when the response arrives.
            buttonDelete.setOnClickListener(v -> {
                deleteFile(item);
            });
        }
    }

    /**
     * Sends a report with reason "none" and an empty message to clear the user's earlier report.
     */
    private void unBlame(CommunityPicture picToBlame, int itemPosition) {
        CommunityBlameRequest request = new CommunityBlameRequest(picToBlame.getBlameUrl(), "none", "");
        blameTask = new BlameTask(itemPosition, request, this);
        blameTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Asks for a reason and reports the picture once the dialog closes. Single-element arrays act
     * as mutable holders, because the dialog listeners can only capture effectively final locals.
     */
    private void blame(CommunityPicture picToBlame, int itemPosition) {
        CharSequence[] modes = {getString(R.string.textItsSpam), getString(R.string.textItsInappropiate)};
        // Defaults to "spam"; the list click overwrites it before the dialog is dismissed.
        String[] reason = {"spam"};
        // Never changed here, so every report is sent with an empty message.
        String[] message = {""};
        final boolean[] canceledByUser = {false};

        AlertDialog.Builder builder = new AlertDialog.Builder(CommunityPicsDetailsActivity.this);
        builder.setTitle(R.string.textReportImage);
        builder.setItems(modes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case 0:
                        reason[0] = "spam";
                        break;
                    case 1:
                        reason[0] = "inappropriate";
                        break;
                }
            }
        });
        builder.setNegativeButton(R.string.textCancel, (dialog, i) -> {
            canceledByUser[0] = true;
            dialog.cancel();
        });
        // The back key and a tap outside the dialog cancel it as the Cancel button does.
        builder.setOnCancelListener(dialog -> canceledByUser[0] = true);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only a cancelled dialog sets this flag, so picking a reason sends the report.
                if (!canceledByUser[0]) {
                    // Reason index 0 maps to "spam" and index 1 to "inappropriate", in the same
                    // order as the modes labels.
                    CommunityBlameRequest request = new CommunityBlameRequest(picToBlame.getBlameUrl(), reason[0], message[0]);
                    blameTask = new BlameTask(itemPosition, request, CommunityPicsDetailsActivity.this);
                    blameTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }
            }
        });
        builder.show();

    }

    /**
     * Operation is one of "up", "down" or "none", as chosen by the thumb listeners in
     * setupButtons.
     */
    private void vote(CommunityPicture item, String operation, int itemPosition) {
        CommunityVoteRequest request = new CommunityVoteRequest(item.getRateUrl(), operation);
        voteTask = new VoteTask(itemPosition, request, this);
        voteTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Nothing is sent until the user answers Yes in the confirmation box.
     */
    private void deleteFile(CommunityPicture item) {
        Utils.displayMessageBox(getString(R.string.messageDeleteConfirm), getString(R.string.textLabelYes), getString(R.string.textLabelNo),
                (dialogInterface, i) -> {
                    CommunityDeleteRequest request = new CommunityDeleteRequest(item.getDeleteUrl());
                    deleteFileTask = new DeleteFileTask(request, this);
                    deleteFileTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_community_pics_details);

        try {
            // Any failure while reading the extras, such as a failed cast, closes the screen
            // before any view is set up.
            communityPicsItems = (List<CommunityPicture>) getIntent().getSerializableExtra("CommunityPictureList");
            partDetailsModel = (PartDetailsModel) getIntent().getSerializableExtra("PartDetailsModel");
            // Page to open on; it defaults to 0 and is used unchecked as an index into the list.
            indexToDisplayOnStart = getIntent().getIntExtra("index", 0);
            uploadUrl = getIntent().getStringExtra("uploadUrl");
        } catch (Exception e) {
            finish();
            return;
        }
        // The camera app may outlive this instance, e.g. across a rotation.
        if (savedInstanceState != null) {
            String photoUriString = savedInstanceState.getString("lastTakenPhotoUri");
            if (photoUriString != null) {
                lastTakenPhotoUri = Uri.parse(photoUriString);
            }
        }

        // The part title comes from the same model that later supplies the upload metadata.
        setTitle(partDetailsModel.getOriginalPart().getTitle());
        setupViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the camera flow sets this URI, so it is saved only when there is one.
        if (lastTakenPhotoUri != null) {
            outState.putString("lastTakenPhotoUri", lastTakenPhotoUri.toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_community_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The add-picture action is hidden when there is no upload URL or the part has no number.
        // invalidateOptionsMenu after an upload makes this check run again.
        if (this.uploadUrl == null || this.uploadUrl.isEmpty() || partDetailsModel.getOriginalPart().getPartNumber().isEmpty()) {
            hideMenuItem(R.id.action_add_picture);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Utils.isLoggingActive(CommunityPicsDetailsActivity.this)) {
            Log.i("com.obnefen.etkamobile", CLASS_LOG_TAG + "#onOptionsItemSelected()");
        }

        switch (item.getItemId()) {
            case R.id.action_add_picture:
                selectAndUploadImage();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Option 0 opens the camera and option 1 the gallery. When a permission check returns false,
     * nothing is started and the user has to pick again.
     */
    private void selectAndUploadImage() {
        CharSequence[] modes = {getString(R.string.textTakePhoto), getString(R.string.textChooseFromGallery)};

        AlertDialog.Builder builder = new AlertDialog.Builder(CommunityPicsDetailsActivity.this);
        builder.setTitle(R.string.textSelectImageSource);
        builder.setItems(modes, (dialog, i) -> {
            switch (i) {
                case 0:
                    if (Utils.hasCameraPermissionsElseAskUser(CommunityPicsDetailsActivity.this)) {
                        dispatchTakePictureIntent();
                    }
                    break;
                case 1:
                    if (Utils.hasStoragePermissionsElseAskUser(CommunityPicsDetailsActivity.this)) {
                        dispatchGalleryIntent();
                    }
                    break;
            }
        });
        builder.setNegativeButton(R.string.textCancel, (dialog, i) -> dialog.cancel());
        builder.show();
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Lets the camera app use the FileProvider URI handed over in EXTRA_OUTPUT.
        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        File photoFile;
        try {
            photoFile = Utils.createImageFile(CommunityPicsDetailsActivity.this);
            // The authority must be the package name plus ".provider", matching the provider the
            // app declares for shared files.
            lastTakenPhotoUri = FileProvider.getUriForFile(CommunityPicsDetailsActivity.this, getPackageName() + ".provider", photoFile);
            // With EXTRA_OUTPUT set, the camera writes the image to this URI. The returned intent
            // is not needed, so onActivityResult uses the stored URI.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, lastTakenPhotoUri);
            startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
        } catch (IOException e) {
            // If the image file cannot be created, the camera is not launched and the stored URI
            // stays as it was.
            e.printStackTrace();
        }
    }

    private void dispatchGalleryIntent() {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto, REQUEST_GALLERY_PHOTO);
    }

    /**
     * Builds an upload request for the image URI and tags it with the identified vehicle and the
     * part's illustration and number; numeric vehicle fields are sent as strings.
     */
    private void dispatchUploadTask(Uri imagePath) {
        CommunityUploadRequest request = new CommunityUploadRequest(uploadUrl, imagePath);
        request.setBrand(partDetailsModel.identifiedVehicle.getBrandName());
        request.setEpis(String.valueOf(partDetailsModel.identifiedVehicle.getEpis()));
        request.setIllustration(partDetailsModel.getOriginalPart().getIllustrationReference());
        request.setPartnumber(partDetailsModel.getOriginalPart().getPartNumber());
        request.setMarket(partDetailsModel.identifiedVehicle.getMarket());
        request.setModelCode(String.valueOf(partDetailsModel.identifiedVehicle.getModelCode()));
        request.setYear(String.valueOf(partDetailsModel.identifiedVehicle.getYear()));
        request.setVin(partDetailsModel.identifiedVehicle.getVin());

        uploadFileTask = new UploadTask(request);
        // Every task in this screen runs on the serial executor, so an upload, vote, report or
        // delete runs only after the ones started before it finish.
        uploadFileTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or gallery result starts nothing; any other code is ignored unless it
        // is RESULT_OK.
        if (resultCode != Activity.RESULT_CANCELED) {
            Uri selectedImage;
            switch (requestCode) {
                case REQUEST_GALLERY_PHOTO:
                    if (resultCode == Activity.RESULT_OK) {
                        if (data != null) {
                            // The gallery result carries the picked image URI; when the intent or
                            // its data is missing, nothing is uploaded.
                            selectedImage = data.getData();
                            if (selectedImage != null) {
                                dispatchUploadTask(selectedImage);
                            }
                        }
                    }
                    break;
                case REQUEST_TAKE_PHOTO:
                    if (resultCode == Activity.RESULT_OK) {
                        // Relies on lastTakenPhotoUri, which was set before the camera started or
                        // restored in onCreate.
                        dispatchUploadTask(lastTakenPhotoUri);
                    }
                    break;
            }
        }
    }

    /**
     * Left empty: this screen keeps the title set in onCreate.
     */
    @Override
    protected void updateTitle() {
    }

    @Override
    protected void selectDrawerItem(int position) {
    }

    @Override
    protected void cleanUp() {
    }

    /**
     * Finds the views, attaches the adapter and page indicator, and shows the starting page. It
     * must run after the extras are read, because the adapter and the start index depend on the
     * list.
     */
    protected void setupViews() {
        badgeCountVoteUp = findViewById(R.id.badgeCountRateUp);
        badgeCountVoteDown = findViewById(R.id.badgeCountRateDown);

        buttonVoteDown = findViewById(R.id.buttonRateDown);
        buttonVoteUp = findViewById(R.id.buttonRateUp);
        buttonDelete = findViewById(R.id.buttonDeleteImage);
        buttonBlame = findViewById(R.id.buttonBlame);

        viewPager = findViewById(R.id.viewPager);
        indicator = findViewById(R.id.indicator);
        textViewCategory = findViewById(R.id.textViewCategory);
        ratingsLayout = findViewById(R.id.ratingsLayout);

        adapter = new SliderAdapter(CommunityPicsDetailsActivity.this);
        viewPager.setAdapter(adapter);
        // The indicator shows one tab per page, and its tabs are rebuilt when the adapter changes.
        indicator.setupWithViewPager(viewPager, true);

        viewPager.addOnPageChangeListener(pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Also makes the overlays visible again if a tap on the image hid them.
                setupButtons(position);
                indicator.setVisibility(View.VISIBLE);
                ratingsLayout.setVisibility(View.VISIBLE);
                textViewCategory.setVisibility(View.VISIBLE);

                String categoryTitle = "";
                // The label is the part title followed by the picture category: OEM, own or
                // community.
                switch (communityPicsItems.get(position).getCategory()) {
                    case OEM:
                        categoryTitle = getString(R.string.textPicturesOEM);
                        break;
                    case OWN:
                        categoryTitle = getString(R.string.textPicturesOwn);
                        break;
                    case COMMUNITY:
                        categoryTitle = getString(R.string.textPicturesCommunity);
                        break;
                }
                textViewCategory.setText(partDetailsModel.getOriginalPart().getTitle() + " | " + categoryTitle);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Keeps one page on each side of the current page in memory, so neighbouring images are
        // already loaded.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setCurrentItem(indexToDisplayOnStart);
        // Page 0 fires no onPageSelected after setAdapter, so the buttons and category label of
        // the start page are set up directly here.
        setupButtons(indexToDisplayOnStart);
        textViewCategory.setVisibility(View.VISIBLE);
        String categoryTitle = "";
        switch (communityPicsItems.get(indexToDisplayOnStart).getCategory()) {
            case OEM:
                categoryTitle = getString(R.string.textPicturesOEM);
                break;
            case OWN:
                categoryTitle = getString(R.string.textPicturesOwn);
                break;
            case COMMUNITY:
                categoryTitle = getString(R.string.textPicturesCommunity);
                break;
        }
        textViewCategory.setText(partDetailsModel.getOriginalPart().getTitle() + " | " + categoryTitle);
    }

    /**
     * Uploads one image under a blocking progress dialog and, on success, adds the returned
     * picture to the pager.
     */
    public class UploadTask extends BaseHttpTask {
        public UploadTask(BaseRequest request) {
            super(request, CommunityPicsDetailsActivity.this);
        }

        @Override
        protected void onPreExecute() {
            // The screen orientation is locked until the response arrives, so a rotation cannot
            // recreate the screen under the open dialog; additionalPostExecute unlocks it.
            Utils.lockScreenOrientation(CommunityPicsDetailsActivity.this);
            uploadTaskRunning = true;
            progress = 0;
            progressBar = new EtkaProgressBarDialog(CommunityPicsDetailsActivity.this, 100);
            // With setCancelable(false) the back key cannot close the dialog, so its cancel
            // listener runs only if cancel is called on the dialog directly.
            progressBar.setCancelable(false);
            progressBar.setMessage(getString(R.string.textUploadPicture) + "...");
            progressBar.setOnCancelListener(dialog -> CommunityPicsDetailsActivity.this.uploadFileTask.cancel(true));
            progressBar.show();
            super.onPreExecute();
        }

        @Override
        protected void additionalPostExecute(BaseResponse response) {
            progressBar.dismiss();
            Utils.unlockScreenOrientation(CommunityPicsDetailsActivity.this);

            if (response != null && "SUCCESS".equals(response.getStatus())) {
                // The response is cast to CommunityUploadResponse, because this task only sends
                // upload requests.
                CommunityPicture picture = ((CommunityUploadResponse) response).getResultPic();
                if (picture != null) {
                    adapter.addItem(picture);
                }
                setResult(Activity.RESULT_OK, getIntent().putExtra("refreshNeeded", true));
            }
            // Re-runs onPrepareOptionsMenu so the add-picture item is shown or hidden again.
            CommunityPicsDetailsActivity.this.invalidateOptionsMenu();
            uploadTaskRunning = false;
        }

        @Override
        protected void onError() {
            super.onError();

            if (Utils.isLoggingActive(CommunityPicsDetailsActivity.this)) {
                Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#FittingPartsTask(): " + this.errorMessage);
            }
        }
    }

    /**
     * Sends a report or un-report for the picture at itemPosition, then swaps in the updated
     * picture returned by the server.
     */
    private class BlameTask extends BaseHttpTask {
        private int itemPosition;

        public BlameTask(int position, CommunityBlameRequest request, Context context) {
            super(request, context);
            itemPosition = position;
            // The loading animation starts when the task is built, before it is queued, and
            // additionalPostExecute hides it again.
            showLoadingAnimation();
        }

        @Override
        protected void additionalPostExecute(BaseResponse response) {
            if (response != null && "SUCCESS".equals(response.getStatus())) {
                CommunityBlameResponse blameResponse = (CommunityBlameResponse) response;
                CommunityPicture resultPic = blameResponse.getResultPic();
                // The position is the one captured when the button was set up. The server's copy
                // replaces the entry, so flags such as isBlamedByUser are updated.
                communityPicsItems.set(itemPosition, resultPic);
                adapter.notifyDataSetChanged();
                // Rebinds the listeners so the next press withdraws the report instead of
                // reporting again, or the other way round.
                setupButtons(itemPosition);
                setResult(Activity.RESULT_OK, getIntent().putExtra("refreshNeeded", true));
            }
            hideLoadingAnimation();
        }

        @Override
        protected void onError() {
            super.onError();

            if (Utils.isLoggingActive(CommunityPicsDetailsActivity.this)) {
                Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#DeleteTask(): " + this.errorMessage);
            }
        }
    }

    /**
     * Sends one vote change and replaces the picture at itemPosition with the server's copy, which
     * has the new counts and own vote.
     */
    private class VoteTask extends BaseHttpTask {
        private int itemPosition;

        public VoteTask(int position, CommunityVoteRequest request, Context context) {
            super(request, context);
            itemPosition = position;
            showLoadingAnimation();
        }

        @Override
        protected void additionalPostExecute(BaseResponse response) {
            if (response != null && "SUCCESS".equals(response.getStatus())) {
                CommunityVoteResponse voteResponse = (CommunityVoteResponse) response;
                CommunityPicture picture = voteResponse.getResultPic();
                communityPicsItems.set(itemPosition, picture);
                // Only the buttons and badges are redrawn; the adapter is not notified here.
                setupButtons(itemPosition);
                setResult(Activity.RESULT_OK, getIntent().putExtra("refreshNeeded", true));
            }
            hideLoadingAnimation();
        }

        @Override
        protected void onError() {
            super.onError();

            if (Utils.isLoggingActive(CommunityPicsDetailsActivity.this)) {
                Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#DeleteTask(): " + this.errorMessage);
            }
        }
    }

    /**
     * Deletes one picture on the server and, on success, removes the page that is current at that
     * moment.
     */
    private class DeleteFileTask extends BaseHttpTask {
        public DeleteFileTask(CommunityDeleteRequest request, Context context) {
            super(request, context);
            showLoadingAnimation();
        }

        @Override
        protected void additionalPostExecute(BaseResponse response) {
            if (response != null && "SUCCESS".equals(response.getStatus())) {
                adapter.deleteItem(viewPager.getCurrentItem());
                setResult(Activity.RESULT_OK, getIntent().putExtra("refreshNeeded", true));
            }
            hideLoadingAnimation();
        }

        @Override
        protected void onError() {
            super.onError();

            if (Utils.isLoggingActive(CommunityPicsDetailsActivity.this)) {
                Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#DeleteTask(): " + this.errorMessage);
            }
        }
    }

    /**
     * Pager adapter with one page per entry in the activity's shared picture list; there is no
     * separate copy of the data.
     */
    public class SliderAdapter extends PagerAdapter {
        private Context context;

        public SliderAdapter(Context context) {
            this.context = context;
        }

        /**
         * Replaces the shared list reference itself, so all later reads in the activity see the
         * new list.
         */
        public void renewItems(List<CommunityPicture> items) {
            communityPicsItems = items;
            notifyDataSetChanged();
        }

        /**
         * Removes a picture and rebuilds the pager. It closes the screen when no pictures are
         * left.
         */
        public void deleteItem(int position) {
            communityPicsItems.remove(position);
            notifyDataSetChanged();
            // Re-attaching the adapter rebuilds every page. This adapter does not override
            // getItemPosition, so notifyDataSetChanged alone would keep stale pages.
            viewPager.setAdapter(this);
            if (communityPicsItems.size() > 0) {
                // Moves to the page before the deleted one. Example: deleting page 3 of 5 lands on
                // page 2; deleting page 0 asks for -1, which ViewPager clamps to 0.
                viewPager.setCurrentItem(position - 1);
                // setAdapter already moved to page 0, so landing there fires no onPageSelected
                pageChangeListener.onPageSelected(viewPager.getCurrentItem());
            } else {
                finish();
            }
        }

        /**
         * Puts a new picture in front of the existing community pictures, or at the end when there
         * are none, then shows it.
         */
        public void addItem(CommunityPicture picture) {
            int firstComm = -1;

            // find first position from user-community pics
            for (CommunityPicture pic : communityPicsItems) {
                if (pic.getCategory() == PictureCategory.COMMUNITY) {
                    // Example: for OEM, OWN, COMMUNITY, COMMUNITY this gives 2, so the new picture
                    // goes to index 2 and the older community pictures move to 3 and 4.
                    firstComm = communityPicsItems.indexOf(pic);
                    break;
                }
            }

            // move uploaded item to top from user-community pics
            if (firstComm != -1) {
                communityPicsItems.add(firstComm, picture);
            } else {
                communityPicsItems.add(picture);
            }
            notifyDataSetChanged();

            // move to uploaded item
            int posToMove = communityPicsItems.indexOf(picture);
            // Re-attached for the same reason as in deleteItem, so every page is rebuilt with the
            // new order.
            viewPager.setAdapter(this);
            viewPager.setCurrentItem(posToMove);
            // As in deleteItem: a move to page 0 fires no onPageSelected
            pageChangeListener.onPageSelected(posToMove);
        }

        @Override
        public int getCount() {
            return communityPicsItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Builds the page view for one picture; Glide loads the image from the picture's URL.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.image_slider_layout_item, null);
            ImageView imageView = view.findViewById(R.id.imageViewCommunitySlider);
            Glide.with(view).load(communityPicsItems.get(position).getUrl()).into(imageView);

            // A tap on the image hides or shows the indicator, category label and rating bar
            // together; the indicator's visibility decides which.
            imageView.setOnClickListener(v -> {
                if (CommunityPicsDetailsActivity.this.indicator.getVisibility() == View.VISIBLE) {
                    CommunityPicsDetailsActivity.this.indicator.setVisibility(View.GONE);
                    CommunityPicsDetailsActivity.this.textViewCategory.setVisibility(View.GONE);
                    CommunityPicsDetailsActivity.this.ratingsLayout.setVisibility(View.GONE);
                } else {
                    CommunityPicsDetailsActivity.this.indicator.setVisibility(View.VISIBLE);
                    CommunityPicsDetailsActivity.this.textViewCategory.setVisibility(View.VISIBLE);
                    CommunityPicsDetailsActivity.this.ratingsLayout.setVisibility(View.VISIBLE);
                }
            });

            ((ViewPager) container).addView(view, 0);
            return view;
        }

        /**
         * Removes the view returned by instantiateItem when the page falls outside the off-screen
         * limit or the pager is rebuilt.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }
}
