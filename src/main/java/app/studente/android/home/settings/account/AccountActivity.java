/*
 * Shows the account screen as a grouped table: a header with name, email and avatar, then plan,
 * settings, security and logout rows. It also lets the user replace or remove the profile picture.
 * onCreate builds the table and then starts two triggers, a Firestore snapshot listener on the
 * profile document and an EventBus subscription; both call refreshProfile. refreshProfile reloads
 * the Firebase user and the profile, fills the header, and rebuilds the sections list that
 * MyDataSource reads. A picked image goes through uCrop, is scaled by Glide, uploaded to Firebase
 * Storage and recorded as a new picture document that the profile then references.
 */
package app.studente.android.home.settings.account;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import app.studente.android.R;
import app.studente.android.firebase.FirebaseWrapper;
import app.studente.android.firebase.model.Profile;
import app.studente.android.firebase.model.ProfilePicture;
import app.studente.android.home.settings.security.SecurityActivity;
import app.studente.android.license.LicenseManager;
import app.studente.android.license.StudenteLicense;
import app.studente.android.util.AppConfig;
import app.studente.android.util.AsyncRequestID;
import app.studente.android.util.MyFileManager;
import app.studente.android.util.ProfileHelper;
import app.studente.android.util.UserState;
import app.studente.android.util.Utility;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.selvirix.android.tableview.TableDataSource;
import net.selvirix.android.tableview.TablePrototype;
import net.selvirix.android.tableview.TableView;
import net.selvirix.android.tableview.view.SimpleCellView;
import net.selvirix.android.tableview.view.SubtitleCellView;
import net.selvirix.android.tableview.view.TableCellView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AccountActivity extends AppCompatActivity {

    /**
     * Request code for the gallery pick intent, so onActivityResult can tell its result apart from
     * the uCrop result, which arrives under UCrop.REQUEST_CROP.
     */
    static final int REQUEST_IMAGE_PICKER = 1;

    ProgressBar progressBar;
    TableView tableView;
    /**
     * Header view built once in createAccountCell and registered as the "account" prototype's
     * content. refreshProfileInner writes name, email and avatar into it directly, not through
     * configureCell.
     */
    AccountCellView.ContentView accountCellContent;

    /**
     * Header row model; it carries only type and id, because its visible content lives on
     * accountCellContent.
     */
    private static class AccountCell extends TableCell { }

    private static class SimpleCell extends TableCell {

        public enum Style { DEFAULT, ACTION }

        public String label;
        /**
         * ACTION draws the title in a medium font with the secondary color; in refresh only the
         * logout row sets it.
         */
        public Style style = Style.DEFAULT;
    }

    private static class SubtitleCell extends TableCell {

        public String titleText;
        public String subtitleText;
    }

    private static class TableSection {

        List<TableCell> cells = new ArrayList<>();
    }

    /**
     * Base row model. type must name a registered prototype ("simple", "subtitle" or "account"),
     * and configureCell casts by view class, so a SimpleCell must use "simple" and a SubtitleCell
     * "subtitle". id selects the action in didSelectCell.
     */
    private static class TableCell {

        public String type;
        public String id;
        public Integer icon = null;
    }

    /**
     * Current table model read by every MyDataSource method; refresh replaces it with a new list
     * before reloading the adapter.
     */
    List<TableSection> sections = new ArrayList<>();

    /**
     * Listener on the profile document, set in createFirListener and removed in onDestroy.
     */
    ListenerRegistration firListener;

    Profile profileEntity;

    /**
     * Token of the latest refreshProfile call; a reload result is applied only while the token it
     * captured is still this one.
     */
    AsyncRequestID requestID;

    /**
     * The same instance is put first in every rebuilt section list, so the header row keeps its
     * filled-in content across refreshes.
     */
    AccountCell accountCell;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        progressBar = findViewById(R.id.progressBar);

        MaterialToolbar materialToolbar = findViewById(R.id.innerToolbar);
        setSupportActionBar(materialToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.account);

        tableView = findViewById(R.id.tableView);
        tableView.setIndentationEnabled(true);
        tableView.setGroupSections(true);
        // Data source and prototypes are set before refresh so the first reload can resolve every
        // cell type. createAccountCell must run before the "account" prototype is registered,
        // because that prototype takes accountCellContent.
        tableView.tableAdapter().setDataSource(new MyDataSource());
        createAccountCell();
        tableView.tableAdapter().registerPrototype(Utility.simpleCellPrototype("simple"));
        tableView.tableAdapter().registerPrototype(Utility.subtitleCellPrototype("subtitle"));
        tableView.tableAdapter().registerPrototype(new TablePrototype.Cell("account", accountCellContent, AccountCellView.class));

        // refresh draws rows from the current auth state at once, while createFirListener shows
        // the spinner until profile data arrives.
        refresh();
        createFirListener();

        // Matched by the unregister call in onDestroy.
        EventBus.getDefault().register(this);
    }

    /**
     * Builds the header view and its row model; a tap on the avatar opens the profile picture
     * dialog.
     */
    void createAccountCell() {
        accountCellContent = new AccountCellView.ContentView(this);
        accountCellContent.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleAvatarClick();
            }
        });
        accountCell = new AccountCell();
        accountCell.type = "account";
        accountCell.id = "account";
    }

    /**
     * Rebuilds sections from the current auth and license state and reloads the table. When not
     * logged in, only the header and logout sections exist. When logged in, plan, settings and
     * security sections go between them. An anonymous user gets no change-email, change-password
     * or security rows.
     */
    void refresh() {
        boolean isAnonymous = false;
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        if (firebaseUser != null) {
            firebaseUser.isEmailVerified();
            isAnonymous = firebaseUser.isAnonymous();
        }

        List<TableCell> securityCellList = new ArrayList<>();

        sections = new ArrayList<>();

        TableSection accountSection = new TableSection();
        accountSection.cells.add(this.accountCell);
        sections.add(accountSection);

        // Example: a logged-in, non-anonymous user yields five sections: header, plan, three
        // settings rows, security plus privacy policy, and logout.
        if (FirebaseWrapper.getInstance().logged()) {
            TableSection planSection = new TableSection();

            StudenteLicense.Type licenseType = UserState.state().licenseType;
            StudenteLicense plan = LicenseManager.getInstance().findLicenseByType(licenseType);

            SubtitleCell planCell = new SubtitleCell();
            planCell.icon = R.drawable.ic_school_black_24dp;
            planCell.type = "subtitle";
            planCell.id = "plan";
            planCell.titleText = getString(R.string.current_plan);
            planCell.subtitleText = plan.displayName;

            planSection.cells.add(planCell);

            sections.add(planSection);

            TableSection settingsSection = new TableSection();

            SimpleCell editAccountCell = new SimpleCell();
            editAccountCell.icon = R.drawable.ic_person_black_24dp;
            editAccountCell.type = "simple";
            editAccountCell.id = "edit_account";
            editAccountCell.label = getString(R.string.edit_account);

            settingsSection.cells.add(editAccountCell);

            if (!isAnonymous) {
                SimpleCell changeEmailCell = new SimpleCell();
                changeEmailCell.type = "simple";
                changeEmailCell.id = "change_email";
                changeEmailCell.label = getString(R.string.change_email);

                settingsSection.cells.add(changeEmailCell);

                SimpleCell changePasswordCell = new SimpleCell();
                changePasswordCell.type = "simple";
                changePasswordCell.id = "change_password";
                changePasswordCell.label = getString(R.string.change_password);

                settingsSection.cells.add(changePasswordCell);
            }

            sections.add(settingsSection);

            if (!isAnonymous) {
                SimpleCell accountSecurityCell = new SimpleCell();
                accountSecurityCell.icon = R.drawable.ic_security_black_24dp;
                accountSecurityCell.type = "simple";
                accountSecurityCell.id = "security";
                accountSecurityCell.label = getString(R.string.account_security);

                securityCellList.add(accountSecurityCell);
            }

            SimpleCell privacyCell = new SimpleCell();
            privacyCell.type = "simple";
            privacyCell.id = "privacy_policy";
            privacyCell.label = getString(R.string.privacy_policy);

            securityCellList.add(privacyCell);

            // The privacy row is added just above whenever this block runs, so the security
            // section is created in every logged-in case.
            if (securityCellList.size() > 0) {
                TableSection securitySection = new TableSection();

                for (TableCell cell : securityCellList) {
                    securitySection.cells.add(cell);
                }

                sections.add(securitySection);
            }
        }

        TableSection logOutSection = new TableSection();

        SimpleCell logOutCell = new SimpleCell();
        logOutCell.type = "simple";
        logOutCell.style = SimpleCell.Style.ACTION;
        logOutCell.id = "logout";
        logOutCell.label = getString(R.string.button_logout);

        logOutSection.cells.add(logOutCell);

        sections.add(logOutSection);

        tableView.tableAdapter().reload();
    }

    /**
     * Hides the table behind a fully opaque progress bar; INVISIBLE keeps the table's layout space
     * so nothing shifts.
     */
    void enableLoadingState() {
        tableView.setVisibility(View.INVISIBLE);
        progressBar.setAlpha(1.0f);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Fades the progress bar out and the table in over 200 ms. The table's alpha is set to 0
     * first, so its fade starts from transparent. The bar becomes GONE only when its own fade
     * ends, and the table's listener is cleared so no earlier listener fires on this animation.
     */
    void disableLoadingState() {
        tableView.setAlpha(0.0f);
        tableView.setVisibility(View.VISIBLE);
        progressBar.animate().alpha(0.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                progressBar.setVisibility(View.GONE);
            }
        });
        tableView.animate().alpha(1.0f).setDuration(200).setListener(null);
    }

    /**
     * Shows the spinner and listens to the profile document. Every event, including one carrying
     * an error, calls refreshProfile; the snapshot itself is not read.
     */
    void createFirListener() {
        enableLoadingState();

        DocumentReference docReference = ProfileHelper.getInstance().profileReference();

        firListener = docReference.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                refreshProfile();
            }
        });
    }

    /**
     * Starts a reload and marks it as the latest by storing a fresh token in requestID. The
     * Firebase user is reloaded first so its email is current. If there is no signed-in user or
     * the reload fails, nothing further runs and the loading state stays on.
     */
    void refreshProfile() {
        final AsyncRequestID requestIdSnapshot = new AsyncRequestID();

        requestID = requestIdSnapshot;

        enableLoadingState();

        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        if (firebaseUser != null) {
            firebaseUser.reload().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        refreshProfileInner(requestIdSnapshot);
                    }
                }
            });
        }
    }

    /**
     * Reloads the profile. If it is non-null and still current, this writes name and email into
     * the header, loads the avatar, ends the loading state and rebuilds the rows. Example: two
     * events create tokens A then B; when A's callback arrives after B was issued, requestID is B,
     * so A's result is dropped.
     */
    void refreshProfileInner(final AsyncRequestID requestIdSnapshot) {
        ProfileHelper.getInstance().reload(new ProfileHelper.ReloadCallback() {
            @Override
            public void onComplete(Profile profile) {
                // Ignore results from requests superseded by a newer one
                if (profile != null && requestID == requestIdSnapshot) {
                    profileEntity = profile;

                    String name = profileEntity.getName();
                    // The no-email string is used when there is no current user or the user's
                    // email is null.
                    String email = getString(R.string.no_email);

                    FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

                    if (firebaseUser != null && firebaseUser.getEmail() != null) {
                        email = firebaseUser.getEmail();
                    }

                    accountCellContent.titleLabel.setText(name);
                    accountCellContent.subtitleLabel.setText(email);
                    ProfileHelper.getInstance().downloadProfilePicture(AccountActivity.this, profileEntity.getProfilePicture(), accountCellContent.avatarView);
                    disableLoadingState();
                    // Rows are rebuilt after each profile load so those depending on login,
                    // anonymity and license follow the latest state.
                    refresh();
                }
            }
        });
    }

    /**
     * Offers "choose picture" every time and "remove" only when the profile has a picture
     * reference. Titles are copied from items in the same order, so the dialog's index which maps
     * straight back to items.
     */
    void handleAvatarClick() {
        final List<DialogItem> items = new ArrayList<>();

        DialogItem libraryItem = new DialogItem();
        libraryItem.identifier = "library";
        libraryItem.title = getString(R.string.choose_picture);
        items.add(libraryItem);

        if (profileEntity.getProfilePictureReference() != null) {
            DialogItem removeItem = new DialogItem();
            removeItem.identifier = "remove";
            removeItem.title = getString(R.string.remove);
            items.add(removeItem);
        }

        List<String> dialogTitles = new ArrayList<>();
        for (DialogItem item : items) {
            dialogTitles.add(item.title);
        }
        String[] dialogTitlesArray = dialogTitles.toArray(new String[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder( this);
        builder.setTitle(R.string.profile_picture_dialog);
        builder.setItems(dialogTitlesArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Bound check so an index outside items cannot throw.
                if (which < items.size()) {
                    DialogItem sender = items.get(which);

                    if (sender.identifier.equals("library")) {
                        Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(pickPhoto , REQUEST_IMAGE_PICKER);
                    }
                    else if (sender.identifier.equals("remove")) {
                        handlePictureRemove();
                    }
                }
            }
        });

        builder.show();
    }

    private static class DialogItem {
        String identifier;
        String title;
    }

    /**
     * Handles both steps of the picture flow. A gallery result is cropped by uCrop at a 1:1 ratio
     * into a new file in the uploads directory. A crop result is decoded by Glide into a 200x200
     * center-cropped bitmap and passed to handlePictureUpload. Results other than RESULT_OK are
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_IMAGE_PICKER && resultCode == RESULT_OK) {
            Uri uri = data.getData();

            if (uri != null) {
                MyFileManager fileManager = MyFileManager.getInstance();
                // The uploads directory is created before a random file inside it becomes uCrop's
                // output target.
                fileManager.createUploadsDir();

                Uri destinationUri = Uri.fromFile(fileManager.randomUploadsFile());

                UCrop.of(uri, destinationUri)
                        .withAspectRatio(1, 1)
                        .start(this);
            }
        }
        else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            Uri resultUri = UCrop.getOutput(data);

            if (resultUri != null && resultUri.getPath() != null) {
                final File resultFile = new File(resultUri.getPath());

                // Glide starts only when Utility.validGlideContext accepts this activity.
                if (Utility.validGlideContext(this)) {
                    Glide.with(this).asBitmap().load(resultUri).override(200, 200).centerCrop().into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // The cropped file is deleted once the bitmap is in memory, because
                            // the upload works from the bitmap.
                            resultFile.delete();
                            handlePictureUpload(resource);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) { }
                    });
                }
            }
        }
    }

    /**
     * Uploads the bitmap as JPEG at quality 100. A new picture document id is generated first and
     * reused as the storage file name; id "abc" becomes "abc.jpg" under picturePath. On success,
     * the old picture document is deleted and the new one stores the storage path and owner id.
     * The profile's profilePicture then points at the new document, and that update fires the
     * snapshot listener.
     */
    void handlePictureUpload(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        final byte[] data = baos.toByteArray();

        final DocumentReference generatedMediaDoc = ProfilePicture.scheme().collectionReference().document();

        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        String identifier = generatedMediaDoc.getId();
        String remoteFileName = identifier + ".jpg";
        StorageReference pictureRef = storageRef.child(ProfileHelper.getInstance().picturePath(remoteFileName));

        StorageMetadata metadata = new StorageMetadata.Builder()
                .setContentType("image/jpg")
                .build();

        // Captured before the upload so the previous picture document can be deleted once the new
        // file is stored.
        final DocumentReference oldProfileReference = profileEntity.getProfilePictureReference();

        // Avatar is dimmed here and restored in both the failure and success callbacks.
        accountCellContent.enableAvatarLoading();

        pictureRef.putBytes(data, metadata).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                accountCellContent.disableAvatarLoading();
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                accountCellContent.disableAvatarLoading();

                if (oldProfileReference != null) {
                    oldProfileReference.delete();
                }

                Map<String, Object> pictureData = new HashMap<>();
                pictureData.put("path", taskSnapshot.getMetadata().getPath());
                pictureData.put("owner", FirebaseWrapper.getInstance().currentUserId());

                Map<String, Object> profileData = new HashMap<>();
                profileData.put("profilePicture", generatedMediaDoc);

                generatedMediaDoc.set(pictureData);
                ProfileHelper.getInstance().profileReference().update(profileData);
            }
        });
    }

    /**
     * Deletes the picture document if one exists, then removes the profilePicture field from the
     * profile. That profile update fires the snapshot listener, which reloads the header.
     */
    void handlePictureRemove() {
        DocumentReference profilePictureReference = this.profileEntity.getProfilePictureReference();

        if (profilePictureReference != null) {
            profilePictureReference.delete();
        }

        Map<String, Object> data = new HashMap<>();
        data.put("profilePicture", FieldValue.delete());
        ProfileHelper.getInstance().profileReference().update(data);
    }

    /**
     * Adapter view of sections; each path indexes section then row, so the list must match what
     * the adapter last reloaded.
     */
    class MyDataSource extends TableDataSource {

        @Override
        public int numberOfSections() {
            return sections.size();
        }

        @Override
        public int numberOfRowsInSection(int section) {
            return sections.get(section).cells.size();
        }

        @Override
        public String cellTypeAt(TableView.Path path) {
            return sections.get(path.section).cells.get(path.row).type;
        }

        /**
         * Casts the row model by the view class the adapter built for its type. Simple rows use
         * the theme's textColorPrimary, or the secondary color with a medium font for ACTION.
         * Typeface and color are set on every call, so neither depends on the view's earlier
         * state. Subtitle rows are made unselectable; the header view is not configured here.
         */
        @Override
        public void configureCell(TableCellView cellView, TableView.Path path) {
            TableCell cell = sections.get(path.section).cells.get(path.row);
            Integer icon = cell.icon;

            if (cellView instanceof SimpleCellView) {
                SimpleCell simpleCell = (SimpleCell)cell;

                SimpleCellView scv = (SimpleCellView)cellView;
                scv.getIcon().setDrawableResource(icon);
                scv.titleLabel.setText(simpleCell.label);

                TypedValue typedValue = new TypedValue();
                getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);

                Typeface titleTypeface = Typeface.DEFAULT;
                int titleColorResId = typedValue.resourceId;

                if (simpleCell.style == SimpleCell.Style.ACTION) {
                    titleTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
                    titleColorResId = R.color.colorSecondary;
                }

                scv.titleLabel.setTypeface(titleTypeface);
                scv.titleLabel.setTextColor(getColor(titleColorResId));
            }
            else if (cellView instanceof SubtitleCellView) {
                SubtitleCell subtitleCell = (SubtitleCell)cell;

                SubtitleCellView scv = (SubtitleCellView)cellView;
                scv.setAllowSelection(false);
                scv.getIcon().setDrawableResource(icon);
                scv.titleLabel.setText(subtitleCell.titleText);
                scv.subtitleLabel.setText(subtitleCell.subtitleText);
            }
        }

        @Override
        public boolean displaySeparatorAt(TableView.Path path) {
            // Separators are turned off for every row.
            return false;
        }

        /**
         * Dispatches on the row id. Settings rows open their activities, and the privacy row opens
         * AppConfig.policyURL in a Custom Tab. Logout signs out, opens the router activity and
         * finishes this screen.
         */
        @Override
        public void didSelectCell(TableView.Path path) {
            super.didSelectCell(path);

            TableCell cell = sections.get(path.section).cells.get(path.row);

            if (cell.id.equals("edit_account")) {
                Intent intent = new Intent(AccountActivity.this, EditAccountActivity.class);
                startActivity(intent);
            }
            else if (cell.id.equals("change_email")) {
                Intent intent = new Intent(AccountActivity.this, ChangeEmailActivity.class);
                startActivity(intent);
            }
            else if (cell.id.equals("change_password")) {
                Intent intent = new Intent(AccountActivity.this, ChangePasswordActivity.class);
                startActivity(intent);
            }
            else if (cell.id.equals("privacy_policy")) {
                String policyUrl = AppConfig.policyURL();
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                customTabsIntent.launchUrl(AccountActivity.this, Uri.parse(policyUrl));
            }
            else if (cell.id.equals("security")) {
                Intent intent = new Intent(AccountActivity.this, SecurityActivity.class);
                startActivity(intent);
            }
            else if (cell.id.equals("logout")) {
                FirebaseAuth.getInstance().signOut();
                Utility.openRouterActivity(AccountActivity.this, true);
                finish();
            }
        }
    }

    /**
     * Runs on the main thread because refresh() rebuilds the table's views. The header is
     * reloaded too, so a changed email shows there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FirebaseWrapper.CurrentUserChangeMessage message) {
        refreshProfile();
    }

    /**
     * Removes the EventBus registration and the profile listener, so their callbacks stop reaching
     * this activity once it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);

        if (firListener != null) {
            firListener.remove();
        }
    }
}
