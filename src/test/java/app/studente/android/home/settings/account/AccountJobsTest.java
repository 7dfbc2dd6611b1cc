/*
 * Robolectric tests that drive the account settings screens end to end and check the results in
 * Firebase Auth, Firestore and Storage as well as on screen. setUp first creates a separate
 * account that holds an email address, kept in taken, then signs in the user under test, whose uid
 * most tests later check. Each test opens a screen through the AccountScreens helpers, acts on it
 * with tap, type and submit, and reads error and success messages with assertDialog or dialogText.
 * The tests call idle() after each action before they read any result. Tests that need an email
 * user call linkEmail first, because several rows and flows only appear for a non-anonymous
 * account.
 */
package app.studente.android.home.settings.account;

import static app.studente.android.TestSupport.idle;
import static app.studente.android.home.settings.account.AccountScreens.account;
import static app.studente.android.home.settings.account.AccountScreens.assertDialog;
import static app.studente.android.home.settings.account.AccountScreens.dialogText;
import static app.studente.android.home.settings.account.AccountScreens.next;
import static app.studente.android.home.settings.account.AccountScreens.shows;
import static app.studente.android.home.settings.account.AccountScreens.submit;
import static app.studente.android.home.settings.account.AccountScreens.tap;
import static app.studente.android.home.settings.account.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;

import app.studente.android.R;
import app.studente.android.LaunchScreen;
import app.studente.android.TestSupport;
import app.studente.android.home.HomeActivity;
import app.studente.android.home.settings.security.SecurityActivity;
import app.studente.android.intro.IntroActivity;
import app.studente.android.ui.PasswordInputDialog;
import app.studente.android.util.AppConfig;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;

