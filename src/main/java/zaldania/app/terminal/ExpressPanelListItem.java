/*
 * Adapter that shows a fixed set of drawable thumbnails. Each item's ID is the number at the same
 * index in providerID. Each cell is one ImageView, and views are reused where the list offers one.
 */
package zaldania.app.terminal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class ExpressPanelListItem extends BaseAdapter {
	private Context mContext;
	/**
	 * providerID and mThumbIds are parallel arrays of 18 entries each, paired by index. An entry
	 * added to one must go into the other at the same position, or getItemId and getView fall out
	 * of step.
	 */
	private Integer[] providerID = {416,474,424,438,460,418,690,775,1701,1700,1703,1720,1730,755,750,759,758,3051};
	private Integer[] mThumbIds = {
			R.drawable._416, R.drawable._474, R.drawable._424,
			R.drawable._438, R.drawable._460, R.drawable._418,
			R.drawable._690, R.drawable._775, R.drawable._1701,
			R.drawable._1700, R.drawable._1703, R.drawable._1720,
			R.drawable._1730, R.drawable._755, R.drawable._750,
			R.drawable._759, R.drawable._758, R.drawable._3051,
	};

	public ExpressPanelListItem(Context c) {
		mContext = c;
	}

	public int getCount() {
		// The count comes from mThumbIds only, so providerID must be at least as long.
		return mThumbIds.length;
	}

	public Object getItem(int position) {
		// No item object is exposed, so callers identify a cell through getItemId instead.
		return null;
	}

	public long getItemId(int position) {
		return providerID[position];
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// Layout, scaling, padding and background are set only on a newly made view. A recycled
		// view keeps them, so only its image is replaced below.
		if (convertView == null) {
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setPadding(3, 3, 3, 3);
			imageView.setBackgroundResource(R.drawable.roll_bg);
		} else {
			imageView = (ImageView) convertView;
		}
		imageView.setImageResource(mThumbIds [position]);
		return imageView;
	}
}
