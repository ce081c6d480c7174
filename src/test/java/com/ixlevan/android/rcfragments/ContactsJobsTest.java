package com.ixlevan.android.rcfragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.LoginScreen;
import com.ixlevan.android.LoginScreenTest;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.AddFavoritesActivity;
import com.ixlevan.android.contacts.CloudContactSyncService;
import com.ixlevan.android.contacts.ContactGroupActivity;
import com.ixlevan.android.contacts.ContactSelectorActivity;
import com.ixlevan.android.contacts.ExtensionGroupsActivity;
import com.ixlevan.android.contacts.PersonalFavorites;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.eventdetail.CallLogDetailTest;
import com.ixlevan.android.eventdetail.CommonEventDetailActivity;
import com.ixlevan.android.messages.CreateNewMessage;
import com.ixlevan.android.profile.CropImageActivity;
import com.ixlevan.android.profile.EditMoodActivity;
import com.ixlevan.android.profile.MeScreenActivity;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.ringout.CallValidator;
import com.ixlevan.android.ringout.RingOutCall;
import com.ixlevan.android.utils.PresenceHelper;
import com.ixlevan.android.utils.RCMService;
import com.ixlevan.android.utils.ui.widget.ExpandableEditText;
import com.lorsatec.android.fragment.RCListFragment;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import localserver.LocalAccount;
import localserver.LocalRestServer;

