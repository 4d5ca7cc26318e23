/*
 * Tests the personal page and its editors while logged in. It covers the rows for nickname, masked
 * phone, password, gender and wedding date; gender chosen from a list, saved to the server or put
 * back when refused; and the wedding date from a picker dialog, which reaches the mine header and
 * the events sent to JS. It also covers the avatar, chosen from the media store, cropped by the
 * phone, scaled and uploaded, and the nickname editor. The helpers open the page from the mine
 * tab, join a row's texts, and build a React context whose emitted events events() returns as
 * text.
 */
package com.dianping.wed.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.base.app.NovaActivity;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.wed.AppTestCase;
import com.dianping.wed.R;
import com.dianping.wed.activity.MainActivity;
import com.dianping.wed.photo.SelectPhotoActivity;
import com.dianping.wed.react.ReactDeviceEventName;
import com.dianping.wed.react.modules.LoginHelperModule;
import com.dianping.wed.widget.GengerDialog;
import com.dianping.wed.widget.WedDatePickerDialog;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

/** The personal page (dpwed://personal) and the nickname editor, logged in against the server stand-in. */
public class PersonalTest extends AppTestCase {

    /**
     * Read fresh on each call, so it reflects every update made through the account service.
     */
    static DPObject profile() {
        return DPApplication.instance().accountService().profile();
    }

