/*
 * Shows a list of SubCategory items, each row with a title and a Picasso-loaded image, and keeps a
 * single selected row across every adapter instance through static state. A row click first
 * reports the position and image view to the listener, then, if a layout manager was registered
 * with setLayoutManager, moves the selection. Moving the selection restyles the old visible row,
 * styles the new one, and records the position together with the owning adapter. Because
 * currentSelected, layoutManager and selectedAdapter are static, onBindViewHolder re-applies the
 * selected styling from them, so rows that are scrolled in or recycled match the shared state.
 */
package app.lorvetra.phonesho.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.lorvetra.phonesho.R;
import app.lorvetra.phonesho.models.SubCategory;

import com.squareup.picasso.Picasso;

import java.util.List;

public class SubCategoryAdapter extends RecyclerView.Adapter<SubCategoryAdapter.SubCategoryViewHolder> {
    /**
     * Selected position, or -1 after deselect. It starts at 0 but only counts together with
     * selectedAdapter, which starts null, so no row is styled as selected until select runs.
     */
    private static int currentSelected;
    /**
     * Shared by every adapter; while it is null, clicks never change the selection and
     * getViewByPosition finds no view.
     */
    private static LinearLayoutManager layoutManager;
    /** The adapter whose list currentSelected belongs to. */
    private static SubCategoryAdapter selectedAdapter;
    /**
     * An empty value means each item's own getImgLink is loaded; otherwise the item's getImg is
     * appended to this prefix.
     */
    String imageUrl = "";
    List<SubCategory> subCategories;
    SubCategoryOnItemClickListener itemClickListener;
    Context context;

    public SubCategoryAdapter(List<SubCategory> subCategories, Context context, SubCategoryOnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        this.subCategories = subCategories;
        this.context = context;
        notifyDataSetChanged();
    }

    /**
     * imageUrl must not be null, because onBindViewHolder calls isEmpty on it.
     */
    public SubCategoryAdapter(List<SubCategory> subCategories, String imageUrl, Context context, SubCategoryOnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        this.subCategories = subCategories;
        this.context = context;
        this.imageUrl = imageUrl;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SubCategoryAdapter.SubCategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_sub_category_item, parent, false);
        return new SubCategoryAdapter.SubCategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SubCategoryAdapter.SubCategoryViewHolder holder, final int position) {
        final SubCategory subCategory = subCategories.get(position);
        // End margin is reset first because a recycled view keeps its old params. With 3 items the
        // pixel margins are start/end 20/0, 12/0, 12/20. A single item takes the first branch, so
        // it gets 20/0 and no end margin.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
        layoutParams.setMarginEnd(0);
        if (position == 0)
            layoutParams.setMarginStart(20);
        else if (position == getItemCount() - 1) {
            layoutParams.setMarginStart(12);
            layoutParams.setMarginEnd(20);
        } else {
            layoutParams.setMarginStart(12);
        }
        // Needed so the changed margins are applied to a view that is already laid out.
        holder.itemView.requestLayout();

        // A recycled view keeps the styling of the item it showed before.
        boolean selected = this == selectedAdapter && position == currentSelected;
        View sub_category_box = holder.itemView.findViewById(R.id.sub_category_box);
        // Elevation is in pixels and matches the 4 used by select, so a rebound row looks the same
        // as one selected directly.
        sub_category_box.setElevation(selected ? 4 : 0);
        sub_category_box.setSelected(selected);

        holder.txtSubCategoryTitle.setText(subCategory.getName());
        // Loads the item's full link when no prefix is set, otherwise prefix plus image name.
        if (imageUrl.isEmpty()) {
            Picasso.get().load(subCategory.getImgLink()).into(holder.imageView);
        } else {
            Picasso.get().load(imageUrl + subCategory.getImg()).into(holder.imageView);
        }

        // The position is the one captured at bind time. The listener runs before select, so
        // inside it getCurrentSelected still returns the previous selection.
        holder.itemView.setOnClickListener(view -> {
            itemClickListener.onItemClickListener(position, holder.imageView);

            if (layoutManager != null) {
                select(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return subCategories.size();
    }

    /**
     * Static, so the last manager registered is the one every adapter uses to find visible rows.
     */
    static public void setLayoutManager(LinearLayoutManager layoutManager) {
        SubCategoryAdapter.layoutManager = layoutManager;
    }

    // Returns the item view only while it is visible on screen
    @Nullable
    static private View getViewByPosition(int position) {
        if (layoutManager == null) return null;

        // The visible range is first to first + childCount - 1. With first 3 and 5 children that
        // is 3..7, and position 5 maps to child index 2. With no children the end is below the
        // start, so every position returns null.
        final int firstListItemPosition = layoutManager.findFirstVisibleItemPosition();
        final int lastListItemPosition = firstListItemPosition + layoutManager.getChildCount() - 1;
        if (position < firstListItemPosition || position > lastListItemPosition) {
            return null;
        } else {
            return layoutManager.getChildAt(position - firstListItemPosition);
        }
    }

    /**
     * On the first call currentSelected is still 0, so row 0 in the visible list is deselected.
     * The new position is stored even when its row is off screen, and onBindViewHolder styles it
     * once it is bound.
     */
    public void select(int position) {
        if (currentSelected >= 0) {
            deselect(currentSelected);
        }

        final View currentItem = getViewByPosition(position);
        if (currentItem != null) {
            View sub_category_box = currentItem.findViewById(R.id.sub_category_box);
            sub_category_box.setElevation(4);
            // The BACKGROUND outline makes the elevation shadow follow the box's background shape.
            sub_category_box.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            sub_category_box.setSelected(true);
        }
        currentSelected = position;
        selectedAdapter = this;
    }

    /**
     * currentSelected becomes -1 whether or not the row is visible; selectedAdapter is left as is.
     * An off-screen row is restyled as unselected when it is next bound, because its position no
     * longer matches.
     */
    static public void deselect(int position) {
        if (getViewByPosition(position) != null) {
            final View previousItem = getViewByPosition(position);
            if (previousItem != null) {
                View sub_category_box = previousItem.findViewById(R.id.sub_category_box);
                sub_category_box.setElevation(0);
                sub_category_box.setSelected(false);
            }
        }
        currentSelected = -1;

    }

    /**
     * Returns -1 after a deselect, or 0 before any select has run.
     */
    static public int getCurrentSelected() {
        return currentSelected;
    }

    public interface SubCategoryOnItemClickListener {
        void onItemClickListener(int position, View view);
    }


    /**
     * Looks up the image and title views once per inflated view; the selection box is looked up at
     * bind time instead.
     */
    public static class SubCategoryViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final TextView txtSubCategoryTitle;

        public SubCategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_sub_category);
            txtSubCategoryTitle = itemView.findViewById(R.id.textView_sub_category_title);
        }
    }
}
