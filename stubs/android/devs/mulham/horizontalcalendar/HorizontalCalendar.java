/*
 * Stand-in for HorizontalCalendar (a view library not served here): a horizontally scrolling
 * strip of days, from the range's start date through its end date, put into the ViewGroup with
 * the id given to the Builder. Tapping a day selects it and reports it to the calendar listener.
 * The start date is selected at first.
 */
package devs.mulham.horizontalcalendar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import devs.mulham.horizontalcalendar.utils.HorizontalCalendarListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public final class HorizontalCalendar {

    private static final int SELECTED_BACKGROUND = Color.rgb(0xBB, 0xDE, 0xFB);

    private final List<Calendar> days = new ArrayList<>();
    private final List<TextView> dayViews = new ArrayList<>();
    private HorizontalCalendarListener calendarListener;

    private HorizontalCalendar(ViewGroup host, Calendar startDate, Calendar endDate, int datesNumberOnScreen) {
        Context context = host.getContext();
        DayStrip strip = new DayStrip(context, datesNumberOnScreen);
        SimpleDateFormat format = new SimpleDateFormat("MMM\nd\nEEE", Locale.getDefault());

        Calendar day = (Calendar) startDate.clone();
        while (dayNumber(day) <= dayNumber(endDate)) {
            final int position = days.size();
            days.add((Calendar) day.clone());

            TextView dayView = new TextView(context);
            dayView.setText(format.format(day.getTime()));
            dayView.setGravity(Gravity.CENTER);
            dayView.setTextColor(Color.BLACK);
            int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
            dayView.setPadding(padding, padding, padding, padding);
            dayView.setOnClickListener(v -> onDayClicked(position));
            strip.row.addView(dayView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dayViews.add(dayView);

            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        host.addView(strip, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The range's start date is selected at first in this stub. The library selects the
        // current date by default unless a default selected date is set on the Builder, and this
        // Builder has no such option.
        if (!days.isEmpty()) {
            showSelected(0);
        }
    }

    public HorizontalCalendarListener getCalendarListener() {
        return calendarListener;
    }

    public void setCalendarListener(HorizontalCalendarListener calendarListener) {
        this.calendarListener = calendarListener;
    }

    private void onDayClicked(int position) {
        showSelected(position);
        if (calendarListener != null) {
            // A copy, so the listener may keep and change it.
            calendarListener.onDateSelected((Calendar) days.get(position).clone(), position);
        }
    }

    private void showSelected(int position) {
        for (int i = 0; i < dayViews.size(); i++) {
            TextView dayView = dayViews.get(i);
            dayView.setSelected(i == position);
            dayView.setBackgroundColor(i == position ? SELECTED_BACKGROUND : Color.TRANSPARENT);
        }
    }

    /** Counts calendar days, so dates compare whatever their time of day. */
    private static int dayNumber(Calendar date) {
        return date.get(Calendar.YEAR) * 400 + date.get(Calendar.DAY_OF_YEAR);
    }

    /** Scrolls the row of days; each day is as wide as the strip over the days on screen. */
    private static final class DayStrip extends HorizontalScrollView {

        final LinearLayout row;
        private final int datesNumberOnScreen;
        private int dayWidth;

        DayStrip(Context context, int datesNumberOnScreen) {
            super(context);
            this.datesNumberOnScreen = datesNumberOnScreen;
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec) / datesNumberOnScreen;
            if (width > 0 && width != dayWidth) {
                dayWidth = width;
                for (int i = 0; i < row.getChildCount(); i++) {
                    View dayView = row.getChildAt(i);
                    dayView.getLayoutParams().width = width;
                    dayView.forceLayout();
                }
                row.forceLayout();
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public static final class Builder {

        private final ViewGroup host;
        private Calendar startDate;
        private Calendar endDate;
        private int datesNumberOnScreen = 5;

        public Builder(Activity activity, int viewId) {
            // This stub adds a new strip of days inside the view with that id. The library instead
            // takes that view to be its own calendar view, declared in the layout.
            this.host = activity.findViewById(viewId);
        }

        public Builder range(Calendar startDate, Calendar endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
            return this;
        }

        public Builder datesNumberOnScreen(int datesNumberOnScreen) {
            this.datesNumberOnScreen = datesNumberOnScreen;
            return this;
        }

        public HorizontalCalendar build() {
            return new HorizontalCalendar(host, startDate, endDate, datesNumberOnScreen);
        }
    }
}
