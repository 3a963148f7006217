/*
 * Shows a list of split answers built from four fixed strings. SplitAnswerAdapter binds each row
 * with a per-row callback. afinal's ViewInject binds the fields to layout views and routes their
 * clicks by name to click(View), where only the back button acts.
 */
package com.brirovik.patient.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirovik.patient.activity.base.MyCallBack;
import com.brirovik.patient.activity.base.ViewHolder2;
import com.brirovik.patient.adapter.SplitAnswerAdapter;
import com.brirovik.view.NotConflictListView;
import com.brirovik.view.TitleImageView;
import com.brirovik.view.TitleTextView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

public class SplitAnswerActivity extends BaseActivity {

    /**
     * Injected after setContentView, so init must run after it. Its clicks go to click, which
     * ignores this id.
     */
    @ViewInject(id = R.id.lv_splitanswer_allanswer, click = "click")
    private NotConflictListView lvAllAnswer;

    @ViewInject(id = R.id.chat_tv_tousername, click = "click")
    private TitleTextView ttvDoctorName;
    @ViewInject(id = R.id.toback, click = "click")
    private TitleImageView tivToBack;
    @ViewInject(id = R.id.share, click = "click")
    private TitleImageView tivShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splitanswer);
        init();
    }

    /**
     * All injected views send their clicks here. Only the back button has a case and it closes the
     * screen; other ids fall through and do nothing.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
        }
    }

    private void init() {
        initData();
        initEvent();
    }

    private void initEvent() {

    }

    /**
     * The adapter gets the four strings and the row layout. It calls refresh for each visible row
     * with that row's ViewHolder2 and position, and refresh looks up the row's views by id.
     */
    private void initData() {
        List<String> list = new ArrayList<String>();
        list.add("数据1");
        list.add("数据2");
        list.add("数据3");
        list.add("数据4");
        SplitAnswerAdapter splitAnswerAdapter = new SplitAnswerAdapter(list, R.layout.list_item_splitanswer, new MyCallBack<String>() {
            @Override
            public void refresh(ViewHolder2 viewHolder, int position) {
                ImageView vIcon = (ImageView) viewHolder.getView(R.id.iv_item_icon);
                TextView vTitle = (TextView) viewHolder.getView(R.id.tv_item_title);
                TextView vQuestion = (TextView) viewHolder.getView(R.id.tv_question);
                TextView vSpend = (TextView) viewHolder.getView(R.id.tv_spend);
                TextView vLong = (TextView) viewHolder.getView(R.id.tv_splitanswer_long);
                TextView vSplitAnswerResult = (TextView) viewHolder.getView(R.id.tv_split_answer_result);


            }
        });
        lvAllAnswer.setAdapter(splitAnswerAdapter);
    }

}