import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.StorageReferenceLoader;
import com.yalantis.ucrop.UCropActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The account jobs: Settings' account cell opens AccountActivity, and the screens it opens edit
 * the name, the email, the password, the picture, delete the account or log out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {

    /**
     * Uid of the user under test. It is compared with profile document ids, storage paths and the
     * current user, to show that the same account survives linking and is gone after deletion or
     * logout.
     */
    private String uid;

    /** An address another account already holds. */
    private String taken;

    @Before
    public void setUp() {
        // Resets shared test state before each test, so no user or data carries over from the
        // previous one.
        TestSupport.reset();
        // Builds a throwaway account: it signs in anonymously, links an address, then signs out,
        // so taken belongs to a different uid than the one created below.
        FirebaseAuth.getInstance().signInAnonymously();
        idle();
        taken = linkEmail("other1");
        FirebaseAuth.getInstance().signOut();
        idle();
        // Signs in the user under test only after the throwaway account is signed out, so uid is a
        // new account with its own profile name.
        uid = TestSupport.signedInUser("Ada Lovelace", "Maths");
    }

    /** Gives the signed-in anonymous user an email and password, as LinkEmailActivity does. */
    private static String linkEmail(String password) {
        String email = "u" + System.nanoTime() + "@example.com";
        // Needs a signed-in current user, otherwise getCurrentUser returns null. The returned task
        // is not inspected; idle() runs before the address is handed back.
        FirebaseAuth.getInstance().getCurrentUser()
                .linkWithCredential(EmailAuthProvider.getCredential(email, password));
        idle();
        return email;
    }

    @Test
    public void accountScreenShowsTheUserAndTheRowsTheirAccountGets() {
        // The first half checks an anonymous user: the subtitle shows the no_email text, and the
        // email, password and security rows are hidden.
        AccountActivity account = account();
        View screen = account.getWindow().getDecorView();
        assertEquals("Ada Lovelace", account.accountCellContent.titleLabel.getText().toString());
        assertEquals(account.getString(R.string.no_email), account.accountCellContent.subtitleLabel.getText().toString());
        assertTrue(account.accountCellContent.avatarView.getDrawable() != null);
        assertTrue(shows(screen, account.getString(R.string.plan_free)));
        assertTrue(shows(screen, account.getString(R.string.edit_account)));
        assertTrue(shows(screen, account.getString(R.string.privacy_policy)));
        assertTrue(shows(screen, account.getString(R.string.button_logout)));
        assertFalse(shows(screen, account.getString(R.string.change_email)));
        assertFalse(shows(screen, account.getString(R.string.change_password)));
        assertFalse(shows(screen, account.getString(R.string.account_security)));

        // The link happens after the first screen was built, so a new AccountActivity is opened to
        // see the rows that a linked account gets.
        String email = linkEmail("secret1");
        account = account();
        screen = account.getWindow().getDecorView();
        assertEquals(email, account.accountCellContent.subtitleLabel.getText().toString());
        assertTrue(shows(screen, account.getString(R.string.change_email)));
        assertTrue(shows(screen, account.getString(R.string.change_password)));
        assertTrue(shows(screen, account.getString(R.string.account_security)));
    }

    @Test
    public void editNameWritesTheProfileAndTheAccountScreenShowsIt() {
        AccountActivity account = account();
        tap(account, account.getString(R.string.edit_account));
        EditAccountActivity edit = next(account, EditAccountActivity.class);

        // An empty name must show the field_required dialog and keep the edit screen open.
        type(edit, R.string.full_name, "");
        submit(edit);
        assertDialog(edit.getString(R.string.field_required, edit.getString(R.string.full_name)));
        assertFalse(edit.isFinishing());

        type(edit, R.string.full_name, "Grace Hopper");
        submit(edit);
        assertTrue(edit.isFinishing());
        // The name is written to the Firestore profile document whose id is the user's uid.
        assertEquals("Grace Hopper", FirebaseFirestore.getInstance().collection("profiles").document(uid)
                .get().getResult().getString("name"));
        // The account screen was opened before the edit, so this checks that its title updates
        // without reopening it.
        assertEquals("Grace Hopper", account.accountCellContent.titleLabel.getText().toString());
    }

    @Test
    public void linkEmailKeepsTheUserAndDropsTheAnonymousWarning() {
        HomeActivity home = AccountScreens.settings();
        View settings = home.getWindow().getDecorView();
        assertTrue(shows(settings, home.getString(R.string.anon_warning)));
        tap(home, home.getString(R.string.link_email));
        LinkEmailActivity link = next(home, LinkEmailActivity.class);

        // Submitting with both fields empty reports both missing fields in one dialog.
        submit(link);
        assertDialog(link.getString(R.string.field_required, link.getString(R.string.email)),
                link.getString(R.string.field_required, link.getString(R.string.password)));

        String email = "ada" + System.nanoTime() + "@example.com";
        type(link, R.string.email, email);
        // A three-letter password is rejected; the weak-password string is built with an empty
        // argument to match the text the screen shows.
        type(link, R.string.password, "abc");
        submit(link);
        assertDialog(link.getString(R.string.error), link.getString(R.string.fir_error_weak_password, ""));

        // A well-formed address that another account holds must fail with email-in-use and leave
        // the user anonymous.
        type(link, R.string.email, taken);
        type(link, R.string.password, "secret1");
        submit(link);
        assertDialog(link.getString(R.string.fir_error_email_in_use));
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());

        // The password field still holds "secret1", so only the address changes for the successful
        // attempt.
        type(link, R.string.email, email);
        submit(link);
        assertTrue(link.isFinishing());
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // The same uid after linking proves the anonymous account was upgraded rather than
        // replaced; the settings view was never reopened, so its warning and link row must update
        // in place.
        assertEquals(uid, user.getUid());
        assertFalse(user.isAnonymous());
        assertEquals(email, user.getEmail());
        assertFalse(shows(settings, home.getString(R.string.anon_warning)));
        assertFalse(shows(settings, home.getString(R.string.link_email)));
    }

    @Test
    public void changeEmailNeedsTheCurrentPasswordAndAFreeWellFormedAddress() {
        linkEmail("secret1");
        AccountActivity account = account();
        tap(account, account.getString(R.string.change_email));
        ChangeEmailActivity change = next(account, ChangeEmailActivity.class);
        String email = "grace" + System.nanoTime() + "@example.com";

        // The password is left blank first, so the required-field check is reached with a valid
        // new address.
        type(change, R.string.new_email, email);
        submit(change);
        assertDialog(change.getString(R.string.field_required, change.getString(R.string.password)));

        // A wrong current password is reported on its own, before the new address is judged.
        type(change, R.string.password, "wrong-password");
        submit(change);
        assertDialog(change.getString(R.string.current_password_error));

        // With the right password, a malformed address gives a two-part dialog: the new-email
        // heading plus the reason.
        type(change, R.string.password, "secret1");
        type(change, R.string.new_email, "not an address");
        submit(change);
        assertDialog(change.getString(R.string.new_email_error), change.getString(R.string.invalid_email_error));

        // An address held by the throwaway account from setUp gives the same heading with the
        // email-in-use reason.
        type(change, R.string.new_email, taken);
        submit(change);
        assertDialog(change.getString(R.string.new_email_error), change.getString(R.string.fir_error_email_in_use));

        type(change, R.string.new_email, email);
        submit(change);
        assertTrue(change.isFinishing());
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        // The account screen opened before the change shows the new address without being
        // reopened.
        assertEquals(email, account.accountCellContent.subtitleLabel.getText().toString());
    }

    @Test
    public void changePasswordNeedsTheCurrentOneAndAStrongNewOne() {
        String email = linkEmail("secret1");
        AccountActivity account = account();
        tap(account, account.getString(R.string.change_password));
        ChangePasswordActivity change = next(account, ChangePasswordActivity.class);

        // A strong new password is still refused while the current one is wrong.
        type(change, R.string.new_password, "better-secret");
        type(change, R.string.password, "wrong-password");
        submit(change);
        assertDialog(change.getString(R.string.current_password_error));

        // With the right current password, a three-letter new one fails with the weak-password
        // reason.
        type(change, R.string.new_password, "abc");
        type(change, R.string.password, "secret1");
        submit(change);
        assertDialog(change.getString(R.string.new_password_error), change.getString(R.string.fir_error_weak_password, ""));

        type(change, R.string.new_password, "better-secret");
        submit(change);
        // Success shows a dialog, and the screen only finishes once its positive button is
        // pressed.
        assertTrue(dialogText().contains(change.getString(R.string.password_changed_success)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(change.isFinishing());
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Reauthenticating proves the change: the new password is accepted and the old one
        // refused.
        assertTrue(user.reauthenticate(EmailAuthProvider.getCredential(email, "better-secret")).isSuccessful());
        assertFalse(user.reauthenticate(EmailAuthProvider.getCredential(email, "secret1")).isSuccessful());
    }

    /** Types the password into the PasswordInputDialog and confirms it. */
    private static void confirmPassword(SecurityActivity security, String password) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first positive click confirms the delete dialog, and idle() lets the
        // PasswordInputDialog fragment attach under the tag "dialog" before it is looked up.
        idle();
        PasswordInputDialog dialog = (PasswordInputDialog) security.getSupportFragmentManager().findFragmentByTag("dialog");
        ((EditText) dialog.getDialog().findViewById(R.id.editText)).setText(password);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void deleteAccountAsksThePasswordThenDeletesTheUserAndOpensLaunchScreen() {
        linkEmail("secret1");
        AccountActivity account = account();
        tap(account, account.getString(R.string.account_security));
        SecurityActivity security = next(account, SecurityActivity.class);

        tap(security, security.getString(R.string.delete_account));
        // Tapping delete first shows a confirmation, and the password is asked only after it is
        // accepted.
        assertTrue(dialogText().contains(security.getString(R.string.confirm_delete_account)));
        // A wrong password shows an error and leaves the same user signed in.
        confirmPassword(security, "wrong-password");
        assertDialog(security.getString(R.string.current_password_error));
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());

        // The flow starts again from the delete row for the second attempt.
        tap(security, security.getString(R.string.delete_account));
        confirmPassword(security, "secret1");
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // After deletion no user is signed in, and the next activity started is LaunchScreen.
        Intent next = shadowOf(security).getNextStartedActivity();
        assertEquals(LaunchScreen.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void profilePictureIsCroppedUploadedShownAndRemoved() throws Exception {
        AccountActivity account = account();
        ImageView avatar = account.accountCellContent.avatarView;
        // A 600×400 solid red PNG in the cache directory serves as the picked photo.
        File photo = new File(account.getCacheDir(), "photo.png");
        Bitmap source = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Tapping the avatar opens a list dialog. Item 0 starts the gallery pick, and item 1 is
        // used at the end of the test to remove the picture.
        avatar.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The user's own pictures, on shared storage.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // The file Uri is returned as the pick result, and the account screen answers by starting
        // the cropper for a result.
        shadowOf(account).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        ShadowActivity.IntentForResult crop = shadowOf(account).getNextStartedActivityForResult();
        // The crop intent is run in a real UCropActivity, and its result code and intent are
        // relayed back to the account screen.
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        shadowOf(account).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        DocumentReference profile = FirebaseFirestore.getInstance().collection("profiles").document(uid);
        DocumentReference picture = null;
        // Polls up to 500 times, 20 ms apart, which gives roughly ten seconds for the profile to
        // gain a profilePicture reference.
        for (int i = 0; i < 500 && picture == null; i++) {
            Thread.sleep(20);
            idle();
            picture = profile.get().getResult().getDocumentReference("profilePicture");
        }
        assertNotNull("the profile points at the new picture", picture);
        // The storage object and the Firestore document share the picture id; for uid "u1" and id
        // "p1", the object is profilePicture/u1/p1.jpg and the document is profile_pictures/p1.
        String path = "profilePicture/" + uid + "/" + picture.getId() + ".jpg";
        assertEquals("profile_pictures/" + picture.getId(), picture.getPath());
        assertEquals(path, picture.get().getResult().getString("path"));
        assertEquals(uid, picture.get().getResult().getString("owner"));
        byte[] jpeg = stored(path);
        // FF D8 is the JPEG start-of-image marker, so the PNG source was re-encoded as JPEG before
        // upload.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap uploaded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // A 600×400 source ends up as a 200×200 upload, so the picture is stored square at a fixed
        // size.
        assertEquals(200, uploaded.getWidth());
        assertEquals(200, uploaded.getHeight());

        // Waits the same way until the avatar holds a BitmapDrawable, which marks the uploaded
        // picture as loaded.
        for (int i = 0; i < 500 && !(avatar.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("the avatar shows the picture", avatar.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        // The centre pixel is checked with a tolerance rather than exact red, so small colour
        // shifts from JPEG compression still pass.
        int centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue(Color.red(centre) > 200 && Color.green(centre) < 60 && Color.blue(centre) < 60);

        avatar.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        assertNull(profile.get().getResult().get("profilePicture"));
        assertFalse(picture.get().getResult().exists());
        assertFalse(avatar.getDrawable() instanceof BitmapDrawable);
    }

    /** The object stored at `path`, read as the app's Glide loader reads it. */
    private static byte[] stored(String path) throws Exception {
        // Reads the object through StorageReferenceLoader's fetcher, the same path Glide uses, and
        // collects the stream in the callback.
        StorageReference reference = FirebaseStorage.getInstance().getReference().child(path);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new StorageReferenceLoader().buildLoadData(reference, 0, 0, new Options()).fetcher
                .loadData(Priority.NORMAL, new DataFetcher.DataCallback<InputStream>() {
                    @Override
                    public void onDataReady(InputStream data) {
                        try {
                            byte[] buffer = new byte[4096];
                            // Copies 4 KB at a time until read returns a non-positive count, which
                            // ends the stream.
                            for (int n; (n = data.read(buffer)) > 0; ) {
                                bytes.write(buffer, 0, n);
                            }
                        } catch (IOException e) {
                            // Read and load failures are rethrown as AssertionError, so the test
                            // fails instead of getting back partial bytes.
                            throw new AssertionError(e);
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e) {
                        throw new AssertionError(e);
                    }
                });
        // Returns whatever the callback has written by the time loadData returns.
        return bytes.toByteArray();
    }

    @Test
    public void logoutSignsOutAndLaunchScreenStartsAfresh() {
        // Logout signs out, finishes the account screen and opens LaunchScreen, which signs in a
        // new anonymous user with a different uid and moves on to the intro.
        AccountActivity account = account();
        tap(account, account.getString(R.string.button_logout));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(account.isFinishing());
        LaunchScreen launch = next(account, LaunchScreen.class);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertTrue(user.isAnonymous());
        assertNotEquals(uid, user.getUid());
        next(launch, IntroActivity.class);
    }

    @Test
    public void privacyPolicyOpensInACustomTab() {
        AccountActivity account = account();
        // The policy link must open as a view intent for AppConfig's policy URL that carries the
        // custom-tabs session extra, which is the form a custom tab takes.
        tap(account, account.getString(R.string.privacy_policy));
        Intent intent = shadowOf(account).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(AppConfig.policyURL(), intent.getDataString());
        assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }
}
