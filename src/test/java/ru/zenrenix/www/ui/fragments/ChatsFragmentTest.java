/*
 * Exercises the main screen's chats tab and the screens it opens. Before each test, news are
 * cleared, driver 101 logs in and the messages tab is selected. The tests push messages and news
 * from the test server with MessagesArea and watch the badge counts and info lines of the tab's
 * rows. They also work in the chat screen: templates, sending, deleting, muting, and opening
 * chains for new recipients. DrvMessages and News are static stores, read directly to check what
 * the screens did.
 */
package ru.zenrenix.www.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.www.DriverTest;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.DriverMessage.DrvMessages;
import ru.zenrenix.www.Storage.DriverMessage.MessageChain;
import ru.zenrenix.www.Storage.News.News;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.NewMessageAct;
import ru.zenrenix.www.ui.NewsAct;
import ru.zenrenix.www.ui.NewsListAct;
import ru.zenrenix.www.ui.PersonalMessagesAct;
import ru.zenrenix.www.ui.TemplatesListAct;
import standin.MessagesArea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInServer.msg;

/** The chats tab and what it opens: chains, chat screen, new recipient, news. */
public class ChatsFragmentTest extends DriverTest {
	/**
	 * The logged-in main screen that openTheChatsTab sets up for every test.
	 */
	private MainActivity main;

