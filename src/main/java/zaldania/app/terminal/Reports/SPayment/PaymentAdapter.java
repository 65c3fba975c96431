/*
 * Shows a list of payment records in a RecyclerView, where a null entry in the list is drawn as a
 * spinning progress row instead of a payment card. The constructor adds a scroll listener that
 * calls the registered ILoadMore callback when the last visible row comes within five rows of the
 * end, and then sets a loading flag. The flag stays set until setLoaded is called, so the owner
 * must call setLoaded after appending rows or no further loads fire. Taps on payment rows go to
 * the supplied click listener with the row's adapter position.
 */
package zaldania.app.terminal.Reports.SPayment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import zaldania.app.terminal.R;

public class PaymentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int VIEW_TYPE_ITEM = 0, VIEW_TYPE_LOADING = 1;
    private RecyclerViewClickListener listener;
    List<PaymentItem> items;
    Activity activity;

    //Load more
    ILoadMore loadMore;
    /**
     * Set when a load is triggered and cleared only by setLoaded; while true, scrolling never
     * triggers another load.
     */
    boolean isLoading;
    int visibleThreshold = 5, lastVisibleItem, totalItemCount;

    public PaymentAdapter(RecyclerView recyclerView, Activity activity, RecyclerViewClickListener listener , List<PaymentItem> items) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;

        // The RecyclerView must already have a LinearLayoutManager. Any other layout manager fails
        // the cast, and a missing one makes onScrolled throw.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // Triggers when the item count is at most the last visible position plus five;
                // with 20 items, last visible position 15 gives 20 <= 20 and loads, while 14 gives
                // 20 <= 19 and does not.
                if(!isLoading && totalItemCount <= (lastVisibleItem+visibleThreshold)){
                    if(loadMore!=null){
                        // Posted rather than called directly, so the callback runs after the
                        // current scroll pass and can change the list and notify the adapter
                        // there.
                        recyclerView.post(() -> loadMore.onLoadMore());
                    }
                    // Set even when no callback is registered, so later scrolls stay quiet until
                    // setLoaded is called.
                    isLoading=true;
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // A null list entry marks the loading row; every other entry is bound as a payment card.
        return items.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setLoadMore(ILoadMore loadMore) {
        this.loadMore = loadMore;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView statusPic;
        public TextView account;
        public TextView time;
        public TextView fromSum;
        public TextView toSum;

        public  ItemViewHolder(View itemView) {
            super(itemView);
            statusPic = (ImageView) itemView.findViewById(R.id.SentPayments_Statusimage);
            account = (TextView) itemView.findViewById(R.id.SentPayments_Account);
            time = (TextView) itemView.findViewById(R.id.SentPayments_TIme);
            fromSum = (TextView) itemView.findViewById(R.id.SentPayments_SumFrom);
            toSum = (TextView) itemView.findViewById(R.id.SentPayments_SumTo);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while the row is being removed or
            // before layout, so the listener may receive -1.
            listener.onClick(view, getAdapterPosition());
        }
    }

    class LoadingViewHolder extends  RecyclerView.ViewHolder{
        public ProgressBar progressbar;
        public LoadingViewHolder(View itemView){
            super(itemView);
            progressbar = (ProgressBar)itemView.findViewById(R.id.progressBar);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(activity).inflate(R.layout.sent_payments_card, parent, false);
            return new ItemViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_loading,parent,false);
            return new LoadingViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof ItemViewHolder){
            ItemViewHolder holder1 = (ItemViewHolder)holder;
            // The status value is used directly as a drawable resource id.
            holder1.statusPic.setImageResource(items.get(position).getStatus());
            holder1.time.setText(items.get(position).getTime());
            holder1.fromSum.setText(items.get(position).getFromSum());
            holder1.toSum.setText(items.get(position).getToSum());
            // The account text may hold several parts separated by ';' and only the first is
            // shown; "abc;123" shows "abc", and text with no ';' is shown whole.
            String[] txtAccount = items.get(position).getAccount().split(";");
            holder1.account.setText(txtAccount[0]);
        } else if(holder instanceof  LoadingViewHolder){
            LoadingViewHolder holder1 = (LoadingViewHolder)holder;
            holder1.progressbar.setIndeterminate(true);
        }
    }

    /**
     * Re-arms the scroll trigger; call it after the newly loaded rows have been added.
     */
    public void setLoaded(){
        isLoading = false;
    }

    public interface RecyclerViewClickListener {
        void onClick(View v, int position);
    }
}
