/*
 * Displays the user's excursion orders in a RecyclerView and sends a tap on each order to the
 * screen that matches its status. The adapter owns its list and replaces it wholesale through
 * swap, which also triggers a full redraw. Holders cache their views once at creation, and bind
 * fills them from an Order. The listener set in onBindViewHolder picks an activity through
 * handleClickOnExcursion. Every launched intent carries the order id, and most also carry the
 * excursion id.
 */
package com.lorrirex.client.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.lorrirex.client.R;
import com.lorrirex.client.activities.excursion.ExcursionActivity;
import com.lorrirex.client.activities.order.CurrentAdditionalTimeActivity;
import com.lorrirex.client.activities.order.CurrentOrderActivity;
import com.lorrirex.client.activities.order.EndOrderActivity;
import com.lorrirex.client.activities.order.SearchGuideActivity;
import com.lorrirex.client.constants.ExcursionConstants;
import com.lorrirex.client.dto.Order;
import com.lorrirex.client.helpers.StatusHelper;
import com.lorrirex.client.utils.Alert;
import com.lorrirex.client.utils.GlideApp;
import com.lorrirex.client.utils.UlTagHandler;

import java.util.ArrayList;
import java.util.List;

public class MyExcursionsAdapter extends RecyclerView.Adapter<MyExcursionsAdapter.ViewHolder> {

    /**
     * Starts empty, so getItemCount is 0 until the first swap.
     */
    private List<Order> items = new ArrayList<>();
    private Context context;
    private RequestOptions options = new RequestOptions();
    /**
     * Created once from the constructor's context and reused for every holder.
     */
    private LayoutInflater inflater;

    public MyExcursionsAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Contents are copied into the adapter's own list, so later changes to the caller's list don't
     * show until the next swap; a null list clears all rows.
     */
    public void swap(List<Order> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.row_layout_my_excursion, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Order order = items.get(position);
        // The listener is reset on every bind, so a recycled holder never keeps the previous
        // order's handler.
        holder.itemView.setOnClickListener(view -> handleClickOnExcursion(order));
        holder.bind(order);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Inner rather than static, so bind can use the adapter's context and shared RequestOptions.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameLabel;
        private final TextView placeLabel;
        private final TextView priceLabel;
        private final TextView timeLabel;
        private final TextView statusLabel;
        private final TextView shortLocationLabel;
        private final TextView descriptionLabel;
        private final ImageView excursionImage;


        ViewHolder(View itemView) {
            super(itemView);
            nameLabel = itemView.findViewById(R.id.name_label);
            placeLabel = itemView.findViewById(R.id.place_label);
            priceLabel = itemView.findViewById(R.id.price_label);
            timeLabel = itemView.findViewById(R.id.excursion_time);
            // The status text goes into the view with id who_invite_label.
            statusLabel = itemView.findViewById(R.id.who_invite_label);
            shortLocationLabel = itemView.findViewById(R.id.short_location_label);
            descriptionLabel = itemView.findViewById(R.id.description_label);
            excursionImage = itemView.findViewById(R.id.excursion_image);
        }

        void bind(Order order) {
            // A null or empty name falls back to name_nullable_excursion before formatting.
            String excursionName = TextUtils.isEmpty(order.getName())
                    ? context.getString(R.string.name_nullable_excursion) : order.getName();
            // The format string receives the order id first and then the name, for example 17 and
            // "City walk".
            String name = context.getString(R.string.formatted_name_your_excursion, order.getId(), excursionName);
            nameLabel.setText(name);
            placeLabel.setText(order.getLocationName());
            priceLabel.setText(String.valueOf(order.getPrice()));

            String timeText = order.getMinutes() + " " + context.getString(R.string.minutes);
            timeLabel.setText(timeText);
            String status = StatusHelper.getStatus(context, order.getStatus());
            statusLabel.setText(status);
            shortLocationLabel.setText(order.getLocationName());
            // Descriptions are parsed as HTML, with a UlTagHandler passed for tags the framework
            // parser does not handle. A null or empty description sets "", so a recycled row shows
            // no stale text.
            descriptionLabel.setText(TextUtils.isEmpty(order.getDescription()) ? ""
                    : Html.fromHtml(order.getDescription(), null, new UlTagHandler()));
            // The request uses the image view's own context and sets no placeholder or error
            // image.
            GlideApp.with(excursionImage.getContext())
                    .load(order.getImageUrl())
                    .apply(options.centerCrop())
                    .into(excursionImage);
        }
    }

    /**
     * Each listed status maps to one action, and DECLINED, START_SEARCH and ACCEPTED all open the
     * guide search.
     */
    private void handleClickOnExcursion(Order order) {
        // Statuses not listed here match no case, and the tap does nothing.
        switch (order.getStatus()) {
            case ExcursionConstants.PREPARE:
                goToPrepareExcursion(order.getExcursionID(), order.getId());
                break;
            case ExcursionConstants.DECLINED:
            case ExcursionConstants.START_SEARCH:
            case ExcursionConstants.ACCEPTED:
                goToSearchGuide(order.getExcursionID(), order.getId());
                break;
            case ExcursionConstants.STARTED:
                goToCurrentExcursion(order.getExcursionID(), order.getId());
                break;
            // ENDED passes true as additionTime, while the two additional-time end states below
            // pass false.
            case ExcursionConstants.ENDED:
                goToEndExcursion(order.getId(), order.getPrice(), order.getName(), order.isRatedByUser(), true);
                break;
            // An order waiting on extra time opens no screen; the user sees only a dialog.
            case ExcursionConstants.ORDER_ADDITIONAL_TIME:
                Alert.showDialog(context, context.getString(R.string.ordered_extra_time), context.getString(R.string.wait_guide_answer));
                break;
            case ExcursionConstants.STARTED_ADDITIONAL_TIME:
                goToAdditionalExcursion(order.getExcursionID(), order.getId());
                break;
            case ExcursionConstants.ENDED_ADDITIONAL_TIME:
            case ExcursionConstants.DECLINED_ADDITIONAL_TIME:
                goToEndExcursion(order.getId(), order.getPrice(), order.getName(), order.isRatedByUser(), false);
                break;
        }
    }

    private void goToPrepareExcursion(int excursionId, int orderID) {
        context.startActivity(new Intent(context, ExcursionActivity.class)
                .putExtra("id", excursionId)
                .putExtra("orderID", orderID));
    }

    private void goToSearchGuide(int excursionId, int orderID) {
        context.startActivity(new Intent(context, SearchGuideActivity.class)
                .putExtra("id", excursionId)
                .putExtra("orderID", orderID));
    }

    private void goToCurrentExcursion(int excursionId, int orderID) {
        context.startActivity(new Intent(context, CurrentOrderActivity.class)
                .putExtra("id", excursionId)
                .putExtra("orderID", orderID));
    }

    private void goToAdditionalExcursion(int excursionId, int orderID) {
        context.startActivity(new Intent(context, CurrentAdditionalTimeActivity.class)
                .putExtra("id", excursionId)
                .putExtra("orderID", orderID));
    }

    /**
     * EndOrderActivity receives the order id under "orderID" and no excursion id, unlike the other
     * screens.
     */
    private void goToEndExcursion(int id, double price, String excursionName, boolean rated, boolean additionTime) {
        context.startActivity(new Intent(context, EndOrderActivity.class)
                .putExtra("orderID", id)
                .putExtra("price", price)
                .putExtra("name", excursionName)
                .putExtra("rated", rated)
                .putExtra("additionTime", additionTime));
    }
}