	@Before
	public void openTheChatsTab() {
		// News live in a static store, so it is emptied before login; each test then starts from
		// the server's news alone.
		News.clearNews();
		main = login("101", "1234");
		((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_messages);
		idle(1);
	}

	private static String rowText(View row, int id) {
		TextView view = row.findViewById(id);
		// A hidden view counts as empty text, so a badge that is not shown reads as an empty
		// string whatever text it still holds.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	/**
	 * Opens the chat behind one of the tab's fixed rows, such as the dispatcher row, and returns
	 * the chat screen.
	 */
	private PersonalMessagesAct chat(int row) {
		main.findViewById(row).performClick();
		return follow(PersonalMessagesAct.class);
	}

	private static void tapRow(Activity activity, int position) {
		ListView list = activity.findViewById(R.id.linearLayout);
		// The row view is built fresh from the adapter instead of taken from the list's children,
		// so it works before layout; position is passed as both position and id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
	}

	@Test
	public void aPushedMessageRaisesTheCountsAndReadingClearsThem() {
		View disp = main.findViewById(R.id.message_disp);
		// Before any message, the news row shows two unread items.
		assertEquals("2", rowText(main.findViewById(R.id.message_news), R.id.badge_text));
		assertEquals("Техосмотр", rowText(main.findViewById(R.id.message_news), R.id.tv_info));
		// Sender 0 is the dispatcher chain, the one behind message_disp.
		MessagesArea.say(server, "101", "0", "Подъезжайте к вокзалу");
		waitFor(() -> "1".equals(rowText(disp, R.id.badge_text)));
		assertEquals("Подъезжайте к вокзалу", rowText(disp, R.id.tv_info));
		leaveAndReturn(main);
		// The tab badge sums the unread counts: 2 news plus 1 message gives 3.
		assertEquals("3", rowText(main.findViewById(R.id.navigation_messages), R.id.badge_text));

		PersonalMessagesAct chat = chat(R.id.message_disp);
		assertEquals("Диспетчер", chat.getTitle().toString());
		// Opening the chain marks its messages read.
		assertEquals(0, DrvMessages.getUnreadMessageCount());
		leaveAndReturn(main);
		assertEquals("", rowText(disp, R.id.badge_text));
	}

	@Test
	public void aMessageWithATemplateReachesTheServerAndShowsDelivered() {
		PersonalMessagesAct chat = chat(R.id.message_disp);
		chat.findViewById(R.id.iv_templates).performClick();
		TemplatesListAct templates = follow(TemplatesListAct.class);
		tapRow(templates, 1);
		// The template screen's result is delivered to the chat by hand through the shadow; row 1
		// is the template that fills the edit text.
		shadowOf(chat).receiveResult(templates.getIntent(), shadowOf(templates).getResultCode(), shadowOf(templates).getResultIntent());
		assertEquals("Буду через 5 минут", ((EditText) chat.findViewById(R.id.editText)).getText().toString());

		chat.findViewById(R.id.sendBtn).performClick();
		MessageChain disp = DrvMessages.getMessageChainOrCreate("0");
		// The sent message is first held locally as undelivered, and becomes delivered only once
		// the server has it.
		assertFalse(disp.get(0).delivered);
		waitFor(() -> disp.get(0).delivered);
		JsonObject stored = server.list("driverMessages").get(0).getAsJsonObject();
		// The server stored it from 101 to 0 with the template text.
		assertEquals("101 0 Буду через 5 минут", stored.get("from").getAsString() + " " + stored.get("to").getAsString() + " " + stored.get("text").getAsString());
	}

	@Test
	public void checkedMessagesAndThenTheWholeChainAreDeleted() {
		MessagesArea.say(server, "101", "0", "Первое");
		MessagesArea.say(server, "101", "0", "Второе");
		waitFor(() -> DrvMessages.getUnreadMessageCount() == 2);
		PersonalMessagesAct chat = chat(R.id.message_disp);
		// Tapping a row checks it, and delete then removes only checked messages: the first goes,
		// the second stays, and the chat stays open.
		tapRow(chat, 0);
		chat.findViewById(R.id.iv_delete).performClick();
		confirm();
		MessageChain disp = DrvMessages.getMessageChainOrCreate("0");
		assertEquals(1, disp.size());
		assertEquals("Второе", disp.get(0).text);
		assertFalse(chat.isFinishing());

		// With nothing checked, delete removes the whole chain, and the chat closes once it is
		// empty.
		chat.findViewById(R.id.iv_delete).performClick();
		confirm();
		assertTrue(chat.isFinishing());
		assertTrue(DrvMessages.getMessageChainOrCreate("0").isEmpty());
	}

	@Test
	public void aChainOpenedOverTheChatStartsWithNothingChecked() {
		MessagesArea.say(server, "101", "0", "Первое");
		MessagesArea.say(server, "101", "102", "Я на стоянке");
		waitFor(() -> DrvMessages.getUnreadMessageCount() == 2);
		PersonalMessagesAct chat = chat(R.id.message_disp);
		tapRow(chat, 0);
		// Opens chain 102 over the same chat screen through a new intent. The check made in chain
		// 0 must not carry over, so delete asks to remove all, empties 102, and leaves chain 0
		// with its message.
		DrvMessages.showPersonalMessages(chat, "102");
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(chat, shadowOf(app).getNextStartedActivity());
		chat.findViewById(R.id.iv_delete).performClick();
		assertEquals("Удалить все сообщения?", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		confirm();
		assertTrue(DrvMessages.getMessageChainOrCreate("102").isEmpty());
		assertEquals(1, DrvMessages.getMessageChainOrCreate("0").size());
	}

	@Test
	public void aMutedChainIsQuietAndStaysMutedAfterARestart() {
		MessagesArea.say(server, "101", "102", "Я на стоянке");
		waitFor(() -> DrvMessages.getUnreadMessageCount() == 1);
		// Toast count before muting; the unmuted message raised at least one.
		int toasts = ShadowToast.shownToastCount();
		assertTrue(toasts > 0);
		leaveAndReturn(main);
		ListView chains = main.findViewById(R.id.lv_chats);
		// The first chain in the list, the one from 102, is opened through its row view's own
		// click.
		chains.getAdapter().getView(0, null, chains).performClick();
		PersonalMessagesAct chat = follow(PersonalMessagesAct.class);
		chat.findViewById(R.id.iv_mute).performClick();
		leaveAndReturn(chat);

		MessagesArea.say(server, "101", "102", "Ты где?");
		waitFor(() -> DrvMessages.getMessageChainOrCreate("102").size() == 2);
		// No toast was shown for the message in the muted chain.
		assertEquals(toasts, ShadowToast.shownToastCount());
		// Reloading the store from its saved data shows the mute flag was persisted.
		DrvMessages.loadMessages(app);
		assertTrue(DrvMessages.getMessageChainOrCreate("102").isMute());
	}

	@Test
	public void aNewRecipientOpensItsChat() {
		JsonObject settings = new JsonObject();
		settings.addProperty("allDriversMessages", true);
		// Pushes a settings message enabling messages to all drivers, which adds the all-drivers
		// row to the new-recipient screen.
		server.push("101", msg("settings", "settings", settings));
		waitFor(ServerSettings::isAllDriversMessages);
		// 0 marks typing a driver id instead of tapping a row. The three cases are dispatcher, all
		// drivers and driver 102, each with the chat title expected.
		int[] rows = {R.id.message_disp, R.id.message_all, 0};
		String[] titles = {"Диспетчер", "Всем водителям", "102"};
		for (int i = 0; i < rows.length; i++) {
			main.findViewById(R.id.simpleButtonAdd).performClick();
			NewMessageAct recipient = follow(NewMessageAct.class);
			if (rows[i] != 0)
				recipient.findViewById(rows[i]).performClick();
			else {
				((EditText) recipient.findViewById(R.id.edit_opponent)).setText("102");
				recipient.findViewById(R.id.simpleButtonAdd).performClick();
			}
			assertTrue(recipient.isFinishing());
			assertEquals(titles[i], follow(PersonalMessagesAct.class).getTitle().toString());
		}
		// The flag is static and would otherwise stay on for later tests.
		ServerSettings.allDriversMessages = false;
	}

	@Test
	public void newsFillTheListAndAnOpenedItemIsAskedForAndShown() {
		main.findViewById(R.id.message_news).performClick();
		NewsListAct list = follow(NewsListAct.class);
		ListView rows = list.findViewById(R.id.linearLayout);
		assertEquals(2, rows.getAdapter().getCount());
		MessagesArea.publishNews(server, "Ремонт моста", "Мост закрыт до <b>пятницы</b>.");
		// The published item joins the two existing ones at the top of the list, with the "!"
		// badge of an unread item.
		waitFor(() -> rows.getAdapter().getCount() == 3);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Ремонт моста", rowText(row, R.id.tv_text));
		assertEquals("!", rowText(row, R.id.badge_text));

		tapRow(list, 0);
		// Tapping asks the server for the item's body; the store holds it once it arrives.
		waitFor(() -> !News.getNews(0).body.isEmpty());
		NewsAct news = follow(NewsAct.class);
		// The HTML body is shown as styled text, so the tags are gone from the plain string.
		assertEquals("Мост закрыт до пятницы.", ((TextView) news.findViewById(R.id.bodyTxt)).getText().toString());
		// Reading one of three leaves two unread.
		assertEquals(2, News.getUnreadCount());
	}
}
