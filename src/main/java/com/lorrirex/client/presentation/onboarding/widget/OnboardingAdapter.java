/*
 * Feeds a RecyclerView the fixed onboarding pages, each an image, a title and a text held as
 * resource ids. The constructor snapshots the Page enum's values, getItemCount returns their count
 * and onBindViewHolder hands the page at that position to its holder, so enum order is display
 * order and adding a constant adds a page. Each ViewHolder finds its three views once when its row
 * is inflated and then only swaps resource ids into them on bind.
 */
package com.lorrirex.client.presentation.onboarding.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrirex.client.R;

public class OnboardingAdapter extends RecyclerView.Adapter<OnboardingAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    private Page[] mItems;

    public OnboardingAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
        mItems = Page.values();
    }

    @NonNull
    @Override
    public OnboardingAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_onboardoing, parent, false);
        return new OnboardingAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OnboardingAdapter.ViewHolder holder, int position) {
        holder.bind(mItems[position]);
    }

    @Override
    public int getItemCount() {
        return mItems.length;
    }

    /**
     * Position 0 shows FIRST, 1 SECOND and 2 THIRD, the order values() returns.
     */
    private enum Page {
        FIRST(R.drawable.onboarding_first_page,
                R.string.first_title,
                R.string.first_text),
        SECOND(R.drawable.onboarding_second_page,
                R.string.second_title,
                R.string.second_text),
        THIRD(R.drawable.onboarding_third_page,
                R.string.third_title,
                R.string.third_text);

        int image;
        int title;
        int text;

        Page(int image, int title, int text) {
            this.image = image;
            this.title = title;
            this.text = text;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView image;
        private TextView title;
        private TextView text;

        ViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.onboarding_image);
            title = v.findViewById(R.id.onboarding_title);
            text = v.findViewById(R.id.onboarding_text);
        }

        /**
         * setText with an int takes a string resource id, so the text is resolved against the
         * current locale.
         */
        private void bind(OnboardingAdapter.Page page) {
            image.setImageResource(page.image);
            title.setText(page.title);
            text.setText(page.text);
        }
    }
}
