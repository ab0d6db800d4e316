/*
 * Checks that a pay gateway address with no gateway behind it is reported by a toast, leaves
 * PayGateAPI unusable and keeps the profile's card and purse rows hidden.
 */
package ru.zenrenix.www.PayGate;

import org.junit.Test;

import ru.zenrenix.www.PaymentsDriverTest;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.ui.MainActivity;

import static org.junit.Assert.assertFalse;

public class PayGateAPITest extends PaymentsDriverTest {

	@Test
	public void gatewayThatDoesNotAnswerIsReportedAndTheCardAndPurseRowsStayHidden() {
		Preferences.setValue(Preferences.PAY_GATE_URL, "http://127.0.0.1:" + server.httpPort() + "/nogate/");
		MainActivity main = login("101", "1234");
		waitFor(() -> "Платёжный шлюз недоступен".equals(toastText()));
		assertFalse(PayGateAPI.isCanUse());
		assertFalse(profileRow(main, "Банковские карты").isShown());
		assertFalse(profileRow(main, "Кошелёк").isShown());
	}
}
