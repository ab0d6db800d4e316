/*
 * Adds a bank card from the profile row under two payment gateway modes. In the default mode the
 * app's own form is used. A first set of bad values must raise all six field errors. A good set is
 * formatted as typed and sent, and the masked number then shows both among the gateway's stored
 * cards for crew M-101 and in the profile row. In WebForm mode the app takes only phone and e-mail
 * and opens the gateway's page in a browser intent. The test posts the card to that page itself
 * and waits for the row to update.
 */
package ru.zenrenix.www.ui.fragments;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ru.zenrenix.www.PaymentsDriverTest;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.AgreementTextAct;
import ru.zenrenix.www.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddNewCardFragmentTest extends PaymentsDriverTest {

	@Test
	public void cardAddedFromTheProfileRowIsRegisteredWithTheGatewayAndListed() {
		MainActivity main = loginWithPayGate("101", "1234");
		tapProfileRowButton(main, "Банковские карты");
		TextView agreement = main.findViewById(R.id.tv_assent_agreement);
		assertEquals("Добавляя карту, вы принимаете соглашение о привязке карты", agreement.getText().toString());
		((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class)[0].onClick(agreement);
		assertTrue(screenText(follow(AgreementTextAct.class)).contains("списывать с привязанной карты"));
		// Every value is malformed for its field (a short card number, a blank owner, a one-digit
		// date, a two-digit CVV), so each of the six error views must show.
		fill(main, "79+0011", "driver.example.ru", "4111 1111", " ", "1", "12");
		main.findViewById(R.id.btn_add_new_card).performClick();
		for (int error : new int[]{R.id.phone_error, R.id.email_error, R.id.card_error, R.id.owner_error, R.id.date_error, R.id.cvv_error})
			assertTrue(shown(main, error));

		fill(main, "+79001234567", "driver@example.ru", "4111111111114242", "IVAN IVANOV", "1228", "123");
		// Digits are grouped by four as typed, and the date is shown as MM/YY: 1228 becomes 12/28.
		assertEquals("4111 1111 1111 4242", text(main, R.id.et_card));
		assertEquals("12/28", text(main, R.id.et_date));
		main.findViewById(R.id.btn_add_new_card).performClick();
		assertFalse(shown(main, R.id.card_error));
		waitFor(() -> "Карта добавлена".equals(toastText()));
		// The gateway stores the number masked, with only the last four digits visible.
		assertEquals("**** **** **** 4242", server.state().getAsJsonObject("payGate").getAsJsonObject("crews")
				.getAsJsonObject("M-101").getAsJsonArray("cards").get(0).getAsJsonObject().get("cardNumber").getAsString());
		assertEquals("**** **** **** 4242", description(profileRow(main, "Банковские карты")));
	}

	@Test
	public void inWebFormModeTheCardIsTypedOnTheGatewaysPage() throws Exception {
		server.state().getAsJsonObject("payGate").getAsJsonObject("settings").addProperty("registerCardType", "WebForm");
		MainActivity main = loginWithPayGate("101", "1234");
		tapProfileRowButton(main, "Банковские карты");
		// In this mode the card field is hidden, so fill gets only phone and e-mail.
		assertFalse(shown(main, R.id.et_card));
		fill(main, "+79001234567", "driver@example.ru");
		main.findViewById(R.id.btn_add_new_card).performClick();
		Intent[] browser = new Intent[1];
		// Waits for an ACTION_VIEW intent, the browser opened on the gateway's form page. Its data
		// URL is where the card is posted.
		waitFor(() -> (browser[0] = shadowOf(app).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(browser[0].getAction()));

		// The test plays the browser. setDoOutput makes this a POST of URL-encoded fields, with +
		// for spaces and %2F for the slash.
		HttpURLConnection form = (HttpURLConnection) new URL(browser[0].getDataString()).openConnection();
		form.setDoOutput(true);
		try (OutputStream out = form.getOutputStream()) {
			out.write("cardNumber=5500+0000+0000+0004&owner=IVAN&date=01%2F30&cvv=321".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, form.getResponseCode());
		View row = profileRow(main, "Банковские карты");
		// The row picks up the newly registered card's masked number, ending 0004.
		waitFor(() -> description(row).equals("**** **** **** 0004"));
	}

	/** Types the values into phone, e-mail, card number, owner, date and CVV, in that order. */
	private static void fill(MainActivity main, String... values) {
		// values may be shorter than the six fields; only the first values.length fields are
		// typed, and more than six throws ArrayIndexOutOfBoundsException.
		int[] fields = {R.id.et_phone, R.id.et_email, R.id.et_card, R.id.et_owner, R.id.et_date, R.id.et_cvv};
		for (int i = 0; i < values.length; i++)
			type(main, fields[i], values[i]);
	}
}
