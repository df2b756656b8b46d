/*
 * Binds each main category to a row holding a title and a horizontal list, which is fed by a
 * SubCategoryAdapter built anew on every bind. Clicking a title or a sub-category builds a query
 * from that category's id and passes it to openSearch, which starts MainWeb with the full address
 * in the URL extra.
 */
package app.lorvetra.phonesho.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.lorvetra.phonesho.R;
import app.lorvetra.phonesho.activities.MainWeb;
import app.lorvetra.phonesho.models.MainCategory;
import app.lorvetra.phonesho.models.SubCategory;
import app.lorvetra.phonesho.utils.KeyWords;

import java.util.ArrayList;
import java.util.List;

/**
 * One row a main category: its title, then its sub-categories in a horizontal list. A pick opens
 * the store's search page for it in MainWeb.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
    /**
     * Queries are appended as they are: a main category with id 2 gives ...?main=2, and a
     * sub-category with id 22 gives ...?sub=22.
     */
    private static final String SEARCH_URL = "https://www.storefront.example/app-search.php?";
    Context context;
    List<MainCategory> mainCategories;

    /**
     * A null list (nothing cached yet) shows no rows.
     */
    public CategoryAdapter(Context context, List<MainCategory> mainCategories) {
        this.context = context;
        this.mainCategories = mainCategories == null ? new ArrayList<>() : mainCategories;
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_main_category_item, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        MainCategory mainCategory = mainCategories.get(position);
        List<SubCategory> subCategories = mainCategory.getSubCategories();
        holder.txtTitle.setText(mainCategory.getName());
        holder.txtTitle.setOnClickListener(view -> openSearch("main=" + mainCategory.getId()));

        // Each bind makes its own layout manager and sub adapter, so a recycled row holder never
        // keeps the previous category's items.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        holder.recyclerView.setLayoutManager(layoutManager);
        // subCategories is captured from this bind, so subPosition is read against the list shown
        // in this row.
        holder.recyclerView.setAdapter(new SubCategoryAdapter(subCategories, context, (subPosition, view) -> {
            // The picked item is styled in the row it was picked in.
            SubCategoryAdapter.setLayoutManager(layoutManager);
            openSearch("sub=" + subCategories.get(subPosition).getId());
        }));
    }

    /**
     * Both click paths end here; the extra is keyed by the name of KeyWords.URL.
     */
    private void openSearch(String query) {
        Intent intent = new Intent(context, MainWeb.class);
        intent.putExtra(KeyWords.URL.name(), SEARCH_URL + query);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return mainCategories.size();
    }

    /**
     * Looks up the title and the nested list once per inflated view, so each bind only sets data.
     */
    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtTitle;
        private final RecyclerView recyclerView;

        public CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            txtTitle = itemView.findViewById(R.id.text_main_category_title);
            recyclerView = itemView.findViewById(R.id.recycler_view_sub_category);
        }
    }
}