/** The contacts part's jobs from the app's start: signed in on IxleVanMain against the local server. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalRestServer server;
    private LocalAccount self;
    private LocalAccount ann;
    private LocalAccount bob;
    private LocalAccount lobby;
    private IxleVanMain main;

    @Before
    public void setUp() throws Exception {
        server = LocalRestServer.start(0);
        self = server.addAccount(new LocalAccount("+16505550100", "101", "secret"));
        ann = new LocalAccount("+16505550111", "102", "secret");
        ann.firstName = "Ann";
        ann.lastName = "Lee";
        server.addAccount(ann);
        bob = server.addAccount(new LocalAccount("+16505550122", "103", "secret"));
        LocalAccount desk = new LocalAccount("+16505550177", "104", "secret");
        desk.firstName = "Sales";
        desk.lastName = "Desk 2";
        desk.extensionType = "Department";
        server.addAccount(desk);
        lobby = new LocalAccount("+16505550178", "780", "secret");
        lobby.firstName = "Lobby";
        lobby.lastName = "Speakers";
        lobby.extensionType = "PagingOnly";
        server.addAccount(lobby);
        Activity login = LoginScreenTest.launch(app, server);
        main = (IxleVanMain) LoginScreenTest.signIn(app, login, self.phone, self.extension, self.password);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(login); // finished by the sign-in: the system destroys it
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            LoginScreenTest.idle(200);
        }
        assertTrue("timed out", done.call());
    }

    /**
     * The Favorites tab's add button opens the picker; a tap on Ann makes her a favorite with
     * presence and actions; once the tab has been left and shown again, a touch on her row opens
     * her details, whose direct number rings out and whose star removes her: back from the details
     * the list is empty, and starred again she is listed after another tab and back, below the
     * paging extension Lobby Speakers, whose circle says the whole of Paging call there and on its
     * details; once its star there is off, Ann's row says Call and rings her out.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the words' real widths
    public void aFavoriteIsAddedAndListedWithPresenceAndActions() throws Exception {
        main.onTabClick(IxleVanMain.MenuTab.Favorites.ordinal());
        LoginScreenTest.idle(300);
        final FavoritesFragment tab = (FavoritesFragment) main.getSupportFragmentManager().findFragmentByTag("Favorites");
        LoginScreenTest.tap(titleButton(tab.getView(), R.id.btnTopRightFirstImage, R.string.accessibility_new_item));
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(AddFavoritesActivity.class.getName(), add.getComponent().getClassName());
        final AddFavoritesActivity picker = Robolectric.buildActivity(AddFavoritesActivity.class, add).setup().get();
        final ListView choices = (ListView) picker.findViewById(android.R.id.list);
        waitFor(() -> position(choices, "Ann Lee") >= 0);
        int at = position(choices, "Ann Lee");
        choices.performItemClick(choices.getChildAt(at), at, 0);
        assertTrue(picker.isFinishing());
        // the picker covered the main screen
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);

        final ListView favorites = tab.getListView();
        waitFor(() -> favorites.getCount() == 1 && favorites.getChildCount() == 1
                && favorites.getChildAt(0).findViewById(R.id.presence_imageview).getVisibility() == View.VISIBLE);
        View row = favorites.getChildAt(0);
        assertEquals("Ann Lee", ((TextView) row.findViewById(R.id.name)).getText().toString());
        LoginScreenTest.tap(row.findViewById(R.id.smsButton));
        Intent text = shadowOf(app).getNextStartedActivity();
        assertEquals(CreateNewMessage.class.getName(), text.getComponent().getClassName());
        assertEquals("102", text.getStringExtra("com.ixlevan.android.intent.extra.MESSAGES_TO_NUMBER"));
        LoginScreenTest.tap(callWord(row.findViewById(R.id.callButton)));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(CallValidator.class.getName(), call.getComponent().getClassName());
        assertEquals("102", call.getStringExtra("com.ixlevan.android.intent.extra.CALL_TO_NUMBER"));
        leaveTabAndComeBack();

        LoginScreenTest.tap(row);
        LoginScreenTest.idle(300); // the list clicks once the pressed state is shown
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(CommonEventDetailActivity.class.getName(), open.getComponent().getClassName());
        CommonEventDetailActivity details = Robolectric.buildActivity(CommonEventDetailActivity.class, open).setup().get();
        CallLogDetailTest.touch(((ViewGroup) details.findViewById(R.id.phoneLayout)).getChildAt(2).findViewById(R.id.btn_call));
        ringsOut("+16505550111");
        View star = LoginScreenTest.shown(details.findViewById(R.id.favoritebtn));
        assertEquals(app.getString(R.string.accessibility_remove_from_favorite), star.getContentDescription());
        LoginScreenTest.tap(star);
        waitFor(() -> !PersonalFavorites.isFavorite(ann.extensionId, Contact.ContactType.CLOUD_COMPANY, app));
        assertEquals(app.getString(R.string.accessibility_add_to_favorite), star.getContentDescription());
        // the details covered the main screen
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        waitFor(() -> favorites.getCount() == 0);
        PersonalFavorites.addFavorite(lobby.extensionId, null, Contact.ContactType.CLOUD_COMPANY, app);
        LoginScreenTest.tap(star);
        waitFor(() -> PersonalFavorites.isFavorite(ann.extensionId, Contact.ContactType.CLOUD_COMPANY, app));
        leaveTabAndComeBack();
        waitFor(() -> favorites.getCount() == 2 && favorites.getChildCount() == 2);
        circleWord(favorites.getChildAt(0).findViewById(R.id.callButton), R.string.accessibility_paging_call);
        LoginScreenTest.tap(favorites.getChildAt(0));
        LoginScreenTest.idle(300);
        details = Robolectric.buildActivity(CommonEventDetailActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        circleWord(((ViewGroup) details.findViewById(R.id.phoneLayout)).getChildAt(1).findViewById(R.id.btn_call), R.string.accessibility_paging_call);
        LoginScreenTest.tap(details.findViewById(R.id.favoritebtn));
        waitFor(() -> !PersonalFavorites.isFavorite(lobby.extensionId, Contact.ContactType.CLOUD_COMPANY, app));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        waitFor(() -> favorites.getCount() == 1 && favorites.getChildCount() == 1);
        LoginScreenTest.tap(callWord(favorites.getChildAt(0).findViewById(R.id.callButton)));
        ringsOut("102");
    }

    /** Goes to the Contacts tab and back to Favorites. */
    private void leaveTabAndComeBack() throws Exception {
        main.onTabClick(IxleVanMain.MenuTab.Contacts.ordinal());
        LoginScreenTest.idle(300);
        main.onTabClick(IxleVanMain.MenuTab.Favorites.ordinal());
        LoginScreenTest.idle(300);
    }

    /**
     * Follows the call a tap started, with outgoing VoIP off: CallValidator, then RingOutCall; the
     * ring-out reaches the server, to the number given, from the number RingOut uses for other calls.
     */
    private void ringsOut(final String to) throws Exception {
        RcmProviderHelper.setUserVoipFlag(app, false);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE); // the user lets the app call
        Intent validate = shadowOf(app).getNextStartedActivity();
        assertEquals(CallValidator.class.getName(), validate.getComponent().getClassName());
        Robolectric.buildActivity(CallValidator.class, validate).setup();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(RingOutCall.class.getName(), call.getComponent().getClassName());
        Robolectric.buildActivity(RingOutCall.class, call).setup();
        final String from = PhoneParserProvider.formatE164(CallValidator.ringOutFromNumber(app, RcmProviderHelper.getCallerId(app)));
        waitFor(() -> {
            for (JsonObject out : server.ringOuts().values()) {
                if (to.equals(out.get("_to").getAsString()) && from.equals("+" + out.get("_from").getAsString())) {
                    return true;
                }
            }
            return false;
        });
        LoginScreenTest.idle(1100); // the agent takes the next call a second later
    }

    /** The title bar's button, which shows its image and its word. */
    private View titleButton(View tab, int button, int word) {
        android.widget.ImageView shown = (android.widget.ImageView) LoginScreenTest.shown(tab.findViewById(button));
        assertTrue(shown.getDrawable() != null);
        assertEquals(app.getString(word), shown.getContentDescription());
        return shown;
    }

    /** A call button: a green circle that shows its word, "Call", under it. */
    private View callWord(View button) {
        return circleWord(button, R.string.accessibility_call);
    }

    /** A green circle that shows its whole word under it, as wide as the word at the button's 10sp. */
    private View circleWord(View button, int word) {
        assertTrue(button instanceof com.ixlevan.android.titlebar.CaptionedImageButton);
        assertEquals(app.getString(word), button.getContentDescription());
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setTextSize(android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, 10, app.getResources().getDisplayMetrics()));
        assertTrue(button.getWidth() + " px for " + app.getString(word), button.getWidth() >= paint.measureText(app.getString(word)));
        return button;
    }

    /**
     * In the Favorites tab's edit mode a dragged row keeps its new place, also after the next pull
     * from the server, among personal and phone favorites; a checked row is deleted.
     */
    @Test
    public void favoritesAreReorderedAndDeleted() throws Exception {
        long cy = addCyRoss();
        addPhoneBook();
        PersonalFavorites.addFavorite(ann.extensionId, null, Contact.ContactType.CLOUD_COMPANY, app);
        PersonalFavorites.addFavorite(bob.extensionId, null, Contact.ContactType.CLOUD_COMPANY, app);
        PersonalFavorites.addFavorite(8, null, Contact.ContactType.DEVICE, app); // Eve Gray, kept on the phone
        PersonalFavorites.addFavorite(cy, null, Contact.ContactType.CLOUD_PERSONAL, app);
        while (shadowOf(app).getNextStartedService() != null) {
            // the syncs these started are left out: run at once, their pulls would race their push; OK's push sends them all
        }
        main.onTabClick(IxleVanMain.MenuTab.Favorites.ordinal());
        LoginScreenTest.idle(300);
        View tab = main.getSupportFragmentManager().findFragmentByTag("Favorites").getView();
        final ListView rows = (ListView) tab.findViewById(R.id.dragSortListView);
        waitFor(() -> rows.getCount() == 4);

        LoginScreenTest.tap(titleButton(tab, R.id.btnTopRightSecondImage, R.string.fax_out_edit));
        LoginScreenTest.idle(300);
        // each row shows its handle, and a finger drags Ann's row by it below Cy's (down, where the list has no edge to scroll)
        for (int i = 0; i < rows.getChildCount(); i++) {
            LoginScreenTest.shown(rows.getChildAt(i).findViewById(R.id.dragButton));
        }
        View handle = rows.getChildAt(0).findViewById(R.id.dragButton);
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        float step = rows.getChildAt(0).getHeight() / 3f;
        long now = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent touch = MotionEvent.obtain(now, now + i * 30, action, at[0] + handle.getWidth() / 2f,
                    at[1] + handle.getHeight() / 2f + i * step, 0);
            rows.getRootView().dispatchTouchEvent(touch);
            touch.recycle();
            frames(2);
        }
        frames(30); // the row settles into its new place
        LoginScreenTest.tap(tab.findViewById(R.id.done_checked_documents));
        waitFor(() -> PersonalFavorites.getFavorites(true, Contact.ContactType.CLOUD_COMPANY).get(0).contactId == bob.extensionId);
        final ListView list = (ListView) tab.findViewById(android.R.id.list);
        final List<String> dragged = Arrays.asList("Test User", "Eve Gray", "Cy Ross", "Ann Lee");
        waitFor(() -> list.getVisibility() == View.VISIBLE && names(list).equals(dragged));
        assertFalse(list.getChildAt(0).findViewById(R.id.dragButton).isShown());
        // the server takes the company and personal favorites in the list's order
        final List<JsonObject> onServer = favoritesOnServer();
        waitFor(() -> onServer.size() == 3 && onServer.get(1).has("contactId")
                && onServer.get(0).get("extensionId").getAsString().equals(String.valueOf(bob.extensionId)));
        // the next pull keeps the order; Cy, taken off at the server, goes and Lobby, added there, comes last
        onServer.remove(1);
        JsonObject added = new JsonObject();
        added.addProperty("extensionId", String.valueOf(lobby.extensionId));
        onServer.add(added);
        CloudContactSyncService.startSync(app, 103);
        favoritesOnServer();
        waitFor(() -> PersonalFavorites.getFavorites(true, Contact.ContactType.CLOUD_COMPANY).size() == 3);
        main.onTabClick(IxleVanMain.MenuTab.Contacts.ordinal());
        LoginScreenTest.idle(300);
        main.onTabClick(IxleVanMain.MenuTab.Favorites.ordinal());
        final List<String> pulled = Arrays.asList("Test User", "Eve Gray", "Ann Lee", "Lobby Speakers");
        waitFor(() -> names(list).equals(pulled));

        LoginScreenTest.idle(300);
        LoginScreenTest.tap(tab.findViewById(R.id.btnTopRightSecondImage));
        LoginScreenTest.idle(300);
        LoginScreenTest.shown(rows.getChildAt(1).findViewById(R.id.dragButton));
        LoginScreenTest.tap(rows.getChildAt(0).findViewById(R.id.deleteIcon));
        TextView delete = (TextView) tab.findViewById(R.id.delete_checked_documents);
        assertEquals(app.getString(R.string.delete) + " 1", delete.getText().toString());
        LoginScreenTest.tap(delete);
        waitFor(() -> PersonalFavorites.getFavorites(true, Contact.ContactType.CLOUD_COMPANY).size() == 2);
        assertEquals(ann.extensionId, PersonalFavorites.getFavorites(true, Contact.ContactType.CLOUD_COMPANY).get(0).contactId);
        waitFor(() -> list.getCount() == 3 && list.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Eve Gray", "Ann Lee", "Lobby Speakers"), names(list));
        favoritesOnServer();
        waitFor(() -> onServer.size() == 2 && onServer.get(0).get("extensionId").getAsString().equals(String.valueOf(ann.extensionId)));
    }

    /** The names the list shows, top down. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /**
     * Lets this many 16 ms frames pass. The drag list's animations post themselves again at once
     * until their time is up, which the host's idle, whose clock stands still while it runs, never
     * reaches; so the clock moves on between the frames' tasks.
     */
    private static void frames(int count) {
        for (int frame = 0; frame < count; frame++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            for (int task = 0; task < 50 && !shadowOf(Looper.getMainLooper()).isIdle(); task++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    /** Runs the contact syncs started since the last call, as the service does; returns the server's favourites. */
    private List<JsonObject> favoritesOnServer() throws Exception {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (CloudContactSyncService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(CloudContactSyncService.class, started).create().startCommand(0, 1);
            }
        }
        Field held = LocalAccount.class.getDeclaredField("favorites");
        held.setAccessible(true);
        return (List<JsonObject>) held.get(self);
    }

    /** The Text tab's add-recipient button opens ContactSelectorActivity; Ann's chosen number comes back as the recipient. */
    @Test
    public void aRecipientIsPickedFromTheContacts() throws Exception {
        ExpandableEditText recipients = recipients();
        Intent pick = addRecipient(recipients);
        assertEquals(1, pick.getIntExtra("com.ixlevan.android.intent.extra.CONTACT_SELECTOR_TYPE", 0));
        ContactSelectorActivity selector = Robolectric.buildActivity(ContactSelectorActivity.class, pick).setup().get();
        final ListView choices = (ListView) selector.findViewById(android.R.id.list);
        waitFor(() -> position(choices, "Ann Lee") >= 0);
        int at = position(choices, "Ann Lee");
        choices.performItemClick(choices.getChildAt(at), at, 0);
        ShadowAlertDialog numbers = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Direct number: +16505550111", numbers.getItems()[2].toString());
        numbers.clickOnItem(2);
        assertTrue(selector.isFinishing());
        shadowOf(main).receiveResult(pick, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());

        assertEquals(1, recipients.getContacts().size());
        assertEquals("Ann Lee", recipients.getContacts().get(0).name);
        assertEquals("+16505550111", recipients.getContacts().get(0).number);
        assertEquals(Contact.ContactType.CLOUD_COMPANY, recipients.getContacts().get(0).contactType);
    }

    private ExpandableEditText recipients() throws Exception {
        main.onTabClick(IxleVanMain.MenuTab.Text.ordinal());
        LoginScreenTest.idle(300);
        return (ExpandableEditText) main.getSupportFragmentManager().findFragmentByTag("Text").getView().findViewById(R.id.edit_contact_area);
    }

    /** Taps the recipients' add button: returns the intent that opens ContactSelectorActivity. */
    private Intent addRecipient(ExpandableEditText recipients) {
        ArrayList<View> add = new ArrayList<View>();
        recipients.findViewsWithText(add, app.getString(android.R.string.search_go), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        add.get(0).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * In the contact picker the title bar's filter opens the source filter; for the company list
     * the user/department filter: Hide All and Select All switch both boxes, and with Departments
     * unticked, going back leaves only the users (Ann, not the department Sales Desk 2).
     */
    @Test
    public void theContactFiltersOpenFromThePickerAndNarrowTheList() throws Exception {
        ContactSelectorActivity selector = Robolectric.buildActivity(ContactSelectorActivity.class, addRecipient(recipients())).setup().get();
        ContactsFragment list = (ContactsFragment) selector.getSupportFragmentManager().findFragmentById(R.id.contact_selector_fragment);
        final ListView rows = list.getListView();
        LoginScreenTest.tap(list.getView().findViewById(R.id.btnTopRightSecondImage));
        assertEquals(ContactGroupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        filter(list, ContactsTabFragment.ContactsTabType.COMPANY.ordinal());
        waitFor(() -> position(rows, "Ann Lee") >= 0 && position(rows, "Sales Desk 2") >= 0);
        LoginScreenTest.tap(list.getView().findViewById(R.id.btnTopRightSecondImage));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ExtensionGroupsActivity.class.getName(), open.getComponent().getClassName());
        ExtensionGroupsActivity groups = Robolectric.buildActivity(ExtensionGroupsActivity.class, open).setup().get();
        CheckedTextView user = (CheckedTextView) groups.findViewById(R.id.button_user_extensions_group);
        CheckedTextView department = (CheckedTextView) groups.findViewById(R.id.button_department_extensions_group);
        TextView all = (TextView) groups.findViewById(R.id.btnTopLeft);
        LoginScreenTest.tap(all);
        assertFalse(user.isChecked() || department.isChecked());
        assertEquals("Select All", all.getText().toString());
        LoginScreenTest.tap(all);
        assertTrue(user.isChecked() && department.isChecked());
        LoginScreenTest.tap(department);
        LoginScreenTest.tap(groups.findViewById(R.id.btnTopLeftImage));
        assertTrue(groups.isFinishing());
        assertEquals(1, RcmProviderHelper.getExtensionGroupsType(app));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(selector);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(selector);
        waitFor(() -> position(rows, "Sales Desk 2") < 0 && position(rows, "Ann Lee") >= 0);
    }

    private MeScreenActivity openMeScreen() throws Exception {
        main.onTabClick(IxleVanMain.MenuTab.Ringout.ordinal());
        LoginScreenTest.idle(300);
        LoginScreenTest.tap(main.getSupportFragmentManager().findFragmentByTag("Ringout").getView().findViewById(R.id.layout_photo));
        return Robolectric.buildActivity(MeScreenActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /**
     * After the sign-in's poll (RCMService's job, run here as the system does) the Me screen shows
     * the user's name, number and presence; choosing Do Not Disturb sets it on the server.
     */
    @Test
    public void meScreenShowsTheUserAndSetsDoNotDisturb() throws Exception {
        Method work = RCMService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.setupService(RCMService.class), new Intent().putExtra("com.ixlevan.android.utils.RCMService.scheduleUpdate", 1));
        waitFor(() -> PresenceHelper.loadOwnPresence(app) != null);
        MeScreenActivity me = openMeScreen();
        assertEquals("Test User", ((TextView) me.findViewById(R.id.name)).getText().toString());
        assertTrue(((TextView) me.findViewById(R.id.item_logout).findViewById(R.id.text)).getText().toString().endsWith("(650) 555-0100 x 101"));
        final TextView presence = (TextView) me.findViewById(R.id.presence_label);
        assertEquals("Available", presence.getText().toString());

        me.findViewById(R.id.presence_status_layout).performClick();
        Dialog choices = ShadowDialog.getLatestDialog();
        choices.findViewById(R.id.layout_do_not_disturb).performClick();
        choices.findViewById(R.id.btn_done).performClick();
        waitFor(() -> "DoNotAcceptAnyCalls".equals(self.presence.get("dndStatus").getAsString()));
        assertEquals("Do Not Disturb", presence.getText().toString());
    }

    /**
     * With the server in do-not-disturb, after the sign-in's poll the main screen shows the DND
     * banner; a tap opens the chooser on Do Not Disturb, and choosing Available reaches the server.
     */
    @Test
    public void theDoNotDisturbBannerOpensTheChooser() throws Exception {
        self.presence = new JsonObject();
        self.presence.addProperty("userStatus", "Available");
        self.presence.addProperty("dndStatus", "DoNotAcceptAnyCalls");
        Method work = RCMService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.setupService(RCMService.class), new Intent().putExtra("com.ixlevan.android.utils.RCMService.scheduleUpdate", 1));
        final View banner = main.findViewById(R.id.dnd_view);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        banner.performClick();
        ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        shadowOf(choices).populateItems();
        assertTrue(((CompoundButton) choices.getChildAt(2).findViewById(R.id.selector)).isChecked());
        assertEquals("Do Not Disturb", ((TextView) choices.getChildAt(2).findViewById(R.id.text)).getText().toString());
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        waitFor(() -> "TakeAllCalls".equals(self.presence.get("dndStatus").getAsString()));
        assertEquals("Available", self.presence.get("userStatus").getAsString());
    }

    /** The Me screen's edit button opens the mood editor; a saved mood reaches the server and shows on the Me screen. */
    @Test
    public void meScreenSetsTheMood() throws Exception {
        Method work = RCMService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.setupService(RCMService.class), new Intent().putExtra("com.ixlevan.android.utils.RCMService.scheduleUpdate", 1));
        waitFor(() -> PresenceHelper.loadOwnPresence(app) != null);
        MeScreenActivity me = openMeScreen();
        me.findViewById(R.id.btn_edit).performClick();
        final EditMoodActivity editor = Robolectric.buildActivity(EditMoodActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((TextView) editor.findViewById(R.id.custom_edittext)).setText("Out to lunch");
        editor.findViewById(R.id.btnTopRight).performClick();
        waitFor(() -> editor.isFinishing());
        assertEquals("Out to lunch", self.presence.get("message").getAsString());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(me);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(me);
        assertEquals("Out to lunch", ((TextView) me.findViewById(R.id.mood)).getText().toString());
    }

    /** A mood whose save failed with the network gone, put back as it was and saved, closes the editor. */
    @Test
    public void aMoodPutBackAfterAFailedSaveCloses() throws Exception {
        MeScreenActivity me = openMeScreen();
        LoginScreenTest.tap(me.findViewById(R.id.btn_edit));
        final EditMoodActivity editor = Robolectric.buildActivity(EditMoodActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        TextView text = (TextView) editor.findViewById(R.id.custom_edittext);
        String mood = text.getText().toString();
        text.setText("Out to lunch");
        server.stop();
        editor.findViewById(R.id.btnTopRight).performClick();
        waitFor(() -> editor.findViewById(R.id.btnTopRight).isEnabled()); // the failure shown, Save offered again
        ShadowDialog.getLatestDialog().dismiss();
        text.setText(mood);
        editor.findViewById(R.id.btnTopRight).performClick();
        assertTrue(editor.isFinishing());
    }

    /**
     * The keypad's avatar opens the Me screen: a photo from the gallery is cropped and uploaded;
     * Log Out ends the session and shows the sign-in screen, with a star not yet sent: Bob, who
     * signs in next, keeps his favourite Ann at the server and in his Favorites tab.
     */
    @Test
    public void meScreenChangesThePhotoAndLogsOut() throws Exception {
        MeScreenActivity me = openMeScreen();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        me.findViewById(R.id.top_photo_view).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File photo = new File(app.getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(me).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(app).getNextStartedActivity();
        final CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        cropper.findViewById(R.id.save).performClick();
        waitFor(() -> cropper.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());

        Field held = LocalAccount.class.getDeclaredField("favorites");
        held.setAccessible(true);
        final List<JsonObject> bobs = (List<JsonObject>) held.get(bob);
        JsonObject favourite = new JsonObject();
        favourite.addProperty("extensionId", String.valueOf(ann.extensionId));
        bobs.add(favourite);
        PersonalFavorites.addFavorite(ann.extensionId, null, Contact.ContactType.CLOUD_COMPANY, app);

        me.findViewById(R.id.item_logout).performClick();
        LoginScreenTest.idle(500);
        assertTrue(me.isFinishing());
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginScreen.class.getName(), login.getComponent().getClassName());
        assertEquals(0L, UserSettings.getInstance().getCurrentMailboxId());
        ShadowDialog.reset();
        Activity again = Robolectric.buildActivity(LoginScreen.class, login).setup().get();
        LoginScreenTest.idle(3000);
        main = (IxleVanMain) LoginScreenTest.signIn(app, again, bob.phone, bob.extension, bob.password);
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (CloudContactSyncService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(CloudContactSyncService.class, started).create().startCommand(0, 1);
            }
        }
        main.onTabClick(IxleVanMain.MenuTab.Favorites.ordinal());
        LoginScreenTest.idle(300);
        final ListView favorites = ((FavoritesFragment) main.getSupportFragmentManager().findFragmentByTag("Favorites")).getListView();
        waitFor(() -> position(favorites, "Ann Lee") >= 0);
        assertEquals(1, bobs.size());
    }

    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.name);
            if (text != null && name.equals(text.getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The Contacts tab lists the company directory; its source filter narrows the list (phone
     * contacts: none here) and Favorites opens that tab; a tap on Ann opens her details, which
     * list her extension and direct number; each call button rings out, and a text button writes.
     */
    @Test
    public void contactsTabFiltersAndOpensAContactsDetails() throws Exception {
        main.onTabClick(IxleVanMain.MenuTab.Contacts.ordinal());
        LoginScreenTest.idle(300);
        final ContactsFragment tab = (ContactsFragment) main.getSupportFragmentManager().findFragmentByTag("Contacts");
        final ListView list = tab.getListView();
        waitFor(() -> position(list, "Ann Lee") >= 0);

        filter(tab, ContactsTabFragment.ContactsTabType.DEVICE.ordinal());
        waitFor(() -> position(list, "Ann Lee") < 0);
        assertEquals(ContactsTabFragment.ContactsTabType.DEVICE, UserSettings.getInstance().getContactsTab());
        filter(tab, ContactsTabFragment.ContactsTabType.COMPANY.ordinal());
        waitFor(() -> position(list, "Ann Lee") >= 0);
        LoginScreenTest.tap(tab.getView().findViewById(R.id.btnTopRightSecondImage));
        assertEquals(ExtensionGroupsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        int at = position(list, "Ann Lee");
        list.performItemClick(list.getChildAt(at), at, 0);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(CommonEventDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(ann.extensionId, open.getLongExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_ID", 0));
        CommonEventDetailActivity details = Robolectric.buildActivity(CommonEventDetailActivity.class, open).setup().get();
        assertEquals("Ann Lee", ((TextView) LoginScreenTest.shown(details.findViewById(R.id.name))).getText().toString());
        assertEquals(app.getString(R.string.accessibility_add_to_favorite), LoginScreenTest.shown(details.findViewById(R.id.favoritebtn)).getContentDescription());
        ViewGroup numbers = (ViewGroup) details.findViewById(R.id.phoneLayout);
        assertEquals("102", ((TextView) numbers.getChildAt(1).findViewById(R.id.value)).getText().toString());
        assertEquals("(650) 555-0111", ((TextView) numbers.getChildAt(2).findViewById(R.id.value)).getText().toString());
        CallLogDetailTest.touch(callWord(numbers.getChildAt(1).findViewById(R.id.btn_call)));
        ringsOut("102");
        CallLogDetailTest.touch(numbers.getChildAt(2).findViewById(R.id.btn_call));
        ringsOut("+16505550111");
        CallLogDetailTest.touch(numbers.getChildAt(2).findViewById(R.id.btn_send_message));
        Intent text = shadowOf(app).getNextStartedActivity();
        assertEquals(CreateNewMessage.class.getName(), text.getComponent().getClassName());
        assertEquals("+16505550111", text.getStringExtra("com.ixlevan.android.intent.extra.MESSAGES_TO_NUMBER"));

        filter(tab, ContactsTabFragment.ContactsTabType.FAVORITE.ordinal());
        LoginScreenTest.idle(300);
        assertEquals(IxleVanMain.MenuTab.Favorites, main.getCurrentTab());
    }

    /**
     * The device address book: phone contacts Dan Fox (7, with a number, an e-mail, group
     * Friends and company Fox Labs, title Engineer) and Eve Gray (8); a query's arguments must each
     * be among a row's values.
     */
    public static class PhoneBook extends ContentProvider {
        private static final List<String> COLUMNS = Arrays.asList("_id", "contact_id", "mimetype", "data1", "data2", "display_name", "title", "deleted", "data4");
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] row : uri.equals(ContactsContract.RawContacts.CONTENT_URI) ? new Object[][]{{7L, 7L}, {8L, 8L}}
                    : uri.equals(ContactsContract.Groups.CONTENT_URI) ? new Object[][]{{9L, null, null, null, null, null, "Friends", 0L}} : new Object[][]{
                    {1L, 7L, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+16505550155", "2", "Dan Fox"},
                    {2L, 7L, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "dan@example.com", "1", "Dan Fox"},
                    {3L, 7L, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, "9", null, "Dan Fox"},
                    {5L, 7L, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "Fox Labs", null, "Dan Fox", null, null, "Engineer"},
                    {4L, 8L, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+16505550166", "2", "Eve Gray"}}) {
                List<String> values = new ArrayList<String>();
                for (Object value : row) {
                    values.add(String.valueOf(value));
                }
                if (args == null || values.containsAll(Arrays.asList(args))) {
                    MatrixCursor.RowBuilder out = c.newRow();
                    for (String column : projection) {
                        out.add(COLUMNS.indexOf(column) < 0 || COLUMNS.indexOf(column) >= row.length ? null : row[COLUMNS.indexOf(column)]);
                    }
                }
            }
            return c;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * A synced personal contact's details show her name, her two numbers (call and text buttons)
     * and two e-mails (a touch writes to her), a phone contact's his number and e-mail; the star
     * makes each a favorite, the phone contact saved at the server with his company and title,
     * which his details then show.
     */
    @Test
    public void personalAndPhoneContactsDetailsShowTheirRows() throws Exception {
        long id = addCyRoss();
        addPhoneBook();
        main.onTabClick(IxleVanMain.MenuTab.Contacts.ordinal());
        LoginScreenTest.idle(300);
        final ListView list = ((ContactsFragment) main.getSupportFragmentManager().findFragmentByTag("Contacts")).getListView();

        CommonEventDetailActivity details = details(list, "Cy Ross");
        assertEquals("Cy Ross", ((TextView) LoginScreenTest.shown(details.findViewById(R.id.name))).getText().toString());
        ViewGroup numbers = (ViewGroup) details.findViewById(R.id.phoneLayout);
        assertEquals(3, numbers.getChildCount());
        CallLogDetailTest.touch(callWord(numbers.getChildAt(1).findViewById(R.id.btn_call)));
        assertEquals("+16505550144", shadowOf(app).getNextStartedActivity().getStringExtra("com.ixlevan.android.intent.extra.CALL_TO_NUMBER"));
        CallLogDetailTest.touch(numbers.getChildAt(2).findViewById(R.id.btn_send_message));
        assertEquals("+16505550133", shadowOf(app).getNextStartedActivity().getStringExtra("com.ixlevan.android.intent.extra.MESSAGES_TO_NUMBER"));
        ViewGroup mails = (ViewGroup) details.findViewById(R.id.emailLayout);
        assertEquals(3, mails.getChildCount());
        CallLogDetailTest.touch(mails.getChildAt(1));
        assertEquals("cy@example.com", shadowOf(app).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        CallLogDetailTest.touch(details.findViewById(R.id.favoritebtn));
        assertTrue(PersonalFavorites.isFavorite(id, Contact.ContactType.CLOUD_PERSONAL, app));
        assertEquals(app.getString(R.string.accessibility_remove_from_favorite), details.findViewById(R.id.favoritebtn).getContentDescription());

        details = details(list, "Dan Fox");
        assertFalse(details.isFinishing());
        assertEquals(2, ((ViewGroup) details.findViewById(R.id.phoneLayout)).getChildCount());
        assertEquals(2, ((ViewGroup) details.findViewById(R.id.emailLayout)).getChildCount());
        CallLogDetailTest.touch(details.findViewById(R.id.favoritebtn));
        // saved as a personal contact, which becomes the favorite
        waitFor(() -> PersonalFavorites.getFavorites(true, Contact.ContactType.CLOUD_PERSONAL).size() == 2);
        Field saved = LocalAccount.class.getDeclaredField("contacts");
        saved.setAccessible(true);
        JsonObject dan = ((List<JsonObject>) saved.get(self)).get(1);
        assertEquals("Fox Labs", dan.get("company").getAsString());
        assertEquals("Engineer", dan.get("jobTitle").getAsString());
        final TextView company = (TextView) details.findViewById(R.id.company);
        waitFor(() -> company.isShown() && "Fox Labs".equals(company.getText().toString()));
        assertEquals("Engineer", ((TextView) LoginScreenTest.shown(details.findViewById(R.id.contact_company_title))).getText().toString());
    }

    /** A personal contact made elsewhere, which the contacts sync that the sign-in started brings: her id. */
    private long addCyRoss() throws Exception {
        JsonObject cy = new JsonObject();
        cy.addProperty("firstName", "Cy");
        cy.addProperty("lastName", "Ross");
        cy.addProperty("mobilePhone", "+16505550133");
        cy.addProperty("businessPhone", "+16505550144");
        cy.addProperty("email", "cy@example.com");
        cy.addProperty("email2", "cy.ross@example.com");
        long id = server.addContact(self, cy).get("id").getAsLong();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (CloudContactSyncService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(CloudContactSyncService.class, started).create().startCommand(0, 1);
            }
        }
        return id;
    }

    /**
     * In the Text tab, part of a personal contact's name suggests her numbers and part of a phone
     * contact's number, typed in another form, suggests his; a name with a digit ("desk 2") suggests
     * only that contact, not the numbers holding the digit; a tapped suggestion is the recipient,
     * and so is his whole number typed, by his name.
     */
    @Test
    public void recipientSuggestionsFindPersonalAndPhoneContacts() throws Exception {
        addCyRoss();
        addPhoneBook();
        waitFor(() -> ContactManager.getInstance().search(false, "Ross").size() == 1);
        ExpandableEditText recipients = recipients();
        final ListView suggestions = ((CreateNewMessageFragment) main.getSupportFragmentManager().findFragmentByTag("Text")).getListView();
        recipients.getInputView().setText("555-0166");
        waitFor(() -> suggestions.getCount() == 1 && suggestions.getChildCount() == 1 && "Eve Gray".equals(((TextView) suggestions.getChildAt(0).findViewById(R.id.contac_namet)).getText().toString()));
        recipients.getInputView().setText("desk 2");
        waitFor(() -> suggestions.getCount() == 2 && suggestions.getChildCount() == 2 // its extension and number
                && "Sales Desk 2".equals(((TextView) suggestions.getChildAt(0).findViewById(R.id.contac_namet)).getText().toString())
                && "Sales Desk 2".equals(((TextView) suggestions.getChildAt(1).findViewById(R.id.contac_namet)).getText().toString()));
        recipients.getInputView().setText("Ross");
        waitFor(() -> suggestions.getCount() == 2 && suggestions.getChildCount() == 2);
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        assertEquals("Cy Ross", recipients.getContacts().get(0).name);
        assertEquals(Contact.ContactType.CLOUD_PERSONAL, recipients.getContacts().get(0).contactType);
        recipients.getInputView().requestFocus();
        recipients.getInputView().setText("6505550166");
        recipients.getInputView().onEditorAction(EditorInfo.IME_ACTION_NEXT);
        waitFor(() -> recipients.getContacts().size() == 2);
        assertEquals("Eve Gray", recipients.getContacts().get(1).name);
    }

    /** The user allows access to the phone's contacts, which the app reads on its return to the foreground. */
    private void addPhoneBook() throws Exception {
        Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        waitFor(() -> ContactManager.getInstance().search(false, null).size() > 3);
    }

    /**
     * The Phone list's source filter (ContactGroupActivity): "hide all" drops the phone contacts,
     * then the chosen group Friends keeps only its member Dan.
     */
    @Test
    public void theContactSourceFilterNarrowsThePhoneList() throws Exception {
        addPhoneBook();
        ContactSelectorActivity selector = Robolectric.buildActivity(ContactSelectorActivity.class, addRecipient(recipients())).setup().get();
        ContactsFragment list = (ContactsFragment) selector.getSupportFragmentManager().findFragmentById(R.id.contact_selector_fragment);
        final ListView rows = list.getListView();
        filter(list, ContactsTabFragment.ContactsTabType.DEVICE.ordinal());
        waitFor(() -> position(rows, "Dan Fox") >= 0 && position(rows, "Eve Gray") >= 0);

        ContactGroupActivity sources = openSources(list);
        sources.findViewById(R.id.tv_group_name).performClick(); // hide all
        sources.findViewById(R.id.btnTopRight).performClick();
        waitFor(() -> sources.isFinishing());
        waitFor(() -> position(rows, "Dan Fox") < 0 && position(rows, "Eve Gray") < 0);

        final ContactGroupActivity groups = openSources(list);
        ListView choices = (ListView) groups.findViewById(R.id.list_group_detail);
        choices.performItemClick(null, 3, 0); // Friends
        groups.findViewById(R.id.btnTopRight).performClick();
        waitFor(() -> groups.isFinishing());
        waitFor(() -> position(rows, "Dan Fox") >= 0);
        assertTrue(position(rows, "Eve Gray") < 0);
    }

    /** A list picked in the Favorites tab's title drop-down is the one the Contacts tab then shows. */
    @Test
    public void aListPickedInFavoritesShowsInTheContactsTab() throws Exception {
        main.onTabClick(IxleVanMain.MenuTab.Contacts.ordinal());
        LoginScreenTest.idle(300);
        final ContactsFragment tab = (ContactsFragment) main.getSupportFragmentManager().findFragmentByTag("Contacts");
        filter(tab, ContactsTabFragment.ContactsTabType.DEVICE.ordinal());
        waitFor(() -> position(tab.getListView(), "Ann Lee") < 0);
        filter(tab, ContactsTabFragment.ContactsTabType.FAVORITE.ordinal());
        LoginScreenTest.idle(300);
        filter((RCListFragment) main.getSupportFragmentManager().findFragmentByTag("Favorites"), ContactsTabFragment.ContactsTabType.COMPANY.ordinal());
        LoginScreenTest.idle(300);
        assertEquals(IxleVanMain.MenuTab.Contacts, main.getCurrentTab());
        assertEquals(app.getString(R.string.company_hint), ((TextView) tab.getView().findViewById(R.id.title)).getText().toString());
        waitFor(() -> position(tab.getListView(), "Ann Lee") >= 0);
    }

    private ContactGroupActivity openSources(ContactsFragment list) throws Exception {
        LoginScreenTest.tap(list.getView().findViewById(R.id.btnTopRightSecondImage));
        final ContactGroupActivity sources = Robolectric.buildActivity(ContactGroupActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor(() -> ((ListView) sources.findViewById(R.id.list_group_detail)).getCount() == 4);
        return sources;
    }

    /** Searches the list for the named contact and taps it: its details screen. */
    private CommonEventDetailActivity details(final ListView list, String name) throws Exception {
        ((TextView) list.findViewById(R.id.search_bar_edit)).setText(name);
        waitFor(() -> position(list, name) >= 0);
        int at = position(list, name);
        list.performItemClick(list.getChildAt(at), at, 0);
        return Robolectric.buildActivity(CommonEventDetailActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** Picks a source in the title bar's drop-down, as a tap on the title and then on the item does. */
    private static void filter(RCListFragment tab, int position) {
        tab.getView().findViewById(R.id.title_layout).performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(position);
    }
}
