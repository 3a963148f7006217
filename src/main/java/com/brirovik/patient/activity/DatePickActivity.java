/*
 * Shows three wheels for year, month and day, starting at the birthday passed in the intent extra
 * "birthday" when it parses, and returns the chosen date as a "yyyy-MM-dd" string under the same
 * extra with RESULT_OK. onCreate parses the extra into fields, then the views are looked up,
 * listeners attached and data filled, in that order because each step uses what the one before
 * set. Year and month changes rerun updateDates, which rebuilds the day list for month length and
 * leap years. When the current year is chosen, updateDates also trims months and days that lie
 * after today. Wheel positions are indexes: year index 0 is 1949, and month and day index 0 are
 * the first of each.
 */
package com.brirovik.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;

import com.brirovik.util.UtilDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * 时间选择类
 */
public class DatePickActivity extends BaseActivity implements View.OnClickListener,OnWheelChangedListener {

    private WheelView mViewYear;
    private WheelView mViewMonth;
    private WheelView mViewDate;
    private Button mBtnConfirm;

    /**
     * mYearList runs from 1949 through the current year, so a year's index is the year minus 1949;
     * mMonthList is cut to the months up to now while the current year is selected.
     */
    private ArrayList<String> mYearList;
    private ArrayList<String> mMonthList;
    private ArrayList<String> mDateList;
    /**
     * The day list actually shown on mViewDate, rebuilt from the 30-entry mDateList on every
     * updateDates call.
     */
    private ArrayList<String> tempDateList;

