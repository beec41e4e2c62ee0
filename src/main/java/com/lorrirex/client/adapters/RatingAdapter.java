/*
 * Displays a list of RatingBean reviews, each as a card with the tourist's name, a formatted date,
 * a star rating and a comment.
 */
package com.lorrirex.client.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrirex.client.R;
import com.lorrirex.client.dto.RatingBean;
import com.lorrirex.client.utils.DateTimeUtils;

import java.util.ArrayList;

public class RatingAdapter extends RecyclerView.Adapter<RatingAdapter.ViewHolder> {

    /**
     * Held by reference, so getItemCount tracks the caller's list.
     */
    private ArrayList<RatingBean> ratings;

    public RatingAdapter(ArrayList<RatingBean> ratings) {
        this.ratings = ratings;
    }

    @Override
    public int getItemCount() {
        return ratings.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_layout_rating, viewGroup, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Together with getItemViewType returning the position, this ties each holder to one row:
        // no two positions share a view type, and holders are not returned to the pool.
        viewHolder.setIsRecyclable(false);
        viewHolder.bind(ratings.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so onCreateViewHolder runs for every row; for
        // example, 50 ratings create 50 holders.
        return position;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView touristName;
        TextView date;
        RatingBar ratingBar;
        TextView comment;

        ViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            touristName = itemView.findViewById(R.id.tourist_name);
            date = itemView.findViewById(R.id.date);
            ratingBar = itemView.findViewById(R.id.excursion_rating);
            comment = itemView.findViewById(R.id.comment);
        }

        void bind(RatingBean bean) {
            touristName.setText(bean.getName());
            date.setText(DateTimeUtils.millisecondsToDateTimeV4(bean.getDate()));
            // getRating is cast to float because RatingBar.setRating takes a float.
            ratingBar.setRating((float) bean.getRating());
            comment.setText(bean.getComment());
        }
    }
}
