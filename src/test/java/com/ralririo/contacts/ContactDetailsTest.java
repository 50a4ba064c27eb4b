/*
 * Robolectric tests for the contact details screen and the menu dialog opened for a contact. Each
 * test seeds contacts through DeviceSamples and starts MainActivity. It then follows the Contacts
 * tab with ContactsListTest.openContacts and builds ContactDetailsActivity from the intent the tab
 * activity started when a row was tapped. Values written straight into tbl_contacts are written
 * before the list and details are built, so the screens read them at setup. Results are checked
 * through shadows: the resource id a drawable came from, the latest toast, the intents started and
 * the last SMS the SmsManager shadow recorded.
 */
package com.ralririo.contacts;

import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.example.ralririo.ContactDetailsActivity;
import com.example.ralririo.ContactDetailsMenuDialog;
import com.example.ralririo.ContactsTabActivity;
import com.example.ralririo.MainActivity;
import com.ralririo.AppTestBase;
import com.ralririo.app.RalriRio;
import com.ralririo.common.ContactsHelper;
import com.ralririo.data.ContactDetails;
import com.ralririo.stubs.DeviceSamples;
import com.vips.ralririo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactDetailsTest extends AppTestBase {

	/**
	 * One day in milliseconds (86,400,000); being long, products such as 200 * DAY
	 * (17,280,000,000) do not overflow int.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	/**
	 * Compares images by the R.drawable id the ImageView's drawable was created from, read through
	 * its Robolectric shadow; works on a decor view or on a single list row.
	 */
	private static int drawable(View activityOrRow, int imageId) {
		return shadowOf(((ImageView) activityOrRow.findViewById(imageId)).getDrawable()).getCreatedFromResId();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * The name must be a row in the list. setup() runs create, start and resume, and the idle runs
	 * work posted to the main looper before the caller asserts.
	 */
	private ContactDetailsActivity openDetails(ContactsTabActivity tabs, String name) {
		ContactsListTest.tapRow((ListView) tabs.findViewById(R.id.listContacts), name);
		ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return details;
	}

	/**
	 * Joins the destination and text of the most recent SMS as "number:text", so callers can check
	 * both with one startsWith.
	 */
	private static String lastSms() {
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		return sms.getDestinationAddress() + ":" + sms.getText();
	}

	@Test
	public void detailsShowContactAndDialShareAndFavourite() {
		DeviceSamples.addSampleDevice(app);
		MainActivity main = startMain().get();
		// Priorities are set before the list opens; the asserts below show 3 maps to call_urgent
		// and 2 to message_emergency on this screen.
		RalriRio.sqLiteDatabase.execSQL("update tbl_contacts set _last_call_priority = 3, _last_msg_priority = 2 where _contact_name = 'Anna Berg'");
		ContactsTabActivity tabs = ContactsListTest.openContacts(main).get();
		ContactDetailsActivity details = openDetails(tabs, "Anna Berg");
		View screen = details.getWindow().getDecorView();

		assertEquals("Anna Berg", text(screen, R.id.txtContactName));
		assertEquals(R.drawable.avtar, drawable(screen, R.id.imgContact));
		assertEquals(R.drawable.green_week, drawable(screen, R.id.ivStatus));
		assertEquals(R.drawable.call_urgent, drawable(screen, R.id.ivLastCallPriority));
		assertEquals(R.drawable.message_emergency, drawable(screen, R.id.ivLastMessagePriority));
		assertFalse(text(screen, R.id.tvLastCallTime).isEmpty());
		assertFalse(text(screen, R.id.tvLastMessageTime).isEmpty());
		// The flipper holds one child per phone number; Anna has a single mobile number.
		ViewFlipper numbers = (ViewFlipper) details.findViewById(R.id.viewFlipperPhone);
		assertEquals(1, numbers.getChildCount());
		View number = numbers.getChildAt(0);
		assertEquals("Mobile", text(number, R.id.tvDataType));
		assertEquals("+46701234567", text(number, R.id.tvData));
		// Extra data is laid out as a header row (child 0) followed by its data rows (child 1 is
		// the first e-mail).
		LinearLayout more = (LinearLayout) details.findViewById(R.id.llContactDetailsContent);
		assertEquals("Email", text(more.getChildAt(0), R.id.tvContactDataHeader));
		assertEquals("anna@example.org", text(more.getChildAt(1), R.id.tvData));

		// Tapping the star shows a toast, swaps the icon to star and stores _favourite = 1 in
		// tbl_contacts.
		details.findViewById(R.id.imgFav).performClick();
		assertEquals("Contact added to favourites list.", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.star, drawable(screen, R.id.imgFav));
		assertEquals(Arrays.asList("1"), AddContactTest.rows("select _favourite from tbl_contacts where _contact_name = 'Anna Berg'"));

		number.findViewById(R.id.btnShare).performClick();
		// Item 1 of the share dialog sends by SMS: an sms: intent whose sms_body holds the name
		// and number. Item 0 is mail, as the menu dialog test shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent share = shadowOf(details).getNextStartedActivity();
		assertEquals("sms:", share.getDataString());
		assertEquals("Contact Details of:Anna Berg\n+46701234567", share.getStringExtra("sms_body"));

		// The urgent button dials the number and finishes the screen. The idleFor below advances
		// the main looper clock by 3 seconds, so the delayed SMS starting "Urgent Call" is sent.
		number.findViewById(R.id.btnUrgent).performClick();
		assertEquals("tel:+46701234567", shadowOf(details).getNextStartedActivity().getDataString());
		assertTrue(details.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(lastSms().startsWith("+46701234567:Urgent Call"));
	}

	@Test
	public void messagesTabOffersTheNumbersShownAfterAResume() {
		DeviceSamples.addSampleDevice(app);
		ContactsTabActivity tabs = ContactsListTest.openContacts(startMain().get()).get();
		// Copies Anna's existing phone row with a new number via INSERT … SELECT, so the mime type
		// and data type match hers; the number is a bound parameter.
		String addNumber = "insert into tbl_contact_data (_contact_id, _mime_type, _contact_data, _contact_data_type)"
				+ " select _contact_id, _mime_type, ?, _contact_data_type from tbl_contact_data where _contact_data = '+46701234567'";
		RalriRio.sqLiteDatabase.execSQL(addNumber, new Object[] { "0701112222" });
		ContactsListTest.tapRow((ListView) tabs.findViewById(R.id.listContacts), "Anna Berg");
		ActivityController<ContactDetailsActivity> details = Robolectric.buildActivity(ContactDetailsActivity.class, shadowOf(tabs).getNextStartedActivity()).setup();
		details.get().findViewById(R.id.txtMessage).performClick();
		// The message dialog lists one item per stored number: the original plus the one just
		// inserted.
		assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// A number added elsewhere (as in Edit) shows when the screen comes back.
		RalriRio.sqLiteDatabase.execSQL(addNumber, new Object[] { "0703334444" });
		// The second number is added after setup; it shows only once pause and resume make the
		// screen reload its numbers.
		details.pause().resume();
		details.get().findViewById(R.id.txtMessage).performClick();
		assertTrue(Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("0703334444"));
	}

	@Test
	public void menuDialogSharesByMailAndDialsWithPriority() {
		DeviceSamples.addSampleDevice(app);
		ContactsTabActivity tabs = ContactsListTest.openContacts(startMain().get()).get();
		// Loads contact id 3 by phone mime type and takes the first entry, which the asserts below
		// identify as Carl Holm.
		ContactDetails carl = ContactsHelper.getInstance(tabs).getContactByMimeTypeAndId("vnd.android.cursor.item/phone_v2", 3).get(0);
		ContactDetailsMenuDialog menu = new ContactDetailsMenuDialog(tabs);
		menu.setContactDetails(carl);
		menu.show();

		menu.findViewById(R.id.btnShare).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Item 0 shares by mail; the started intent carries the mailto: intent in EXTRA_INTENT, as
		// a chooser intent does.
		Intent mail = shadowOf(tabs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:", mail.getDataString());
		assertEquals("Contact Info:Carl Holm", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Contact Details of:Carl Holm\n085550101", mail.getStringExtra(Intent.EXTRA_TEXT));

		// The emergency button dials, dismisses the dialog and, 3 looper-seconds later, sends an
		// SMS starting "Emergency Call".
		menu.findViewById(R.id.btnEmergency).performClick();
		assertEquals("tel:085550101", shadowOf(tabs).getNextStartedActivity().getDataString());
		assertFalse(menu.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(lastSms().startsWith("085550101:Emergency Call"));
	}

	@Test
	public void usedStatusColourFollowsTheLatestCallOrMessage() {
		DeviceSamples.addAccount(app);
		String[] names = { "Ann", "Ben", "Cid", "Dag", "Eli" };
		for (int i = 0; i < names.length; i++) {
			// Numbers run 0700000000 to 0700000004, one per name.
			DeviceSamples.addContact(app, names[i], "070000000" + i, null);
		}
		MainActivity main = startMain().get();
		long now = System.currentTimeMillis();
		// call, message: 3 days; 10 days (call 100 days); 40 days; 200 days; never
		long[][] times = { { now - 3 * DAY, 0 }, { now - 100 * DAY, now - 10 * DAY }, { 0, now - 40 * DAY }, { now - 200 * DAY, 0 }, { 0, 0 } };
		for (int i = 0; i < names.length; i++) {
			RalriRio.sqLiteDatabase.execSQL("update tbl_contacts set _last_call_time = ?, _last_msg_time = ? where _contact_name = ?",
					new Object[] { times[i][0], times[i][1], names[i] });
		}
		// Expected images per name, in the same order: a dot on the list row and a larger icon on
		// the details screen.
		int[] dots = { R.drawable.ico_green_dot, R.drawable.ico_yellow_dot, R.drawable.ico_orange_dot, R.drawable.ico_red_dot, R.drawable.ico_red_dot };
		int[] icons = { R.drawable.green_week, R.drawable.yellow_month, R.drawable.orange_qurter, R.drawable.red_qurter, R.drawable.red_qurter };
		ContactsTabActivity tabs = ContactsListTest.openContacts(main).get();
		ListView list = (ListView) tabs.findViewById(R.id.listContacts);
		for (int i = 0; i < names.length; i++) {
			int pos = ContactsListTest.rows(list).indexOf(names[i]);
			// A fresh row is built with a null convertView; the name is the assertion message, so
			// a failure says which contact broke.
			assertEquals(names[i], dots[i], drawable(list.getAdapter().getView(pos, null, list), R.id.imgStatus));
			assertEquals(names[i], icons[i], drawable(openDetails(tabs, names[i]).getWindow().getDecorView(), R.id.ivStatus));
		}
	}
}