    /**
     * Set to the current time in initDatas and read as "now" for the year list, the default check
     * and the trimming of the current year.
     */
    private Calendar calendar;
    /**
     * These stay null when no parsable birthday is given, and setUpData then keeps its defaults.
     */
    private Integer year,month,day;	// 传入的出生日期

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_pick);

        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); // 横向充满

        // 接收需要显示的出生日期
        String birthday = getIntent().getStringExtra("birthday");

        // 如果birthday不为空
        if (birthday != null && birthday.contains("-")) {
            // Only a string containing "-" is parsed, with the UtilDate.DATE_EN pattern; a null
            // Date leaves year, month and day null.
            Date date = UtilDate.stringToDate(birthday, UtilDate.DATE_EN);

            if (date != null) {
                year = date.getYear();	// 从1900年起算
                if (year != null) {
                    Log.e("year=", year + "");
                }
                month = date.getMonth();	// 从0开始
                if (month != null) {
                    Log.e("month=", month + "");
                }
                day = date.getDate();	// 从1开始
                if (day != null) {
                    Log.e("day=", day + "");
                }
            }
        }

        // setUpData reads the wheels found by setUpViews, so these calls must keep this order.
        setUpViews();
        setUpListener();
        setUpData();
    }

    // 生成所有view并保存为全局变量
    private void setUpViews() {
        mViewYear = (WheelView) findViewById(R.id.id_year);
        mViewMonth = (WheelView) findViewById(R.id.id_month);
        mViewDate = (WheelView) findViewById(R.id.id_date);
        mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
    }

    // 给每个view设置监听器
    private void setUpListener() {
        mViewYear.addChangingListener(this);
        mViewMonth.addChangingListener(this);
        mViewDate.addChangingListener(this);
        mBtnConfirm.setOnClickListener(this);
    }

    // 给每个view设置数据
    private void setUpData() {
        // initDatas must run first: it builds the lists and sets calendar, which the range check
        // below reads.
        initDatas();
        mViewYear.setViewAdapter(new ArrayWheelAdapter<String>(this, mYearList));
        mViewMonth.setViewAdapter(new ArrayWheelAdapter<String>(this, mMonthList));
        mViewYear.setVisibleItems(5);
        mViewMonth.setVisibleItems(5);
        mViewDate.setVisibleItems(5);

        // Converts the Date year, counted from 1900, to a wheel index with index 0 at 1949: for
        // 1990-05-12 getYear gives 90 and the index is 90 - 49 = 41. A missing year, a year before
        // 1949 or one after the current year selects index 30, which is 1979.
        if (year != null && year >= 49 && year <= calendar.get(Calendar.YEAR) - 1900) {
            mViewYear.setCurrentItem(year - 49);
        } else {
            mViewYear.setCurrentItem(30);
        }

        // Runs before month and day are set, so the month list is already cut for the current year
        // and tempDateList exists for the day bound below.
        updateDates();

        if (month != null && month >= 0 && month <= mMonthList.size() - 1) {
            mViewMonth.setCurrentItem(month);
        }
        // day is 1-based and the wheel 0-based; the bound is the day list as last built, so a day
        // too large for it keeps the wheel's position.
        if (day != null && day >0 && day <= tempDateList.size()) {
            mViewDate.setCurrentItem(day - 1);
        }
    }

    // 初始化实例数据
    private void initDatas() {
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        mYearList = new ArrayList<String>();
        for (int i = 1949; i <= calendar.get(Calendar.YEAR); i++) {
            mYearList.add(new StringBuilder().append(i).append("年").toString());
        }
        mMonthList = new ArrayList<String>();
        for (int i = 1; i <= 12; i++) {
            mMonthList.add(new StringBuilder().append(i).append("月").toString());
        }
        mDateList = new ArrayList<String>();
        // Only 30 days are stored; updateDates adds the 31st, or removes the 29th and 30th, for
        // each month.
        for (int i = 1; i <= 30; i++) {
            mDateList.add(new StringBuilder().append(i).append("日").toString());
        }
    }

    // 年或月变化时更新日期
    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // Only year and month changes rebuild the days; turning the day wheel needs no update.
        if (wheel == mViewYear) {
            updateDates();
        } else if (wheel == mViewMonth) {
            updateDates();
        }
    }

    /**
     * Rebuilds the day wheel for the selected year and month and, for the current year, limits
     * months and days to today; the three positions are read before any adapter is replaced.
     */
    private void updateDates() {
        int selectedYear = mViewYear.getCurrentItem();
        int selectedMonth = mViewMonth.getCurrentItem();
        int selectedDate = mViewDate.getCurrentItem();
        tempDateList = new ArrayList<String>(mDateList);

        // 若为31天的月份
        boolean isSpecialMonth = selectedMonth == 0 | selectedMonth == 2 | selectedMonth == 4 | selectedMonth == 6 | selectedMonth == 7 | selectedMonth == 9 | selectedMonth == 11;
        // Indexes 0, 2, 4, 6, 7, 9 and 11 are January, March, May, July, August, October and
        // December, the 31-day months.
        if (isSpecialMonth) {
            tempDateList.add("31日");
        } else if (selectedMonth == 1) {	// 特殊处理二月(分闰年和平年)
            // 若为闰年
            if (selectedYear % 4 == 3) {
                // Index 3 is 1952, so index % 4 == 3 picks the years divisible by 4: index 51 is
                // 2000 and keeps 29 days, while index 50, 1999, drops to 28.
                tempDateList.remove("30日");	// 移除30，29正常存在
            } else {	// 若为平年
                tempDateList.remove("30日");	// 移除30
                tempDateList.remove("29日");	// 移除29
            }
        }

        // 若为当前年月
        if (selectedYear == calendar.get(Calendar.YEAR) - 1949) {
            // The current year is the last index, current year minus 1949; its months are cut to 1
            // through the current month, so in March only 1月 to 3月 remain.
            ArrayList<String> tempMonthList = new ArrayList<String>();
            for (int i = 1; i <= calendar.get(Calendar.MONTH) + 1; i++) {
                tempMonthList.add(new StringBuilder().append(i).append("月").toString());
            }
            mMonthList.clear();
            mMonthList.addAll(tempMonthList);
            mViewMonth.setViewAdapter(new ArrayWheelAdapter<String>(this, mMonthList));
            // A month past the shortened list moves to the last allowed month.
            if (selectedMonth >= mMonthList.size()) {
                selectedMonth = mMonthList.size() - 1;
                mViewMonth.setCurrentItem(selectedMonth);
            }
            if (selectedMonth == calendar.get(Calendar.MONTH)) { // 若为当前月日
                // Days are cut to 1 through today's day of the month, replacing the list built
                // above for the month's length.
                tempDateList.clear();
                for (int i = 1; i <= calendar.get(Calendar.DAY_OF_MONTH); i++) {
                    tempDateList.add(new StringBuilder().append(i).append("日").toString());
                }
            }
        } else {	// 若为其他年月
            // 从当前年切换回来时恢复完整的12个月
            if (mMonthList.size() < 12) {
                mMonthList.clear();
                for (int i = 1; i <= 12; i++) {
                    mMonthList.add(new StringBuilder().append(i).append("月").toString());
                }
            }
            mViewMonth.setViewAdapter(new ArrayWheelAdapter<String>(this, mMonthList));
        }
        mViewDate.setViewAdapter(new ArrayWheelAdapter<String>(this, tempDateList));

        // 判断一下，防止切换月份时引起的日期索引出边界
        if (selectedDate >= tempDateList.size()) {
            // For example, day 31 (index 30) followed by a switch to a 30-day month moves the
            // wheel to index 29.
            mViewDate.setCurrentItem(tempDateList.size() - 1);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                Intent intent = new Intent();
                // Turns wheel indexes back into a calendar date: indexes 41, 4 and 11 give 1990, 5
                // and 12. These locals hide the year and month fields.
                int year = mViewYear.getCurrentItem() + 1949;
                int month = mViewMonth.getCurrentItem() + 1;
                String monthString;
                // Month and day are zero-padded to two digits so the result has the "-" separated
                // form parsed on entry, such as "1990-05-12".
                if (month < 10) {
                    monthString = "0" + month;
                } else {
                    monthString = month + "";
                }

                int date = mViewDate.getCurrentItem() + 1;
                String dateString;
                if (date < 10) {
                    dateString = "0" + date;
                } else {
                    dateString = date + "";
                }

                intent.putExtra("birthday", year + "-" + monthString + "-" + dateString);
                // The caller receives the date under the same "birthday" key it passed in.
                setResult(RESULT_OK, intent);
                finish();
                break;

            default:
                break;
        }
    }
}
