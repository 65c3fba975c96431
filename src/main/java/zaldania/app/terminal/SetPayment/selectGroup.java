/*
 * Shows a fixed list of payment categories and also lets the user search operators by name.
 * Tapping a category opens selectProviders with that category's id in the "tid" extra. While the
 * search action is expanded, the list instead shows operator names from the CONFIG table, and a
 * tap opens payForm with the matching "pid". The click handler picks its mode by checking whether
 * the list's current adapter is the category adapter. The isSearchExpanded flag lets queries
 * replace the list only while search is open.
 */
package zaldania.app.terminal.SetPayment;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import java.util.List;

import zaldania.app.terminal.BaseActivity;
import zaldania.app.terminal.R;
import zaldania.app.terminal.Utils.DataBase;

public class selectGroup extends BaseActivity {

    public ListView CategoryList;
    public String[] groups;
    public int[] group_id;
    private boolean isSearchExpanded = false;
    ArrayAdapter<String> groupAdapter;
    /**
     * Operator ids from the latest search, in the same order as the displayed names; rebuilt on
     * every query.
     */
    List<String> pid;
    List<String> grid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityTitle(getString(R.string.MAIN_MENU_LABEL1));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category);
        CategoryList = (ListView) findViewById(R.id.CategoryList);
        // Parallel to groups by index, so both arrays need the same length and order; the seventh
        // label maps to id 10, not 7.
        group_id = new int[]{1, 2, 3, 4, 5, 6, 10, 8, 9, 12, 13,14};
        groups = new String[]{
                getString(R.string.SETPAYMENT_MENU_LABEL1),
                getString(R.string.SETPAYMENT_MENU_LABEL2),
                getString(R.string.SETPAYMENT_MENU_LABEL3),
                getString(R.string.SETPAYMENT_MENU_LABEL4),
                getString(R.string.SETPAYMENT_MENU_LABEL5),
                getString(R.string.SETPAYMENT_MENU_LABEL6),
                getString(R.string.SETPAYMENT_MENU_LABEL7),
                getString(R.string.SETPAYMENT_MENU_LABEL8),
                getString(R.string.SETPAYMENT_MENU_LABEL9),
                getString(R.string.SETPAYMENT_MENU_LABEL10),
                getString(R.string.SETPAYMENT_MENU_LABEL11),
                getString(R.string.SETPAYMENT_MENU_LABEL12),

        };

        groupAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, groups);

        CategoryList.setAdapter(groupAdapter);
        CategoryList.setOnItemClickListener((parent, v, position, id) -> {
            // The category adapter being installed means category mode; any other adapter is a
            // search result list whose rows match pid.
            if (CategoryList.getAdapter() == groupAdapter) {
                Intent tPay = new Intent(selectGroup.this, selectProviders.class);
                Log.d("TAG", group_id[position] + "");
                tPay.putExtra("tid", group_id[position]);
                startActivity(tPay);
            } else {
                // Relies on pid having been filled by the same loadOperators call that built the
                // displayed list.
                String id2 = pid.get(position);
                Intent tPay = new Intent(selectGroup.this, payForm.class);
                tPay.putExtra("pid", id2);
                startActivity(tPay);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);

        MenuItem item = menu.findItem(R.id.action_search);


        SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Runs a new database query on every change to the search text.
                loadOperators(newText);
                return false;
            }
        });


        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Log.d("Search", "Expand");
                // Set before loading so the results replace the category list; an empty search
                // gives the pattern "%%", which lists every operator for the profile.
                isSearchExpanded = true;
                loadOperators("");
                return true; // Return true to expand action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                Log.d("Search", "Collapse");
                // Restores the category list; once the flag is cleared, later queries still
                // rebuild pid but leave the list alone.
                CategoryList.setAdapter(groupAdapter);
                isSearchExpanded = false;
                return true; // Return true to collapse action view
            }
        });

        // Return true to display menu
        return true;
    }

    private void loadOperators(String pnameS) {
        DataBase dbHelper = new DataBase(selectGroup.this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String whereClause;

        // The search text is bound through the two '?' parameters; the profile id is placed into
        // the clause as text.
        whereClause = "profileID=" + currentProfileID + " AND (pname LIKE ? OR UPPER(pname) LIKE UPPER(?))";
        // Wraps the text to match anywhere in the name; "tel" becomes "%tel%".
        String pattern = "%" + pnameS + "%";


        Cursor cursor = db.query("CONFIG", new String[]{"pname", "pid","tid"}, whereClause, new String[]{pattern, pattern}, null, null, null);
        ArrayList<String> list = new ArrayList<>();
        pid = new ArrayList<>();
        grid = new ArrayList<>();

        // Copies each row into three parallel lists so a list position indexes name, pid and tid
        // alike.
        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                list.add(cursor.getString(0));
                pid.add(cursor.getString(1));
                grid.add(cursor.getString(2));
                cursor.moveToNext();
            }
        }
        cursor.close();
        db.close();
        // Skips replacing the list when search is no longer expanded, so the category list stays
        // shown.
        if (isSearchExpanded) {
            CategoryList.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, list));
        }
    }

}
