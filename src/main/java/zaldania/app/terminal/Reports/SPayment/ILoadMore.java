package zaldania.app.terminal.Reports.SPayment;

/*
 * Called by the adapter when the list is scrolled close to its end
 */

public interface ILoadMore {
    /**
     * Fires at most once per loading cycle; the adapter waits for setLoaded() before calling
     * again.
     */
    void onLoadMore();
}
