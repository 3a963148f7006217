/*
 * The "Discover" tab: its rows open the forum, activities, mall, information, tips, prescription
 * upload and split-answer screens. A broadcast receiver, registered for the fragment's whole life,
 * records incoming push types in unReadTypes, and showUnRead turns that set into per-row unread
 * marks. Tapping a row removes its type before the marks are redrawn and the screen opens. The set
 * lives only in memory, so the marks reset when the fragment is recreated. The two forum rows also
 * store needShowNewTv as false and ask IndexActivity to remove the tab badge.
 */
package com.brirovik.patient.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirovik.patient.activity.ForumListActivity;
import com.brirovik.patient.activity.ForumMessageActivity;
import com.brirovik.patient.activity.IndexActivity;
import com.brirovik.patient.activity.PicPrescriptionActivity;
import com.brirovik.patient.activity.R;
import com.brirovik.patient.activity.SalesCouponListActivity;
import com.brirovik.patient.activity.SplitAnswerActivity;
import com.brirovik.patient.activity.TipListActivity;
import com.brirovik.patient.activity.WebViewActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * “发现”页面
 */
public class DiscoverItemsFragment extends Fragment implements View.OnClickListener {

	private static final int[] ROWS = { R.id.new_message_rl, R.id.activity_rl, R.id.community_rl,
			R.id.information_rl, R.id.emall_rl, R.id.article_rl, R.id.upload_prescription_rl,
			R.id.btn_fenanswer };

	/**
	 * Cached in onCreate; onResume and cancelNewTv depend on it.
	 */
	private SharedPreferences sharedata;
	/**
	 * Read once in onCreate, so a different login is seen only when the fragment is recreated.
	 */
	private String accountNo;
	private View view;
	/** 收到推送、还未查看的类型 */
	private Set<String> unReadTypes = new HashSet<String>();

	/**
	 * Kept for the fragment's lifetime rather than the view's, so pushes are counted even while no
	 * view exists.
	 */
	private BroadcastReceiver unReadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String pushType = intent.getStringExtra("pushType");
			if (pushType != null) {
				// Because this is a set, repeated pushes of the same type still show a single
				// mark.
				unReadTypes.add(pushType);
				showUnRead();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharedata = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		// Matched by the unregister in onDestroy; both use the host activity as the context.
		getActivity().registerReceiver(unReadReceiver, new IntentFilter("action.unRead"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_discover_items, container, false);
		for (int id : ROWS) {
			view.findViewById(id).setOnClickListener(this);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		String communityContent = sharedata.getString("communityContent", "");
		// An empty stored value keeps the layout's default text.
		if (!"".equals(communityContent)) {
			((TextView) view.findViewById(R.id.community_message)).setText(communityContent);
		}
		showUnRead();
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(unReadReceiver);
		super.onDestroy();
	}

	/**
	 * Before onCreateView there is no view; the type is still recorded and drawn at the next
	 * onResume.
	 */
	private void showUnRead() {
		if (view == null) {
			return;
		}
		// Only these four push types have marks; any other type is stored but never shown.
		setVisible(R.id.iv_activity_unread, "activity");
		setVisible(R.id.iv_emall_unread, "product");
		setVisible(R.id.iv_information_unread, "article");
		setVisible(R.id.iv_community_unread, "topic");
	}

	private void setVisible(int id, String pushType) {
		view.findViewById(id).setVisibility(unReadTypes.contains(pushType) ? View.VISIBLE : View.GONE);
	}

	/** 去掉“发现”标签上的新消息提示 */
	private void cancelNewTv() {
		// Stored as false so the badge stays hidden later; the cast requires the host activity to
		// be IndexActivity.
		sharedata.edit().putBoolean("needShowNewTv", false).commit();
		((IndexActivity) getActivity()).cancelNewTv();
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.new_message_rl:
			// Only this row clears the topic mark; the community row clears the badge but leaves
			// the mark.
			unReadTypes.remove("topic");
			cancelNewTv();
			intent.setClass(getActivity(), ForumMessageActivity.class);
			break;
		case R.id.community_rl:
			cancelNewTv();
			intent.setClass(getActivity(), ForumListActivity.class);
			break;
		case R.id.activity_rl:
			unReadTypes.remove("activity");
			intent.setClass(getActivity(), SalesCouponListActivity.class);
			break;
		case R.id.emall_rl:
			unReadTypes.remove("product");
			intent.setClass(getActivity(), WebViewActivity.class);
			// The page address carries the account number and partner=APP as query parameters.
			intent.putExtra("pageUrl", "https://im.patient-app.example/emall.action?patientAccountNo="
					+ accountNo + "&partner=APP");
			break;
		case R.id.information_rl:
			unReadTypes.remove("article");
			intent.setClass(getActivity(), WebViewActivity.class);
			intent.putExtra("pageUrl", "https://im.patient-app.example/article.action?patientAccountNo="
					+ accountNo + "&partner=APP");
			break;
		case R.id.article_rl:
			intent.setClass(getActivity(), TipListActivity.class);
			break;
		case R.id.upload_prescription_rl:
			intent.setClass(getActivity(), PicPrescriptionActivity.class);
			break;
		case R.id.btn_fenanswer:
			intent.setClass(getActivity(), SplitAnswerActivity.class);
			break;
		default:
			return;
		}
		// Redrawn before leaving, so the cleared mark is already gone when the user returns.
		showUnRead();
		startActivity(intent);
	}
}
