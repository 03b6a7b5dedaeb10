/*
 * Supplies rows for a list of content categories, one label per row, and highlights the row at the
 * selected index in orange with white text while every other row is white with black text. Each
 * inflated row keeps its label in a holder stored as the view tag, so recycled rows skip the
 * lookup. Callers move the highlight with setSelectedPosition; rows already on screen only change
 * colour once the list binds them again, for example after notifyDataSetChanged.
 */
package com.meltario.freeway.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.catalog.CatalogWebDataModel;

import java.util.List;

public class CategoryListAdapter extends BaseAdapter {
    private List<CatalogWebDataModel.ContentCategory> categories;
    private Context context;
    private int itemCount = 0;
    /**
     * Starts at 0, so the first category is highlighted until a caller picks another index.
     */
    private int selectedPosition = 0;
    private CatalogManager settingsHelper = ServiceLocator.get(CatalogManager.class);


    public CategoryListAdapter(Context a_, List<CatalogWebDataModel.ContentCategory> categories_) {
        context = a_;
        categories = categories_;
        itemCount = categories.size();
    }

    @Override
    public int getCount() {
        return(categories == null) ? 0 :categories.size();
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CategoryViewHolder holder = null;
        // Only a freshly inflated row gets a new holder; a recycled row already carries its holder
        // in the tag.
        if(convertView ==null){
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_category, parent, false);
            holder = new CategoryViewHolder();
            holder.label =(TextView)convertView.findViewById(R.id.tv_category_name);
            convertView.setTag(holder);
        }else {
            holder = (CategoryViewHolder) convertView.getTag();
        }
       holder.label.setText(categories.get(position).getName());


        // Both branches set both colours because a recycled row may still show another position's
        // colours; a row that was highlighted at index 0 and is reused for index 3 is reset to
        // white and black here.
        if (position == selectedPosition) {
            holder.label.setBackgroundColor(context.getResources().getColor(R.color.orange));
            holder.label.setTextColor(context.getResources().getColor(R.color.white));
        }else{
            holder.label.setBackgroundColor(context.getResources().getColor(R.color.white));
            holder.label.setTextColor(context.getResources().getColor(R.color.black));
        }

        return convertView;
    }

    public void setSelectedPosition(int position) {
        // Stores the index only and redraws nothing itself.
        selectedPosition = position;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    private class CategoryViewHolder {
        TextView label;
    }


}
