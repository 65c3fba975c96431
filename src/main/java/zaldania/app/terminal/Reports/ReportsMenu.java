/*
 * Shows the reports menu as a list of eight icon-and-label entries and opens the matching report
 * screen when one is tapped. Entries are added to listElement in a fixed order, and the click
 * handler maps the tapped position to an activity by that same order. Adding, removing or moving
 * an entry needs the same change in both places. ElementsMask holds one entry's label and drawable
 * id, and listAdapter inflates pic_text_list rows from them.
 */
package zaldania.app.terminal.Reports;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import zaldania.app.terminal.BaseActivity;
import zaldania.app.terminal.R;

public class ReportsMenu extends BaseActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setActivityTitle(getString(R.string.REPORT_MENU_TITLE));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);

		ListView ListMenu = (ListView)findViewById(R.id.list_list);
		// The index of each entry in this list is the position the click switch reads; for example
		// the fifth entry, index 4, opens PeriodReport in case 4.
		ArrayList<ElementsMask> listElement= new ArrayList<>();

		 ElementsMask paymentsList = new ElementsMask();
	        paymentsList.setTextName(getString(R.string.REPORT_MENU_LABEL0));
	        paymentsList.setImgName(R.drawable.m_payments);
	        listElement.add(paymentsList);

	        ElementsMask balance = new ElementsMask();
	        balance.setTextName(getString(R.string.REPORT_MENU_LABEL1));
	        balance.setImgName(R.drawable.m_balance);
	        listElement.add(balance);

	        ElementsMask searchPayment = new ElementsMask();
	        searchPayment.setTextName(getString(R.string.REPORT_MENU_LABEL2));
	        searchPayment.setImgName(R.drawable.m_search);
	        listElement.add(searchPayment);

	        ElementsMask dayliReport = new ElementsMask();
	        dayliReport.setTextName(getString(R.string.REPORT_MENU_LABEL3));
	        dayliReport.setImgName(R.drawable.m_daylireport);
	        listElement.add(dayliReport);

		    ElementsMask periodReport = new ElementsMask();
		    periodReport.setTextName(getString(R.string.REPORT_MENU_LABEL4));
		    periodReport.setImgName(R.drawable.m_oborot_period);
		    listElement.add(periodReport);

		ElementsMask paymentCash = new ElementsMask();
		paymentCash.setTextName(getString(R.string.REPORT_MENU_LABEL5));
		paymentCash.setImgName(R.drawable.m_history_report);
		listElement.add(paymentCash);

			ElementsMask dealerRewards = new ElementsMask();
			dealerRewards.setTextName(getString(R.string.REPORT_MENU_MyIncome));
			dealerRewards.setImgName(R.drawable.m_reward);
			listElement.add(dealerRewards);

			ElementsMask accCom = new ElementsMask();
			accCom.setTextName(getString(R.string.REPORT_MENU_AcCom));
			accCom.setImgName(R.drawable.m_accom);
			listElement.add(accCom);

		listAdapter adapter = new listAdapter(this, listElement);
		ListMenu.setAdapter(adapter);

		ListMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

						// A position outside 0 to 7 matches no case and does nothing; with eight
						// entries every tap falls inside that range.
						switch (position) {
							case 0:
			                startActivity(new Intent(ReportsMenu.this, PaymentsList.class));
			      			break;

							case 1:
			                startActivity(new Intent(ReportsMenu.this, Balance.class));
			                break;

							case 2:
			                startActivity(new Intent(ReportsMenu.this, SearchPayment.class));
			                break;

		                    case 3:
		                        startActivity(new Intent(ReportsMenu.this, DayliReport.class));
		                        break;

		                    case 4:
		                        startActivity(new Intent(ReportsMenu.this, PeriodReport.class));
		                        break;

							case 5:
								startActivity(new Intent(ReportsMenu.this, CashHistory.class));
								break;

							case 6:
			                startActivity(new Intent(ReportsMenu.this, DealerRewards.class));
			                break;

							case 7:
			                startActivity(new Intent(ReportsMenu.this, AccumComission.class));
			                break;
					    }
					}
				});
	}

    /**
     * One menu entry: its label text and a drawable resource id, which the adapter passes to
     * setImageResource.
     */
    public class ElementsMask {
        private String txtName;
        private int imgName;

        public void setTextName(String txt) { txtName = txt; }
        public String getTxtName() { return txtName; }
        public void setImgName(int resImg) { imgName = resImg; }
        public int getImgName() { return imgName; }
    }

	public class listAdapter extends BaseAdapter {
		private final Context context;
		private final ArrayList<ElementsMask> values;

		public listAdapter(Context context, ArrayList<ElementsMask> values) {

			this.context = context;
			this.values = values;
		}

		/**
		 * Each call inflates a new pic_text_list row and fills its text and icon from the entry at
		 * position i.
		 */
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.pic_text_list, viewGroup, false);

			TextView sign = (TextView) rowView.findViewById(R.id.PicText_Text);
			ImageView icon = (ImageView) rowView.findViewById(R.id.PicText_Image);

			sign.setText(values.get(i).getTxtName());
			icon.setImageResource(values.get(i).getImgName());

			return rowView;
		}

		@Override
		public int getCount() {
			return values.size();
		}

		@Override
		public Object getItem(int i) {
			return values.get(i);
		}

		@Override
		public long getItemId(int i) {

			// Ids are just positions in the fixed entry list.
			return i;
		}
	}
}
