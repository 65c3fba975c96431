/*
 * Lets a user choose, for one profile, between the standard commission and per-provider
 * commissions, and stores the per-provider values in SQLite. On create it reads the profile id
 * from the intent, sets the mode spinner from the SETTINGS row, and fills an expandable list of
 * twelve fixed groups whose children are that profile's providers from CONFIG. The parallel lists
 * providersNames and providersID keep, per group, the provider names and ids in list order.
 * groupSelected and providerSelected record the tapped item before a managed dialog opens. Dialog
 * 0 writes one commission to a whole group and dialog 1 to one provider, and both set
 * SETTINGS.comission to 1; Save deletes the rows and sets it to 0.
 */
package zaldania.app.terminal.Settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import zaldania.app.terminal.R;
import zaldania.app.terminal.Utils.DataBase;

public class EditServises extends AppCompatActivity {
	
	/**
	 * Label string for this screen; nothing in this class reads it.
	 */
	public String tag = "Edit Servises";
	
	/**
	 * Display names of the twelve groups, indexed the same way as providersNames, providersID and
	 * the list's group positions.
	 */
	public String[] groups; //названия целой группы
	public LinearLayout view;
	/**
	 * Profile id taken from the intent; it goes unquoted into every where clause in this class.
	 */
	public String editableProfileID;
	
