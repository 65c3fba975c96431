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

/**
 * Entry screen listing the report types. Each row opens its own activity.
 */
public class ReportsMenu extends BaseActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// As in the other reports, the title is set before super.onCreate so BaseActivity picks it
		// up.
		setActivityTitle(getString(R.string.REPORT_MENU_TITLE));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);

		ListView ListMenu = (ListView)findViewById(R.id.list_list);
		// The order rows are added here must match the case numbers in onItemClick. Inserting or
		// removing a row shifts every screen after it.
		ArrayList<ElementsMask> listElement= new ArrayList<>();

		 ElementsMask navigate_kassa = new ElementsMask();
	        navigate_kassa.setTextName(getString(R.string.REPORT_MENU_LABEL0));
	        navigate_kassa.setImgName(R.drawable.m_payments);
	        listElement.add(navigate_kassa);

	        ElementsMask app_kassa = new ElementsMask();
	        app_kassa.setTextName(getString(R.string.REPORT_MENU_LABEL1));
	        app_kassa.setImgName(R.drawable.m_balance);
	        listElement.add(app_kassa);

	        ElementsMask print_check = new ElementsMask();
	        print_check.setTextName(getString(R.string.REPORT_MENU_LABEL2));
	        print_check.setImgName(R.drawable.m_search);
	        listElement.add(print_check);

	        ElementsMask reports = new ElementsMask();
	        reports.setTextName(getString(R.string.REPORT_MENU_LABEL3));
	        reports.setImgName(R.drawable.m_daylireport);
	        listElement.add(reports);

		    ElementsMask transf = new ElementsMask();
		    transf.setTextName(getString(R.string.REPORT_MENU_LABEL4));
		    transf.setImgName(R.drawable.m_oborot_period);
		    listElement.add(transf);

		ElementsMask paymentCash = new ElementsMask();
		paymentCash.setTextName(getString(R.string.REPORT_MENU_LABEL5));
		paymentCash.setImgName(R.drawable.m_history_report);
		listElement.add(paymentCash);

			ElementsMask accounts = new ElementsMask();
			accounts.setTextName(getString(R.string.REPORT_MENU_MyIncome));
			accounts.setImgName(R.drawable.m_reward);
			listElement.add(accounts);

			ElementsMask accCom = new ElementsMask();
			accCom.setTextName(getString(R.string.REPORT_MENU_AcCom));
			accCom.setImgName(R.drawable.m_accom);
			listElement.add(accCom);

		listAdapter adapter = new listAdapter(this, listElement);
		ListMenu.setAdapter(adapter);

		ListMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

						// The position maps to the list order above. A position with no case does
						// nothing.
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
     * Menu row data: a label and a drawable resource id.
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

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each row is inflated fresh without reusing convertView. This is fine for this fixed
			// list of eight entries.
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

			return i;
		}
	}
}
