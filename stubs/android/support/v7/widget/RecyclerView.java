// Stand-in for the Android support library's RecyclerView: a vertical list that creates, binds and
// shows one row per adapter item. It is a ScrollView holding a vertical LinearLayout of the rows;
// notifyDataSetChanged rebinds them at once, reusing the holder of each position while the view
// type stays the same. Nothing is recycled off screen: the lists here are short.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {

    public static final int NO_POSITION = -1;

    final LinearLayout rows;
    final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    private LinearLayoutManager layoutManager;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.rows = new LinearLayout(context);
        this.rows.setOrientation(LinearLayout.VERTICAL);
        addView(this.rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.list = null;
        }
        this.adapter = adapter;
        for (ViewHolder holder : this.holders) {
            holder.position = NO_POSITION;
        }
        this.holders.clear();
        this.rows.removeAllViews();
        if (adapter != null) {
            adapter.list = this;
            bindRows();
        }
    }

    public Adapter getAdapter() {
        return this.adapter;
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        // A null manager throws here, while the library accepts null and detaches the current
        // manager.
        layoutManager.list = this;
    }

    /** Rows never change the list's own size here, so there is nothing to skip. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    @SuppressWarnings("unchecked")
    void bindRows() {
        int count = this.adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            int viewType = this.adapter.getItemViewType(i);
            ViewHolder holder = i < this.holders.size() ? this.holders.get(i) : null;
            if (holder == null || holder.viewType != viewType) {
                if (holder != null) {
                    holder.position = NO_POSITION;
                    this.rows.removeViewAt(i);
                    this.holders.remove(i);
                }
                holder = this.adapter.onCreateViewHolder(this.rows, viewType);
                holder.viewType = viewType;
                this.rows.addView(holder.itemView, i);
                this.holders.add(i, holder);
            }
            holder.position = i;
            this.adapter.onBindViewHolder(holder, i);
        }
        while (this.holders.size() > count) {
            this.holders.remove(count).position = NO_POSITION;
            this.rows.removeViewAt(count);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A scroll asked for before the rows had a place is made once they have one.
        if (this.layoutManager != null) {
            this.layoutManager.scrollToPending();
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView list;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (this.list != null) {
                // Rows are rebound right away, while the library only marks its data as changed
                // and rebinds at the next layout pass.
                this.list.bindRows();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int viewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** The row this holder shows, or NO_POSITION once it shows none. */
        public final int getAdapterPosition() {
            // Right after notifyDataSetChanged this already gives the new position, while the
            // library gives NO_POSITION until the row has been bound again.
            return this.position;
        }
    }
}