    /** The main screen on its mine tab. */
    static ActivityController<MainActivity> mineTab() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabHost) main.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag("mine");
        settle();
        return main;
    }

    /** Opens dpwed://personal from the edit row of the mine header. */
    static Activity personalFrom(MainActivity main) {
        main.findViewById(R.id.dpwed_mine_edit_layout).performClick();
        // The edit row only records a start; the test checks the link and opens the page itself.
        Intent intent = nextStarted();
        assertEquals("dpwed://personal", intent.getDataString());
        ActivityController<Activity> personal = open(intent.getDataString());
        return personal.get();
    }

    static String row(Activity activity, int id) {
        // Joins every text under the row with spaces. For example, the label 手机 and the value
        // 85212345 become "手机 85212345".
        return String.join(" ", texts(activity.findViewById(id)));
    }

    /** The JS side's LoginHelper module; its context records the events sent to JS. */
    static ReactApplicationContext jsLoginHelper() {
        ReactApplicationContext context = new ReactApplicationContext(DPApplication.instance());
        // The module object is not kept; only the context is returned, and events() reads it.
        new LoginHelperModule(context);
        return context;
    }

    static String events(ReactApplicationContext js) {
        return js.getEmittedEvents().toString();
    }

    @Test
    public void personalPageShowsTheAccount() {
        // The last four digits give the default nickname 新人5678 and the tail of the masked phone.
        DPObject user = login("13814005678");
        DPApplication.instance().mapiService().execSync(BasicMApiRequest.mapiGet(
                "http://m.api.dianping.com/dpwed/getwedmarriage.bin?type=1&weddate=2031-05-20&token="
                        + user.getString("Token"), CacheType.DISABLED));
        Activity page = open("dpwed://personal").get();
        List<String> texts = texts(page.getWindow().getDecorView());
        // The whole list is compared in order: labels and values alternate, and the phone keeps
        // its first three and last four digits with four stars between them.
        assertEquals("[个人信息, 头像, 昵称, 新人5678, 手机, 138****5678, 账户密码, 修改密码, 性别, 设置, 婚期, 2031-05-20]",
                texts.toString());
        assertTrue(((ImageView) page.findViewById(R.id.dpwed_imageview_personal_head)).getDrawable() != null);
        page.findViewById(R.id.dpwed_personal_agent_phone).performClick();
        assertTrue(nextStarted().getDataString().contains("/account/modifymobile"));
        page.findViewById(R.id.dpwed_personal_agent_account).performClick();
        assertTrue(nextStarted().getDataString().contains("/account/modifypassword"));

        // no phone: asks to bind one; a number that is not 11 digits is shown as it is
        DPApplication.instance().accountService().update(user.edit().remove("GrouponPhone").generate());
        page = open("dpwed://personal").get();
        assertEquals("手机 为了您的账号安全请立即绑定", row(page, R.id.dpwed_personal_agent_phone));
        // 85212345 has 8 digits, not 11, so it is shown without masking.
        DPApplication.instance().accountService().update(user.edit().putString("GrouponPhone", "85212345").generate());
        page = open("dpwed://personal").get();
        assertEquals("手机 85212345", row(page, R.id.dpwed_personal_agent_phone));
    }

    @Test
    public void genderChoiceIsSavedOrPutBack() {
        String phone = "13814000002";
        login(phone);
        Activity page = open("dpwed://personal").get();
        page.findViewById(R.id.dpwed_personal_agent_sex).performClick();
        // The gender list is a plain AlertDialog with two items, 女 at index 0 and 男 at index 1.
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("选择性别", list.getTitle().toString());
        assertEquals("女 男", String.join(" ", (CharSequence[]) list.getItems()));
        // Item 1 is 男, stored as Gender 1 both on the server and in the local profile.
        list.clickOnItem(1);
        settle();
        assertEquals("性别 男", row(page, R.id.dpwed_personal_agent_sex));
        assertEquals("性别修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.profile(phone).optInt("Gender"));
        assertEquals(1, profile().getInt("Gender"));

        // refused by the server (token no longer valid): the message is shown, 男 stays
        DPApplication.instance().accountService().update(profile().edit().putString("Token", "gone").generate());
        page.findViewById(R.id.dpwed_personal_agent_sex).performClick();
        // Item 0 is 女. After the refusal, both the row and the server keep 男.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle();
        assertEquals("登录已失效，请重新登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("性别 男", row(page, R.id.dpwed_personal_agent_sex));
        assertEquals(1, server.profile(phone).optInt("Gender"));
        // the old choice is back: choosing 男 again sends nothing
        ShadowToast.reset();
        page.findViewById(R.id.dpwed_personal_agent_sex).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void weddingDateFromTheDialogReachesPageHeaderAndListeners() {
        String phone = "13814000003";
        login(phone);
        // Created before the date change, so its context is there to record the event.
        ReactApplicationContext js = jsLoginHelper();
        ActivityController<MainActivity> main = mineTab();
        assertEquals("设置婚期", ((TextView) main.get().findViewById(R.id.dpwed_mine_wedding_date)).getText().toString());
        Activity page = personalFrom(main.get());
        // The main screen is paused while the personal page is in front, and resumed later to
        // refresh its header.
        main.pause();
        assertEquals("婚期 设置", row(page, R.id.dpwed_personal_agent_weddingdate));

        page.findViewById(R.id.dpwed_personal_agent_weddingdate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WedDatePickerDialog);
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(2030, 9, 1);
        dialog.findViewById(R.id.date_picker_ok).performClick();
        settle();
        assertEquals("2030-10-01", server.wedDate(phone));
        assertEquals("婚期 2030-10-01", row(page, R.id.dpwed_personal_agent_weddingdate));
        // The days are counted from today with ChronoUnit, so the expected text changes with the
        // day the test runs. The same text must reach both JS and the header.
        String message = "距离婚礼还有" + ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2030, 10, 1)) + "天";
        // Matched as the event name followed by its map's weddate entry.
        assertTrue(events(js), events(js).contains(ReactDeviceEventName.EVENT_WEDDATE_CHANGED + " {weddate=" + message));
        main.resume();
        assertEquals(message, ((TextView) main.get().findViewById(R.id.dpwed_mine_wedding_date)).getText().toString());

        // cancel changes nothing
        page.findViewById(R.id.dpwed_personal_agent_weddingdate).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(2032, 1, 2);
        dialog.findViewById(R.id.date_picker_cancel).performClick();
        settle();
        assertTrue(!dialog.isShowing());
        assertEquals("2030-10-01", server.wedDate(phone));
        assertEquals("婚期 2030-10-01", row(page, R.id.dpwed_personal_agent_weddingdate));

        // a second account has its own date, and the first keeps its own
        DPObject first = profile();
        login("13814000013");
        // A fresh account shows no date, so each account keeps its own date.
        assertEquals("婚期 设置", row(open("dpwed://personal").get(), R.id.dpwed_personal_agent_weddingdate));
        DPApplication.instance().accountService().update(first);
        assertEquals("婚期 2030-10-01", row(open("dpwed://personal").get(), R.id.dpwed_personal_agent_weddingdate));
    }

    /** A picture in the phone's media store, added at that time (seconds); its path. */
    static String photo(String name, int width, int height, long added) throws Exception {
        ContentValues values = new ContentValues();
        // Inserted first with only a name; DATE_ADDED, in seconds, is set by the update that
        // follows.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        Uri uri = DPApplication.instance().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        values.put(MediaStore.Images.Media.DATE_ADDED, added);
        DPApplication.instance().getContentResolver().update(uri, values, null, null);
        String path;
        // The media store picks the file path, which is read back from the DATA column.
        try (Cursor cursor = DPApplication.instance().getContentResolver().query(uri,
                new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            path = cursor.getString(0);
        }
        // The parent folder may not exist yet, so it is created before the stream opens.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            // A blank bitmap compressed at quality 90; only its width and height matter to the
            // tests.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return path;
    }

    /** Size of a JPEG as the JDK decodes it. */
    static String size(byte[] jpeg) throws Exception {
        // Decoded with javax.imageio, separate from Android's decoder, so the uploaded bytes must
        // form a real JPEG.
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(jpeg));
        return image.getWidth() + "x" + image.getHeight();
    }

    @Test
    public void avatarIsChosenCroppedScaledAndUploaded() throws Exception {
        // Added at 1000 and 2000 seconds, so small.jpg is newer and comes first in the chooser.
        String big = photo("big.jpg", 400, 300, 1000);
        photo("small.jpg", 120, 200, 2000);
        String phone = "13814000004";
        int userId = login(phone).getInt("UserID");
        ReactApplicationContext js = jsLoginHelper();
        Activity page = open("dpwed://personal").get();
        page.findViewById(R.id.dpwed_personal_agent_head).performClick();
        Intent choose = nextStarted();
        ActivityController<SelectPhotoActivity> chooser = Robolectric.buildActivity(SelectPhotoActivity.class, choose).setup();
        settle();
        // The chooser's grid is found by type anywhere under its decor view.
        GridView grid = find(chooser.get().getWindow().getDecorView(), GridView.class);
        // newest first, after the camera cell: small.jpg, big.jpg
        grid.getChildAt(1).findViewById(R.id.photo_select).performClick();
        // small.jpg, at 120x200, is refused as too small, and the chooser stays open.
        assertEquals("照片尺寸太小，请选择其他照片", ShadowToast.getTextOfLatestToast());
        assertTrue(!chooser.get().isFinishing());
        // Cell 2 is big.jpg, at 400x300. It is accepted and the chooser finishes.
        grid.getChildAt(2).findViewById(R.id.photo_select).performClick();
        assertTrue(chooser.get().isFinishing());
        // The chooser's result is handed to the page by hand, since the two activities are built
        // separately.
        shadowOf(page).receiveResult(choose, shadowOf(chooser.get()).getResultCode(), shadowOf(chooser.get()).getResultIntent());
        Intent crop = nextStarted();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop request must target the chosen file, big.jpg.
        assertEquals(big, crop.getData().getPath());

        // the phone's crop screen hands back its bitmap
        Bitmap cropped = Bitmap.createBitmap(1000, 750, Bitmap.Config.ARGB_8888);
        // The data extra carries the cropped bitmap, as the crop screen returns it.
        shadowOf(page).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        settle();
        // The 1000x750 crop is uploaded at 700x525, a factor of 0.7 that keeps the 4:3 ratio.
        assertEquals("700x525", size(server.avatar(userId)));
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        ImageView head = page.findViewById(R.id.dpwed_imageview_personal_head);
        // The head view must show the very bitmap handed back, compared by identity.
        assertTrue(((BitmapDrawable) head.getDrawable()).getBitmap() == cropped);
        assertTrue(events(js), events(js).contains(ReactDeviceEventName.EVENT_AVATAR_CHANGED));
        // Settled again before reading the profile, whose Avatar ends with the user id and _1.jpg.
        settle();
        assertTrue(profile().getString("Avatar"), profile().getString("Avatar").endsWith("/avatar/" + userId + "_1.jpg"));

        // a small crop is scaled up to 140 px on its short side
        shadowOf(page).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(100, 120, Bitmap.Config.ARGB_8888)));
        // A factor of 1.4: 100 becomes 140 and 120 becomes 168.
        settle();
        assertEquals("140x168", size(server.avatar(userId)));

        // refused upload (token no longer valid)
        DPApplication.instance().accountService().update(profile().edit().putString("Token", "gone").generate());
        shadowOf(page).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        settle();
        // The refusal shows as a toast here, not as the alert dialog used by the gender save.
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the first view of that type in depth-first order, the view itself before its
     * children, or null when there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void nicknameIsEditedAndShownEverywhere() {
        String phone = "13814000005";
        login(phone);
        ActivityController<MainActivity> main = mineTab();
        Activity page = personalFrom(main.get());
        main.pause();
        page.findViewById(R.id.dpwed_personal_agent_nickname).performClick();
        Intent intent = nextStarted();
        assertEquals("dpwed://editname", intent.getDataString());
        // The editor is opened from the link the nickname row recorded.
        NovaActivity edit = (NovaActivity) open(intent.getDataString()).get();
        EditText field = edit.findViewById(R.id.real_name);
        assertEquals("新人0005", field.getText().toString());
        View save = edit.getTitleBar().findViewWithTag("save");
        save.performClick();
        // Saving with the field unchanged only shows this toast and leaves the editor open.
        assertEquals("您还没有任何修改", ShadowToast.getTextOfLatestToast());

        // leaving with an unsaved change asks first
        field.setText("小王");
        // The title bar's left view acts as back, and it asks before leaving because the field
        // changed.
        edit.getTitleBar().getLeftView().performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("尚未提交，确定放弃修改吗？", shadowOf(ask).getMessage().toString());
        // The negative button keeps the editor open with the typed text still in place.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(!edit.isFinishing());

        // The same save view, now with a changed nickname, saves and closes the editor.
        save.performClick();
        settle();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
        assertEquals("小王", server.profile(phone).optString("NickName"));
        assertEquals("昵称 小王", row(page, R.id.dpwed_personal_agent_nickname));
        assertEquals("小王", profile().getString("NickName"));
        // Resumed so that the mine header shows the new nickname.
        main.resume();
        assertEquals("小王", ((TextView) main.get().findViewById(R.id.dpwed_mine_name)).getText().toString());
    }

    @Test
    public void genderWheelOpensAtTheBottom() {
        // A plain Activity is enough to host the dialog, with no account needed.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GengerDialog dialog = new GengerDialog(activity);
        dialog.show();
        assertEquals(Gravity.BOTTOM, dialog.getWindow().getAttributes().gravity);
        // The wheel lists 男 before 女, the reverse of the list dialog's order.
        assertEquals("[男, 女]", texts(dialog.findViewById(R.id.dpwed_wheelview_gender)).toString());
    }
}
