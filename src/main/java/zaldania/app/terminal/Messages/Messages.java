/*
 * Shows the current profile's stored messages in a list, fetches new ones from the server, and
 * lets the user read or delete them. onCreate fills the list from the local MESSAGES table and
 * then requests messages from the server. The parsing step inserts each received message as
 * unread, and a successful fetch triggers a delete-all request to the server, after which the list
 * is rebuilt from the database. Two parallel lists are shared: messages holds raw rows as string
 * arrays and masOfListElements holds display items, and loadMessagesList rebuilds both together so
 * selectedMessage indexes either one.
 */
package zaldania.app.terminal.Messages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Calendar;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import zaldania.app.terminal.BaseActivity;
import zaldania.app.terminal.R;
import zaldania.app.terminal.Utils.DataBase;
import zaldania.app.terminal.Utils.XMLRequest;
import zaldania.app.terminal.Utils.XMLResponse;

public class Messages extends BaseActivity {

	private MessagesAdapter	adapter;
	/**
	 * Remembers the flag given to the last loadMessagesFromServer call so that the follow-up
	 * delete request in deleteAllMessagesFromServer runs with the same progress behaviour.
	 */
	private boolean		_withoutProgress	= false;
	SwipeRefreshLayout	swipeRefreshLayout;
	/**
	 * Position of the row last tapped or long-pressed; it is valid for both messages and
	 * masOfListElements because the second is built from the first in the same order.
	 */
	public int			selectedMessage;
	/**
	 * Each array has seven slots as filled by getMessagesFromDB: 0 profileID, 1 status, 2 nid, 3
	 * dt, 4 title, 5 body, 6 time.
	 */
	public ArrayList<String[]>						messages;
	public ListView		messagesList;
	public String		tag					= "Messages";
	public TextView		noMessages;
	/**
	 * Display items (status, date, title) backing the adapter; onPrepareOptionsMenu also uses its
	 * size to decide whether the delete-all menu is shown.
	 */
	private ArrayList<messagesMask>	masOfListElements;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setActivityTitle(getString(R.string.MAIN_MENU_LABEL5));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages);
		//
		messagesList = (ListView) findViewById(R.id.Messages_List);
		noMessages = (TextView) findViewById(R.id.Messages_NoMessages);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swMessage);
		//
		loadMessagesList();
		loadMessagesFromServer(false);

		// Подключаем контекстное меню
		registerForContextMenu(messagesList);

		messagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedMessage = position;
				showDialog(0);
			}
		});

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				loadMessagesFromServer(true);

				// Fallback that clears the refresh spinner after 10000 ms; afterParsing also
				// clears it, and whichever runs first wins.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						swipeRefreshLayout.setRefreshing(false);
					}
				}, 10000);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);

		switch (id) {
			case 0:
				// Slot 4 is the title and slot 5 the body of the selected row.
				builder1.setTitle(messages.get(selectedMessage)[4]);
				builder1.setIcon(R.drawable.message);
				builder1.setMessage(messages.get(selectedMessage)[5]);
				builder1.setPositiveButton(R.string.BUTTON_OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						SQLiteDatabase db = new DataBase(Messages.this).getWritableDatabase();

						ContentValues cv = new ContentValues();
						cv.put("status", 1);

						// Marks the message read in the database, then updates only the display
						// item so the icon changes without a reload; the raw messages entry keeps
						// its old status string until the next loadMessagesList.
						db.update("MESSAGES", cv, "profileID=" + currentProfileID + " AND nid=" + messages.get(selectedMessage)[2], null);
						db.close();

						masOfListElements.get(selectedMessage).setStatus(1);
						adapter.notifyDataSetChanged();
					}
				});
				break;

			case 1:
				builder1.setTitle(R.string.SUB_MAIN_MENU_LABEL2);
				builder1.setIcon(R.drawable.info2);
				builder1.setMessage(R.string.Alert_DeleteAllMessages);
				builder1.setNegativeButton(R.string.BUTTON_NO, null);
				builder1.setPositiveButton(R.string.BUTTON_YES, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						SQLiteDatabase db = new DataBase(Messages.this).getWritableDatabase();
						// Removes every message of the current profile; the reload then empties
						// the list and shows the noMessages label.
						db.delete("MESSAGES", "profileID=" + currentProfileID, null);
						db.close();
						loadMessagesList();
					}
				});
				break;
		}

		return builder1.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		switch (id) {
			case 0:
				AlertDialog alertDialog = (AlertDialog) dialog;
				// showDialog creates dialog 0 once and then reuses it, so the title and body have to
				// be set again here each time a different message is opened.
				alertDialog.setTitle(messages.get(selectedMessage)[4]);
				alertDialog.setMessage(messages.get(selectedMessage)[5]);
				break;
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt on each prepare, so the delete-all item disappears as
		// soon as the list becomes empty.
		menu.clear();

		if (masOfListElements.size() == 0)
			return super.onPrepareOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.messages_manu, menu);

		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.SUB_MENU_delete)
			showDialog(1);

		return super.onOptionsItemSelected(item);
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The long-pressed position is stored here because onContextItemSelected only receives the
		// menu item.
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		selectedMessage = acmi.position;

		// Создаем меню

		menu.add(0, 2, 0, R.string.MENU_DELETE);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// Id 2 matches the item added in onCreateContextMenu.
			case 2:
				SQLiteDatabase db = new DataBase(this).getWritableDatabase();
				// Deletes just the selected message, matched by profile and its nid from slot 2,
				// then rebuilds both lists.
				db.delete("MESSAGES", "profileID=" + currentProfileID + " AND nid=" + messages.get(selectedMessage)[2], null);
				db.close();
				loadMessagesList();
				break;
			default:

				break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Загружаем сообщения с сервера
	 */
	public void loadMessagesFromServer(boolean withoutProgress) {
		_withoutProgress = withoutProgress;

		XMLRequest rxml = new XMLRequest(this);

		new XMLResponse(rxml.GET_SHORT_MESSAGE(), Messages.this, withoutProgress) {

			// resultCode stays null if VeryfyXML returns null; afterParsing compares with
			// "".equals so a null code simply skips the delete step.
			String	resultCode, messagesNid[];

			@Override
			public void parsing(String responce) {
				dom = VeryfyXML(responce);
				if (dom != null) {
					root = dom.getDocumentElement();

					resultCode = resultCodeCheck();
					// For this request an empty result code means success, unlike the delete
					// request, which checks for "0".
					if (resultCode.equals("")) {
						Log.v(tag, "Create element");
						Log.d("Parsing", root.getElementsByTagName("requestNum").item(0).getFirstChild().getNodeValue());

						SQLiteDatabase db = new DataBase(Messages.this).getWritableDatabase();

						// One timestamp is shared by the whole batch, so the time DESC query in
						// getMessagesFromDB places the newest batch first.
						String time = String.valueOf(Calendar.getInstance().getTimeInMillis());
						// The array is sized from the count attribute of the first shortMessage
						// element and receives each message's nid in order.
						messagesNid = new String[Integer.parseInt(root.getElementsByTagName("shortMessage").item(0).getAttributes()
								.getNamedItem("count").getNodeValue())];

						NodeList nodeList = root.getElementsByTagName("message");
						for (int i = 0; i < nodeList.getLength(); i++) {
							ContentValues cv = new ContentValues();
							NamedNodeMap namedNodeMap = nodeList.item(i).getAttributes();
							// Mirrors the layout of the messages arrays for logging; slot 1
							// (status) is left null.
							String[] cols = new String[7];

							cv.put("profileID", currentProfileID);
							// Every newly received message is stored as unread (status 0).
							cv.put("status", 0);
							cv.put("nid", namedNodeMap.getNamedItem("nid").getNodeValue());
							cv.put("dt", namedNodeMap.getNamedItem("dt").getNodeValue());
							cv.put("title", namedNodeMap.getNamedItem("title").getNodeValue());
							cv.put("body", namedNodeMap.getNamedItem("body").getNodeValue());
							cv.put("time", time);

							cols[0] = "" + currentProfileID;
							cols[2] = namedNodeMap.getNamedItem("nid").getNodeValue();
							cols[3] = namedNodeMap.getNamedItem("dt").getNodeValue();
							cols[4] = namedNodeMap.getNamedItem("title").getNodeValue();
							cols[5] = namedNodeMap.getNamedItem("body").getNodeValue();
							cols[6] = time;
							messagesNid[i] = cols[2];

							db.insert("MESSAGES", null, cv);

							Log.d(tag, cols[0] + " " + cols[2] + " " + cols[3] + " " + cols[4] + " " + cols[5] + " " + cols[6]);
						}

						db.close();
					}
				}
			}

			@Override
			public void afterParsing() {
				swipeRefreshLayout.setRefreshing(false);
				// Only after a fetch whose messages were stored is the server copy deleted; the
				// list is reloaded once that request completes.
				if ("".equals(resultCode)) deleteAllMessagesFromServer();
			}
		}.execute();

	}

	/**
	 * Загрузаем из бд сообщения в список
	 */
	public void loadMessagesList() {
		getMessagesFromDB();

		// Both the display list and the adapter are recreated on every reload rather than updated
		// in place.
		masOfListElements = new ArrayList<messagesMask>();

		for (int i = 0; i < messages.size(); i++) {
			// Status is parsed back from the string in slot 1; slot 3 holds the date and slot 4
			// the title.
			int status = Integer.parseInt(messages.get(i)[1]);
			String date = messages.get(i)[3];
			String title = messages.get(i)[4];

			messagesMask lm = new messagesMask();

			lm.setStatus(status);
			lm.setDate(date);
			lm.setTitle(title);

			masOfListElements.add(lm);
		}

		adapter = new MessagesAdapter(this, masOfListElements);
		messagesList.setAdapter(adapter);
	}

	/**
	 * Удаление всех сообщений с сервера
	 */
	public void deleteAllMessagesFromServer() {
		XMLRequest rxml = new XMLRequest(this);

		new XMLResponse(rxml.DELETE_ALL_MESSAGE(), this, _withoutProgress) {
			String	resultCode;

			@Override
			public void parsing(String responce) {
				dom = VeryfyXML(responce);
				if (dom != null) {
					root = dom.getDocumentElement();
					resultCode = resultCodeCheck();
					// Success here is code "0"; the messages column of the profile's SETTINGS row
					// is then reset to 0.
					if (resultCode.equals("0")) {
						SQLiteDatabase db = new DataBase(Messages.this).getWritableDatabase();

						ContentValues cv = new ContentValues();
						cv.put("messages", 0);
						db.update("SETTINGS", cv, "profileID=" + currentProfileID, null);

						db.close();
					}
				}
			}

			@Override
			public void afterParsing() {
				// Any other code is passed to resultCodeGetName. The list is reloaded in every
				// case, so messages stored by the preceding fetch appear even if the server delete
				// fails.
				if (!resultCode.equals("0"))
					resultCodeGetName(resultCode, false);

				loadMessagesList();
			}
		}.execute();
	}

	public void getMessagesFromDB() {
		SQLiteDatabase db = new DataBase(Messages.this).getReadableDatabase();
		// Only rows of the current profile are read, newest time first.
		Cursor c = db.query("MESSAGES", null, "profileID=" + currentProfileID, null, null, null, "time DESC");

		messages = new ArrayList<String[]>();

		// The noMessages label is toggled here, so every reload path updates it: visible when no
		// rows come back, hidden otherwise.
		if (c.moveToFirst()) {
			int	profileID_col	= c.getColumnIndex("profileID"),
				status_col		= c.getColumnIndex("status"),
				nid_col			= c.getColumnIndex("nid"),
				dt_col			= c.getColumnIndex("dt"),
				title_col		= c.getColumnIndex("title"),
				body_col		= c.getColumnIndex("body"),
				time_col		= c.getColumnIndex("time");

			do {
				String[] msgs = new String[7];

				msgs[0] = String.valueOf(c.getInt(profileID_col));
				msgs[1] = String.valueOf(c.getInt(status_col));
				// nid is read as an integer and turned back into a string; the delete and update
				// clauses splice this string into their WHERE text.
				msgs[2] = String.valueOf(c.getInt(nid_col));
				msgs[3] = c.getString(dt_col);
				msgs[4] = c.getString(title_col);
				msgs[5] = c.getString(body_col);
				msgs[6] = String.valueOf(c.getLong(time_col));

				messages.add(msgs);

			}
			while (c.moveToNext());

			noMessages.setVisibility(View.GONE);
		}
		else
			noMessages.setVisibility(View.VISIBLE);

		c.close();
		db.close();
	}

	//////////////////////////////////////////// МАСКА ЭЛЕМЕНТОВ ////////////////////////////////////
	public class messagesMask {
		/**
		 * Status 0 is drawn with the unread icon and 1 with the read icon by MessagesAdapter.
		 */
		private int		status;
		private String	title, date;

		public void setStatus(int txt) {
			status = txt;
		}

		public void setTitle(String txt) {
			title = txt;
		}

		public void setDate(String txt) {
			date = txt;
		}

		public int getStatus() {
			return status;
		}

		public String getTitle() {
			return title;
		}

		public String getDate() {
			return date;
		}
	}

	//////////////////////////////////////////// АДАПТЕР ЭЛЕМЕНТОВ ////////////////////////////////////
	public class MessagesAdapter extends BaseAdapter {
		private final Context				context;
		private final ArrayList<messagesMask>	messagesValues;

		public MessagesAdapter(Context context, ArrayList<messagesMask> operationsValues) {
			this.context = context;
			this.messagesValues = operationsValues;
		}

		/**
		 * A new row view is inflated on every call; convertView is not reused.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			int imageID = 0;
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.messages_list, parent, false);

			ImageView mStatusImg = (ImageView) rowView.findViewById(R.id.Messages_ImgStatus);
			TextView mDate = (TextView) rowView.findViewById(R.id.Messages_Date);
			TextView mTitle = (TextView) rowView.findViewById(R.id.Messages_Title);

			// Any status other than 0 or 1 passes resource id 0, which leaves the status image
			// empty.
			switch (messagesValues.get(position).getStatus()) {
				case 0:
					imageID = R.drawable.messages_notread;
					break;

				case 1:
					imageID = R.drawable.messages_read;
					break;

				default:
					imageID = 0;
					break;
			}

			mStatusImg.setImageResource(imageID);
			mDate.setText(messagesValues.get(position).getDate());
			mTitle.setText(messagesValues.get(position).getTitle());

			return rowView;
		}

		@Override
		public int getCount() {
			return messagesValues.size();
		}

		@Override
		public Object getItem(int position) {
			return messagesValues.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the position, matching how selectedMessage is taken from click
			// and context-menu positions.
			return position;
		}
	}
}
