/*
 * Shows the driver's common, static, dynamic and rating priority, pushed by PriorityManager
 * through a listener that is registered from onResume until onStop. The single button, shown only
 * when priorities exist, lists the priorities for sale together with the current balance, asks for
 * confirmation and then calls buyPriority.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Priority.Priorities;
import ru.zenrenix.www.Storage.Priority.Priority;
import ru.zenrenix.www.Storage.Priority.PriorityManager;
import ru.zenrenix.www.Storage.Priority.SellPriorityAdapter;
import ru.zenrenix.www.interfaces.UpdateValueListener;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Utils;

public class PriorityAct extends CommonAct implements View.OnClickListener {

	private UpdateValueListener updatePriorityListener = new UpdateValueListener() {
		@Override
		public void update(Object object) {
			// PriorityManager hands over a DriverPriority; each value becomes text by
			// concatenation with an empty string.
			PriorityManager.DriverPriority priority = (PriorityManager.DriverPriority) object;
			setTextInTextView(R.id.commonPriority, "" + priority.commonPriority);
			setTextInTextView(R.id.staticValue, "" + priority.staticPriority);
			setTextInTextView(R.id.dynamicValue, "" + priority.dynamicPriority);
			setTextInTextView(R.id.ratingValue, "" + priority.ratingPriority);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.priority);
		setViewVisibility(R.id.btn_up_priority, PriorityManager.getInstance().isExistPriorities());
		findViewById(R.id.btn_up_priority).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PriorityManager.getInstance().setUpdatePriorityValue(updatePriorityListener);
	}

	@Override
	protected void onStop() {
		super.onStop();
		PriorityManager.getInstance().setUpdatePriorityValue(null);
	}

	@Override
	public void onClick(View v) {
		// Only btn_up_priority registers this listener, so any click opens the list.
		showPrioritiesDialog();
	}

	public void showPrioritiesDialog() {
		final Priorities priorities = PriorityManager.getInstance().getSellPriorities();
		SellPriorityAdapter adapter = new SellPriorityAdapter(this, priorities);
		String message = getString(R.string.select_priority) + "\n" + getString(R.string.your_balance) + ": " + Utils.amnt2Str((float) Core.getDriverBalanceSum());
		new DialogMsg(this).showSpinner(message, adapter, new DialogMsg.IDialogSpinnerListener() {
			@Override
			public boolean onResult(boolean ok, int chosen) {
				// An index outside the list, including -1 for no choice, returns false and opens
				// no confirmation.
				if (ok && chosen > -1 && chosen < priorities.size()) {
					Priority priority = priorities.get(chosen);
					showConfirmPriorityDialog(priority);
					return true;
				}
				return false;
			}
		});
	}

	private void showConfirmPriorityDialog(final Priority priority) {
		String message = getString(R.string.confirm_buy_priority, priority.name);
		new DialogMsg(this).showMessageWithOkAndCancel(R.string.s_confirm_operation, message, new DialogMsg.IDialogQuestionListener() {
			@Override
			public void onResult(boolean ok) {
				// A cancelled confirmation buys nothing.
				if (ok)
					PriorityManager.getInstance().buyPriority(priority);
			}
		});

	}

	public static boolean show(Activity parent) {
		return show(parent, PriorityAct.class);
	}
}
