/*
 * Shows the onboarding pages in a ViewPager2 and drives one button whose label and action depend
 * on whether the current page is the last. Swipes and clicks both move the pager, and the
 * page-change callback relabels the button on each move. onNextClick either advances one page or,
 * on the last page, records in SP that the first launch is over and asks the hosting MainActivity
 * to close onboarding.
 */
package com.lorrirex.client.presentation.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.lorrirex.client.R;
import com.lorrirex.client.activities.MainActivity;
import com.lorrirex.client.presentation.onboarding.widget.OnboardingAdapter;
import com.lorrirex.client.utils.SP;

/**
 * First-launch pages of OnboardingAdapter, swiped or stepped through with the button. The button
 * on the last page marks the first launch done and hands over to MainActivity.closeOnboarding.
 */
public class OnboardingFragment extends Fragment {

    private ViewPager2 mPager;
    private Button mNextButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding, container, false);

        mPager = view.findViewById(R.id.onboarding_pager);
        mPager.setAdapter(new OnboardingAdapter(requireContext()));
        mPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updateButton(position);
            }
        });

        mNextButton = view.findViewById(R.id.onboarding_next_button);
        mNextButton.setOnClickListener(v -> onNextClick());
        // Sets the label for the starting page here rather than waiting for the callback.
        updateButton(mPager.getCurrentItem());

        return view;
    }

    private boolean isLastPage(int position) {
        // With three pages the last index is 2; an adapter with no items gives -1, so no position
        // then counts as last.
        return position == mPager.getAdapter().getItemCount() - 1;
    }

    private void updateButton(int position) {
        mNextButton.setText(isLastPage(position) ? R.string.onboarding_start : R.string.onboarding_next);
    }

    private void onNextClick() {
        int position = mPager.getCurrentItem();
        if (isLastPage(position)) {
            // Written before the screen closes, so a later launch skips onboarding.
            SP.setNotFirstLaunch(requireContext());
            ((MainActivity) requireActivity()).closeOnboarding();
        } else {
            mPager.setCurrentItem(position + 1);
        }
    }
}