	ArrayList<Map<String, String>> groupData;
	ArrayList<Map<String, String>> childDataItem;
	Map<String, String> map;
	ArrayList<ArrayList<Map<String, String>>> childData;
	/**
	 * One array per group, filled by getProvidersByGroupId in group order, so
	 * providersNames.get(g)[c] names the child at group g, position c.
	 */
	ArrayList<String[]> providersNames = new ArrayList<String[]>();
	/**
	 * Same shape as providersNames but holding CONFIG pid values; index [g][c] is the provider id
	 * of the same child.
	 */
	ArrayList<String[]> providersID = new ArrayList<String[]>();
	public ExpandableListView groupsProviders;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_servises);
		setTitle(getString(R.string.Settings_EditServise));
		// The intent must carry extras with "profileID"; without extras getExtras() returns null
		// and the call throws.
		editableProfileID = getIntent().getExtras().getString("profileID");
	    
		Spinner mode = (Spinner) findViewById(R.id.EditServises_commisionType);
		Button Save = (Button) findViewById(R.id.EditServises_Seve);
		groupsProviders = (ExpandableListView) findViewById(R.id.EditServises_list);
			
		String[] s = { getString(R.string.EditServises_StandartCommision), getString(R.string.EditServises_UserCommision) };
		ArrayAdapter<String> ad = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, s);
		ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mode.setAdapter(ad);
		
		// ( 0 – стандартный процент, 1 – поставщик персональный процент)
		mode.setSelection(comissionIsSet());
		
		mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		       // Position 0 offers only the Save button and hides the provider list; position 1
		       // hides Save and shows the list, where commissions are saved through the dialogs
		       // instead.
		       switch (position){

                   case 0:
                       Save.setVisibility(View.VISIBLE);
                       groupsProviders.setVisibility(View.GONE);
                   break;
                   case 1:
                       Save.setVisibility(View.GONE);
                       groupsProviders.setVisibility(View.VISIBLE);
                   break;
		       }
		    }
		    public void onNothingSelected(AdapterView<?> parent) {}
		});
					
		// Returning to the standard commission sets the SETTINGS flag to 0 and deletes every
		// COMISSION row of this profile, so personal values do not survive a switch back.
		Save.setOnClickListener(v -> {

					SQLiteDatabase db = (new DataBase(EditServises.this)).getWritableDatabase();
					
					ContentValues cv = new ContentValues();
							cv.put("comission", 0);
					db.update("SETTINGS", cv, "profileID="+editableProfileID, null);
										
					db.delete("COMISSION", "profileID="+editableProfileID, null);
					db.close();
					
					Toast.makeText( EditServises.this, getString(R.string.ALERT_ChangesSaved), Toast.LENGTH_LONG).show();
				
				});
		// Must run after editableProfileID is set, since every provider query filters on it.
		getGroupsAndProviders();
					
		// Long presses on the list reach onCreateContextMenu below.
		registerForContextMenu(groupsProviders);

		// Records the tapped child so that dialog 1 and onPrepareDialog know which provider to
		// show and save.
		groupsProviders.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            groupSelected = groupPosition;
            providerSelected = childPosition;

            // Providers with ids "3014" or "760" are refused with a toast and no dialog opens.
            if ("3014".equals(providersID.get(groupSelected)[providerSelected]) || "760".equals(providersID.get(groupSelected)[providerSelected])) {
                Toast.makeText(EditServises.this, getString(R.string.ALERT_CantEditCommision), Toast.LENGTH_LONG).show();
                return false;
            }

            showDialog(1);
            return false;

        });
	}
	
	// создаем ContextMenu
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    // menuInfo is cast to the expandable-list type, which holds because only groupsProviders
	    // is registered for a context menu.
	    ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

	    int type = ExpandableListView.getPackedPositionType(info.packedPosition);
	    // Only a long press on a group header opens the group dialog; a long press on a child
	    // returns with no menu.
	    if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
	    {
	        groupSelected = ExpandableListView.getPackedPositionGroup(info.packedPosition);
	    }else return;
	    
	    // Opens dialog 0 directly, so no context menu items are ever added.
	    showDialog(0);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than 0 or 1 gets an empty dialog from this first builder.
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		    // The shared view field is replaced on every build, so onPrepareDialog looks up
		    // widgets in the dialog it prepares.
		    view = (LinearLayout) getLayoutInflater().inflate(R.layout.set_commision_dialog, null);
	    
		// These widgets belong to the freshly inflated view, and the lambdas below capture this
		// view's EditText.
		TextView head = (TextView) view.findViewById(R.id.SetCommisionDialog_GroupProviderName);
		final EditText comission = (EditText) view.findViewById(R.id.SetCommisionDialog_Commision);
		LinearLayout prefixViewGroup = (LinearLayout)view.findViewById(R.id.SetCommisionDialog_PrefixArea);
		
		switch(id){
		case 0:
			adb = new AlertDialog.Builder(this);
		    adb.setTitle(R.string.EditServises_SetToGroup);
		  
		    adb.setIcon(R.drawable.info2);
		    
		    adb.setView(view);
		    adb.setNegativeButton(R.string.BUTTON_CANCEL, null); 
		    // onPrepareDialog sets the same header again on every show, since onCreateDialog runs
		    // only once per id.
		    head.setText(groups[groupSelected]);
		    prefixViewGroup.setVisibility(View.GONE);
		    
		    adb.setPositiveButton(R.string.BUTTON_SAVE, (dialog, which) -> {

                SQLiteDatabase db = (new DataBase(EditServises.this)).getWritableDatabase();
                // Ids of the group chosen by the last long press; an empty group skips the loop
                // yet still sets the SETTINGS flag below.
                String[] provID = providersID.get(groupSelected);

                if (provID.length > 0) {
                    for (int i = 0; i < provID.length; i++) {

                        String where = "profileID=" + editableProfileID + " AND pid=" + providersID.get(groupSelected)[i];
                        Cursor myCursor = db.query("COMISSION", null, where, null, null, null, null);
                        // An empty field saves 0; any text is parsed as an int.
                        int comiss = 0;
                        if (comission.getText().toString().length() > 0)
                            comiss = Integer.parseInt(comission.getText().toString());

                        //тут начинается наш перебор
                        if (myCursor.moveToFirst()) {
                            do {
                                // The two ids refused on child click are skipped here, so a
                                // group-wide value never updates or inserts rows for them.
                                if (!"3014".equals(providersID.get(groupSelected)[i]) && !"760".equals(providersID.get(groupSelected)[i])) {
                                    ContentValues values = new ContentValues();
                                    values.put("commis", comiss);
                                    // The update uses the same where clause as the query, so it
                                    // changes every matching row at once, once per row found.
                                    db.update("COMISSION", values, where, null);

                                }

                            } while (myCursor.moveToNext());
                        } else {
                            // With no row for this provider, a new one is inserted; for example,
                            // profile 5 and pid 42 with input 3 gives a COMISSION row (5, 42, 3).
                            if (!"3014".equals(providersID.get(groupSelected)[i]) && !"760".equals(providersID.get(groupSelected)[i])) {
                                ContentValues cv = new ContentValues();
                                cv.put("profileID", editableProfileID);
                                cv.put("pid", providersID.get(groupSelected)[i]);
                                cv.put("commis", comiss);
                                db.insert("COMISSION", null, cv);
                            }
                        }
                        myCursor.close();
                    }

                }
                ContentValues cv = new ContentValues();
                cv.put("comission", 1);
                // Turns on personal commission for the profile even if the group had no providers.
                db.update("SETTINGS", cv, "profileID=" + editableProfileID, null);

                db.close();

                Toast.makeText( EditServises.this, getString(R.string.ALERT_CommisionSet), Toast.LENGTH_LONG).show();

            });
			    		    
		    break;
		case 1:
			adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.EditServises_SetToProvider);
		  
		    adb.setIcon(R.drawable.info2);
		    
		    adb.setView(view);
		    adb.setNegativeButton(R.string.BUTTON_CANCEL, null);
		    
		    head.setText(providersNames.get(groupSelected)[providerSelected]);
		    
		    prefixViewGroup.setVisibility(View.VISIBLE);
		    
		    adb.setPositiveButton(R.string.BUTTON_SAVE, (dialog, which) -> {

                SQLiteDatabase db = (new DataBase(EditServises.this)).getWritableDatabase();

                // Uses the provider recorded by the child click, so groupSelected and
                // providerSelected must be set before showDialog(1).
                String where = "profileID=" + editableProfileID + " AND pid=" + providersID.get(groupSelected)[providerSelected];
                Cursor myCursor = db.query("COMISSION", null, where, null, null, null, null);
                int get = 0;

                // As in the group dialog, an empty field saves 0.
                if (comission.getText().toString().length() > 0)
                    get = Integer.parseInt(comission.getText().toString());

                // Existing row or rows get the new value; otherwise a row is inserted, so this
                // provider ends up with the entered commission either way.
                if (myCursor.moveToFirst()) {
                    do {
                        ContentValues cv = new ContentValues();
                        cv.put("commis", get);
                        db.update("COMISSION", cv, where, null);
                    } while (myCursor.moveToNext());
                } else {
                    ContentValues cv = new ContentValues();
                    cv.put("profileID", editableProfileID);
                    cv.put("pid", providersID.get(groupSelected)[providerSelected]);
                    cv.put("commis", get);
                    db.insert("COMISSION", null, cv);
                }

                ContentValues cv = new ContentValues();
                cv.put("comission", 1);
                db.update("SETTINGS", cv, "profileID=" + editableProfileID, null);

                myCursor.close();
                db.close();

                Toast.makeText( EditServises.this, getString(R.string.ALERT_CommisionSet), Toast.LENGTH_LONG).show();

            });
		
			
		    break;
		}		
		return adb.create();
	}
	
	// Подготовка диалогового окна
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Widgets are looked up in the dialog being shown, since it may come from an earlier
		// onCreateDialog than the current view field.
		TextView head = (TextView) dialog.findViewById(R.id.SetCommisionDialog_GroupProviderName);
		EditText comission = (EditText) dialog.findViewById(R.id.SetCommisionDialog_Commision);
		LinearLayout prefixViewGroup = (LinearLayout)dialog.findViewById(R.id.SetCommisionDialog_PrefixArea);
		
		switch(id){
		case 0:
		    head.setText(groups[groupSelected]);
		    prefixViewGroup.setVisibility(View.GONE);
		    // The group dialog always opens empty, because providers of a group can hold different
		    // values.
		    comission.setText("");
		    break;
		case 1:
		    head.setText(providersNames.get(groupSelected)[providerSelected]);		    
		    prefixViewGroup.setVisibility(View.VISIBLE);
			    
		    // получаем экземпляр базы данных
		    SQLiteDatabase db = (new DataBase(EditServises.this)).getReadableDatabase();
		   
		    // читаем комиссию поставщика из таблицы комиссий
		    String where = "profileID="+editableProfileID+" AND pid="+providersID.get(groupSelected)[providerSelected];
		    Cursor myCursor = db.query("COMISSION", null, where, null, null, null, null);

		    // Loads the stored commission into the field; with several matching rows the last one
		    // read is shown, and with none the field is cleared.
		    if (myCursor.moveToFirst()) {
		    	int numberIndex = myCursor.getColumnIndex("commis");
		    	do {
		    		comission.setText(myCursor.getString(numberIndex));
		    	} while (myCursor.moveToNext());
		    	} else {
		    		comission.setText("");
		    	}
		    	myCursor.close();
		    	db.close();
		    break;
		}	
		// Called after the widgets are filled in.
		super.onPrepareDialog(id, dialog);
	}
		
	@SuppressWarnings("Convert2streamapi")
	public void getGroupsAndProviders(){
		
		//все группы
		groups = new String[] { getString(R.string.SETPAYMENT_MENU_LABEL1), getString(R.string.SETPAYMENT_MENU_LABEL2), 
				getString(R.string.SETPAYMENT_MENU_LABEL3), getString(R.string.SETPAYMENT_MENU_LABEL4),
				getString(R.string.SETPAYMENT_MENU_LABEL5), getString(R.string.SETPAYMENT_MENU_LABEL6),
				getString(R.string.SETPAYMENT_MENU_LABEL7), getString(R.string.SETPAYMENT_MENU_LABEL8),
				getString(R.string.SETPAYMENT_MENU_LABEL9), getString(R.string.SETPAYMENT_MENU_LABEL10),
				getString(R.string.SETPAYMENT_MENU_LABEL11), getString(R.string.SETPAYMENT_MENU_LABEL12)
		};
	
		// One map per group with key "groupName", which groupFrom binds to text1 of each header
		// row.
		groupData = new ArrayList<Map<String, String>>();
		for (String group : groups) {
			map = new HashMap<String, String>();
			map.put("groupName", group);
			groupData.add(map);
		}

		String[] groupFrom = new String[] { "groupName" };
		int[] groupTo = new int[] { android.R.id.text1 };

		childData = new ArrayList<ArrayList<Map<String, String>>>();
		// Cleared so the per-group arrays appended by getProvidersByGroupId line up with group
		// indexes from 0.
		providersNames.clear();
		providersID.clear();		

		// Maps each list position to a CONFIG tid; positions do not follow tid order, e.g.
		// position 6 reads tid 10 and position 9 reads tid 12, and tids 7 and 11 are never shown.
		int[] tipGroping = new int[] { 1, 2, 3, 4, 5, 6, 10, 8, 9, 12, 13, 14 };

		for (int i = 0; i < groups.length; i++) {
			// Each call also appends to providersNames and providersID, so calling it in group
			// order keeps those lists aligned with groups.
			String[] myProviders  = getProvidersByGroupId(tipGroping[i]);
			
			childDataItem = new ArrayList<Map<String, String>>();
			for (String provider : myProviders) {
				map = new HashMap<String, String>();
				map.put("providerName", provider);
				childDataItem.add(map);
			}
			childData.add(childDataItem);
		}

		// массив имен атрибутов, из которых берутся данные
		String[] childFrom = new String[] { "providerName" };
		// массив ID view-компонентов, в которые будут вставлять данные
		int[] childTo = new int[] { android.R.id.text1 };

		// создаем адаптер
		SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(
				this, groupData, android.R.layout.simple_expandable_list_item_1,
				groupFrom, groupTo, childData,
				android.R.layout.simple_list_item_1, childFrom, childTo);
		
		// The adapter reads from groupData and childData, which are built here for each call.
		groupsProviders.setAdapter(adapter);
	}
	
	/**
	 * Returns the names of the profile's providers with the given tid, and appends the name and id
	 * arrays to providersNames and providersID as a side effect.
	 */
	public String[] getProvidersByGroupId(int groupID){
		SQLiteDatabase db = (new DataBase(EditServises.this)).getReadableDatabase();
		String where1 = "profileID="+editableProfileID+" AND tid="+ groupID;		
		Cursor crsr = db.query("CONFIG", new String[] {"pname", "pid"}, where1, null, null, null, null);
		
		// Arrays are sized by the row count, so a group with no providers yields empty arrays and
		// an empty list section.
		String[] providerNama =  new String[crsr.getCount()];
		String[] providerID =  new String[crsr.getCount()];
		
		int n = 0;
		if (crsr.moveToFirst()) {			
			do
			{
				// Column 0 is pname and column 1 is pid, in the order of the projection above.
				providerNama[n] = crsr.getString(0);
				providerID[n] = crsr.getString(1);
				n++;
			}while (crsr.moveToNext());
		}
		
		providersNames.add(providerNama);
		providersID.add(providerID);	
		crsr.close();
		db.close();
		return providerNama;
	}
	
	/**
	 * Set by the child click and group long press, and read by onCreateDialog and onPrepareDialog.
	 */
	public int groupSelected, providerSelected;
	
	/**
	 * Returns the comission column of the profile's SETTINGS row, used as the spinner position: 0
	 * for standard, 1 for personal.
	 */
	public int comissionIsSet() {
	    SQLiteDatabase db = (new DataBase(EditServises.this)).getReadableDatabase();
	    Cursor c1 = db.query("SETTINGS", null,"profileID="+ editableProfileID, null, null, null, null);
									
	    // The profile must have a SETTINGS row; with none the cursor has no current row and getInt
	    // fails.
	    c1.moveToFirst();
	    int nameColIndex = c1.getColumnIndex("comission");

	    int comission = c1.getInt(nameColIndex);
		
		c1.close();
		db.close();
		return comission;
	}
	
}
