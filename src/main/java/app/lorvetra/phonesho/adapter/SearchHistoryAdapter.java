/*
 * Lists past search queries held in a HashSet and reports clicks by position; the listener has to
 * turn that position back into a query through the same history.toArray() order. setHistory adds a
 * query and redraws the whole list.
 */
package app.lorvetra.phonesho.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.lorvetra.phonesho.R;

import java.util.HashSet;

/**
 * Past searches, in the order of history.toArray(), the order the click listener reads them in.
 */
public class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.HistoryViewHolder> {
    HashSet<String> history;
    OnHistoryClickListener listener;

    public SearchHistoryAdapter(HashSet<String> history, OnHistoryClickListener listener) {
        this.history = history;
        this.listener = listener;
    }

    /**
     * A query already in the set changes nothing but still triggers a redraw. Adding can also move
     * other queries in the set's order, which is why every row is refreshed.
     */
    public void setHistory(String query) {
        history.add(query);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_search_history_item, parent, false);
        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
        // The set is copied to an array on every bind, in set order.
        holder.txtQuery.setText((String) history.toArray()[position]);
        // The position is read when the click happens, not captured at bind time.
        holder.itemView.setOnClickListener(view -> listener.onHistoryClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return history.size();
    }

    public interface OnHistoryClickListener {
        void onHistoryClick(int position);
    }

    public static class HistoryViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtQuery;

        public HistoryViewHolder(@NonNull View itemView) {
            super(itemView);
            txtQuery = itemView.findViewById(R.id.text_search_history);
        }
    }
}
