/*
 * Lists the operators of one category, read from the CONFIG table for the current profile and the
 * "tid" extra, and opens payForm with the chosen operator's pid. If the query returns no rows, the
 * activity finishes and shows a toast.
 */
package zaldania.app.terminal.SetPayment;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import zaldania.app.terminal.BaseActivity;
import zaldania.app.terminal.R;
import zaldania.app.terminal.Utils.DataBase;

public class selectProviders  extends BaseActivity {
    public ListView CategoryList;
    private String[] pid;
    private String groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityTitle(getString(R.string.MAIN_MENU_LABEL1));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category);
        CategoryList = (ListView) findViewById(R.id.CategoryList);
        // Missing "tid" defaults to 0; the value becomes text for the where clause.
        groupId=String.valueOf(getIntent().getIntExtra("tid",0));
        DataBase dbHelper = new DataBase(selectProviders.this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String whereClause;
        whereClause = "profileID=" + currentProfileID + " AND tid=" + groupId ;

        Cursor cursor = db.query("CONFIG", new String[]{"pname", "pid"}, whereClause, null, null, null, null);
        Log.d("TAG", "onCreate: currentProfileID = " + currentProfileID );
        // Both arrays are sized to the row count and filled in the same order, so a list position
        // indexes name and pid alike.
        String[] group = new String[cursor.getCount()];
        pid = new String[cursor.getCount()];
        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                group[i] = cursor.getString(0);
                pid[i] = cursor.getString(1);
                cursor.moveToNext();
            }
        }else {
            // finish does not stop onCreate, so the rest of the method still runs with empty
            // arrays before the activity closes.
            finish();
            Toast.makeText(selectProviders.this,R.string.ALERT_NoAvailableServises, Toast.LENGTH_SHORT).show();
        }
        cursor.close();
        db.close();
        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, group);
        CategoryList.setAdapter(adapter2);
        CategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent tPay = new Intent(selectProviders.this, payForm.class);
                // The tapped position selects the operator id stored at the same index during the
                // query.
                tPay.putExtra("pid", pid[position]);
                startActivity(tPay);
            }
        });

    }
}
