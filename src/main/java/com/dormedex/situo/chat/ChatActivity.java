/*
 * Reads the companion from the MENSAJE extra, shows their history from GlobalState through
 * ChatAdapter, and adds to that same history both the messages the user types and those a
 * MESSAGE_UPDATE broadcast brings for this companion. Every addition goes through agregarMensaje,
 * which stores in GlobalState and then refreshes the list, so the adapter keeps no copy of its
 * own. The receiver is registered and active is true only between onResume and onPause. A sent
 * message is pushed in the background, and a failed push is only logged.
 */
package com.dormedex.situo.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dormedex.situo.GlobalState;
import com.dormedex.situo.R;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Chat with one user of the group. MENSAJE carries the companion as "objectId;name" (more fields
 * may follow). The history is GlobalState's; a message sent is pushed to the companion through the
 * enviarPushes cloud function.
 */
public class ChatActivity extends Activity {

	/**
	 * True while a chat is in the foreground; the push receiver then leaves received messages to it.
	 */
	public static boolean active = false;

	private GlobalState state;
	private String companionId;
	private EditText messageEdit;
	private ListView messagesContainer;
	private ChatAdapter adapter;

	// Messages pushed while the chat is open: objectId;text;name
	private BroadcastReceiver receiverMensajes = new BroadcastReceiver() {
		// The broadcast carries messages from any user, so the sender's objectId is compared with
		// this chat's companion and other users' messages are dropped.
		@Override
		public void onReceive(Context context, Intent intent) {
			String[] datos = intent.getStringExtra("MENSAJE").split(";");
			if (datos[0].equals(companionId)) {
				// Marked as received, so ChatAdapter draws it on the left on grey.
				agregarMensaje(new ChatMessage(datos[1], new Date(), true));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		state = (GlobalState) getApplicationContext();

		// Fields after the name are ignored; the extra needs at least two fields, or reading
		// companion[1] throws.
		String[] companion = getIntent().getStringExtra("MENSAJE").split(";");
		companionId = companion[0];
		((TextView) findViewById(R.id.companionLabel)).setText(companion[1]);

		// The adapter has no list of its own: each call reads the companion's history from
		// GlobalState.
		adapter = new ChatAdapter();
		messagesContainer = (ListView) findViewById(R.id.messagesContainer);
		messagesContainer.setAdapter(adapter);

		messageEdit = (EditText) findViewById(R.id.messageEdit);
		findViewById(R.id.chatSendButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Trimming makes whitespace-only input count as empty.
				enviarMensaje(messageEdit.getText().toString().trim());
			}
		});
	}

	private void enviarMensaje(String texto) {
		// Nothing is stored or sent for empty text, and the box keeps what it holds.
		if (texto.length() == 0) {
			return;
		}
		messageEdit.setText("");
		// Shown before the cloud call, so the message appears at once, whatever the push's
		// outcome.
		agregarMensaje(new ChatMessage(texto, new Date(), false));

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("tipomensaje", 11985);
		params.put("recipientUserId", companionId);
		params.put("mensaje", texto);
		ParseCloud.callFunctionInBackground("enviarPushes", params, new FunctionCallback<String>() {
			@Override
			public void done(String success, ParseException e) {
				// A failed push is only logged; the message stays in the history as if sent.
				if (e != null) {
					Log.d("ChatActivity", "Error enviando el mensaje:" + e.getMessage());
				}
			}
		});
	}

	private void agregarMensaje(ChatMessage mensaje) {
		state.addMessage(companionId, mensaje);
		adapter.notifyDataSetChanged();
		messagesContainer.setSelection(adapter.getCount() - 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set together with the receiver's registration, so the push receiver leaves messages to
		// this chat only while it is listening for them.
		active = true;
		registerReceiver(receiverMensajes, new IntentFilter("MESSAGE_UPDATE"));
	}

	@Override
	protected void onPause() {
		active = false;
		unregisterReceiver(receiverMensajes);
		super.onPause();
	}

	/**
	 * The companion's history in GlobalState: received messages on the left on grey, the user's own
	 * on the right on blue.
	 */
	private class ChatAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			List<ChatMessage> mensajes = state.getMessages(companionId);
			// A companion with no history yet counts as an empty list rather than failing.
			return mensajes == null ? 0 : mensajes.size();
		}

		@Override
		public ChatMessage getItem(int position) {
			return state.getMessages(companionId).get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row may still show another message's side and colours, so gravity,
			// background, text and time are all set below on every call.
			if (convertView == null) {
				convertView = LayoutInflater.from(ChatActivity.this).inflate(R.layout.list_item_message, parent, false);
			}
			ChatMessage mensaje = getItem(position);
			LinearLayout content = (LinearLayout) convertView.findViewById(R.id.content);
			content.setGravity(mensaje.isReceived() ? Gravity.LEFT : Gravity.RIGHT);
			convertView.findViewById(R.id.contentWithBackground).setBackgroundResource(
					mensaje.isReceived() ? R.drawable.incoming_message_bg : R.drawable.outgoing_message_bg);
			((TextView) convertView.findViewById(R.id.txtMessage)).setText(mensaje.getMessage());
			((TextView) convertView.findViewById(R.id.txtInfo)).setText(DateFormat.format("dd/MM HH:mm", mensaje.getDate()));
			return convertView;
		}
	}
}
