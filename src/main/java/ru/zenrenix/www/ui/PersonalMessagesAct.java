/*
 * Shows one chat chain of personal messages, chosen by the "opponent" intent extra, as a list
 * whose rows CommonListAct builds through getListItem, getListCount and configureView. init binds
 * the chain and sets up the controls, both on creation and on each onNewIntent, so mCountDel,
 * tamplate and templateWatcher start again for every chain. Tapping rows toggles each message's
 * del flag and keeps mCountDel in step, and delete() later removes either those marked messages or
 * the whole chain. While the activity is resumed it is the listener DrvMessages reports to, and
 * each update passes the shown chain to DrvMessages.removeUnreadedMessages.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.DriverMessage.DrvMessages;
import ru.zenrenix.www.Storage.DriverMessage.MessageChain;
import ru.zenrenix.www.Storage.DriverMessage.PersonalMessage;
import ru.zenrenix.www.consts.IBroadcast;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Logger;

public class PersonalMessagesAct extends CommonListAct implements IBroadcast, View.OnClickListener {

	private MessageChain messages;
	private int mCountDel = 0; //число выделенных сообщений
	/**
	 * Text of the template last picked in TemplatesListAct; the template icon is lit only while
	 * the edit box holds exactly this text.
	 */
	private String tamplate = "";
	/**
	 * Kept so initControl can detach the watcher of the chain shown before it attaches a new one.
	 */
	private TextWatcher templateWatcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			Intent intent = getIntent();
			init(intent);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	@Override
	protected PersonalMessage getListItem(int position) {
		return messages.get(position);
	}

	@Override
	protected int getListCount() {
		// messages stays null when the activity was started without extras, and the list is then
		// empty.
		return messages != null ? messages.size() : 0;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// With FLAG_ACTIVITY_REORDER_TO_FRONT a running instance gets the new opponent here
		// instead of a new activity being created, so the chain is rebound and the list redrawn.
		init(intent);
		update();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Events for personal messages reach this screen only between onResume and onPause.
		DrvMessages.setUpdatePersonalListener(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		DrvMessages.setUpdatePersonalListener(this);

	}

	@Override
	public void update() {
		super.update();
		// After the base refresh, the chain now shown is passed to
		// DrvMessages.removeUnreadedMessages.
		DrvMessages.removeUnreadedMessages(messages);
	}

	@Override
	protected void configureView(int position, View view) {
		PersonalMessage message = getListItem(position);
		// Rows are reused, so the background is cleared before the message's own drawable and
		// gravity are applied.
		view.setBackgroundResource(0);
		TextView tvText = (TextView) view.findViewById(R.id.text);
		TextView tvTime = (TextView) view.findViewById(R.id.time);
		if (message != null) {
			MessageSetting messageSetting = new MessageSetting(this, message);
			LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.mainLayout);
			mainLayout.setBackgroundResource(messageSetting.rowDrawable);
			mainLayout.setGravity(messageSetting.gravity);
			((LinearLayout) view).setGravity(messageSetting.gravity);
			// The row's current width drives the manual wrap; a row not yet laid out reports 0 and
			// gets the text unwrapped.
			appendTextInTextView(message.text, tvText, view.getWidth());
			tvText.setTextColor(messageSetting.textColor);
			tvTime.setText(message.timeStr);
			tvTime.setTextColor(messageSetting.textColor);
			AppCompatImageView ivStatus = (AppCompatImageView) view.findViewById(R.id.imageViewStatus);
			ivStatus.setImageResource(messageSetting.statusDrawable);
		} else {
			tvText.setText("");
			tvTime.setText("");
		}
	}

	@Override
	protected void onClickItem(int position, View view) {
		if (!messages.isEmpty()) {
			PersonalMessage message = messages.get(position);
			// The count follows the flag before it flips: an unmarked message adds one, a marked
			// one takes one away, never below zero.
			if (!message.del)
				mCountDel++;
			else if (mCountDel > 0)
				mCountDel--;
			message.del = !message.del;

			LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.mainLayout);
			// A new MessageSetting reads the flipped del flag, so the row switches between its
			// normal and selected drawable at once.
			final MessageSetting messageSetting = new MessageSetting(this, message);
			mainLayout.setBackgroundResource(messageSetting.rowDrawable);
		}
	}

	// Word-wraps the text manually so that each line fits into the given width
	private void appendTextInTextView(String msg, TextView textView, int width) {
		// 20 pixels of the row width are kept back as margin. Example: width 300 gives maxWidth
		// 280; for "aa bb cc", if "aa bb cc" measures 280 or more, "aa bb" plus a newline is
		// appended and "cc" starts the next line.
		int maxWidth = width - 20;
		if (maxWidth > 0) {
			Paint paint = new Paint();
			paint.setTextSize(textView.getTextSize());
			paint.setTypeface(textView.getTypeface());
			Rect bounds = new Rect();
			String[] strings = msg.split(" ");
			final String newLineSymbol = "\n";
			textView.setText("");
			String combinedString = null;
			for (String value : strings) {
				String candidate = (combinedString == null ? "" : (combinedString + " ")) + value;
				paint.getTextBounds(candidate, 0, candidate.length(), bounds);
				// A first word wider than maxWidth is still kept whole on its own line, since a
				// break is made only after some text has been gathered.
				if (bounds.width() >= maxWidth && combinedString != null) {
					textView.append(combinedString + newLineSymbol);
					combinedString = value;
				} else
					combinedString = candidate;
			}
			// The last gathered line is appended without a trailing newline.
			textView.append(combinedString == null ? "" : combinedString);
		} else
			textView.setText(msg);
	}

	private void init(Intent intent) {
		if (intent != null && intent.getExtras() != null) {
			// getMessageChainOrCreate gives a chain even for an opponent with no messages yet.
			messages = DrvMessages.getMessageChainOrCreate(intent.getExtras().getString("opponent"));
			// The selection count and the template belong to the chain shown before.
			mCountDel = 0;
			tamplate = "";
			setCaption(messages.getOpponentName(this));
			// The template icon starts unlit for the new chain.
			templateImage(false);
			initControl();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sendBtn:
				send();
				break;
			case R.id.iv_delete:
				delete();
				break;
			case R.id.iv_templates:
				TemplatesListAct.show(this);
				break;
			case R.id.iv_mute:
				messages.mute = !messages.mute;
				muteImage();
				break;
		}
	}

	private void initControl() {
		findViewById(R.id.sendBtn).setOnClickListener(this);
		findViewById(R.id.iv_delete).setOnClickListener(this);
		findViewById(R.id.iv_templates).setOnClickListener(this);
		findViewById(R.id.iv_mute).setOnClickListener(this);

		// The mute button is shown only for chains for which neither isDisp() nor isSystem()
		// holds.
		boolean showMuteButton = !messages.isDisp() && !messages.isSystem();
		setViewVisibility(R.id.iv_mute, showMuteButton);

		ListView listView = (ListView) findViewById(R.id.linearLayout);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		listView.setStackFromBottom(true);

		// A chain for which isDisp() holds can always send and a system chain never can; otherwise
		// an isAll() chain needs ServerSettings.isAllDriversMessages() and any other chain needs
		// ServerSettings.isDriverMessages(). The templates button follows the same rule.
		boolean showSendButton = messages.isDisp()
				|| (!messages.isSystem()
				&& (!messages.isAll() || ServerSettings.isAllDriversMessages())
				&& (messages.isAll() || ServerSettings.isDriverMessages()));
		setViewVisibility(R.id.bottomPanel, showSendButton);
		setViewVisibility(R.id.iv_templates, showSendButton);
		muteImage();
		EditText editText = (EditText) findViewById(R.id.editText);
		// Each new intent sets the controls again; the watcher of the one before goes first.
		editText.removeTextChangedListener(templateWatcher);
		editText.addTextChangedListener(templateWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit that makes the text differ from tamplate, or empties it, turns the icon
				// off again.
				templateImage(!TextUtils.isEmpty(s) && s.toString().equals(tamplate));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void send() {
		EditText editText = (EditText) findViewById(R.id.editText);
		if (!TextUtils.isEmpty(editText.getText())) {
			// Clearing the box also fires the text watcher, which unlights the template icon.
			DrvMessages.send(this, messages.opponent, editText.getText().toString());
			editText.setText("");
			tamplate = "";
		}
	}

	private void delete() {
		// With no message marked the dialog asks about all messages, otherwise about the marked
		// ones.
		String question = getString(mCountDel > 0 ? R.string.s_delete_chedked_msg : R.string.s_delete_all_msg);
		new DialogMsg(this).showMessageWithOkAndCancel(
				R.string.s_del_request,
				question,
				R.string.btn_del,
				new DialogMsg.IDialogQuestionListener() {
					@Override
					public void onResult(boolean ok) {
						if (ok) {
							// When the whole chain goes, either because nothing was marked or
							// because every message was marked, the screen is closed.
							if (mCountDel <= 0 || mCountDel == messages.size())
								finish();
							// The flag is true only when nothing was marked, the case in which the
							// question asked about all messages.
							DrvMessages.deleteMessageInChain(messages, mCountDel <= 0);
							mCountDel = 0;
						}
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && data != null) {
			String template = data.getStringExtra("template");
			if (template != null) {
				// tamplate is set before setText so the text watcher, which fires during setText,
				// sees a match and lights the icon.
				this.tamplate = template;
				((EditText) findViewById(R.id.editText)).setText(template);
			}
		}
	}

	private void muteImage() {
		ImageView imageView = (ImageView) findViewById(R.id.iv_mute);
		imageView.setImageResource(messages.isMute() ? R.drawable.ic_sound_off : R.drawable.ic_sound_on);
	}

	private void templateImage(boolean pressed) {
		AppCompatImageView imageView = (AppCompatImageView) findViewById(R.id.iv_templates);
		imageView.setImageResource(pressed ? R.drawable.ic_template_enable : R.drawable.ic_template_disable);
	}

	public static boolean show(Context context, String opponent) {
		try {
			Intent intent = new Intent(context, PersonalMessagesAct.class);
			// An instance already in the task is brought to the front and receives this intent in
			// onNewIntent.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("opponent", opponent);
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.personal_messages;
	}

	@Override
	protected int getRowLayoutResource() {
		return R.layout.row_personal_message;
	}

	private class MessageSetting {

		int textColor;
		int rowDrawable;
		int statusDrawable;
		int gravity;

		MessageSetting(Context context, PersonalMessage message) {
			this.textColor = getTextColor(context, message);
			this.rowDrawable = getRowDrawable(message);
			this.statusDrawable = getStatusDrawable(message);
			// Incoming messages lean to the start of the row, sent ones to the end.
			this.gravity = message.incoming ? Gravity.START : Gravity.END;
		}

		private int getRowDrawable(PersonalMessage message) {
			int rowDrawable;
			// A message marked by del gets the selected variant of its bubble drawable.
			if (message.del)
				rowDrawable = message.incoming ? R.drawable.chat_my_select : R.drawable.chat_opponent_select;
			else
				rowDrawable = message.incoming ? R.drawable.chat_my : R.drawable.chat_opponent;
			return rowDrawable;
		}

		private int getTextColor(Context context, PersonalMessage message) {
			return context.getResources().getColor(message.incoming ? R.color.black : R.color.white);
		}

		private int getStatusDrawable(PersonalMessage message) {
			return message.delivered ? R.drawable.ic_message_send : R.drawable.ic_message_not_delivered;
		}
	}
}
