/*
 * The "Mine" tab: it shows the stored account number and name and sends each row tap to its
 * screen. onCreateView wires every id in ROWS to onClick. onResume re-reads the "data" preferences
 * each time the tab appears, so changes made on other screens show up on return. onClick picks the
 * target screen by view id, while the share row opens a share board at the bottom of the window
 * instead.
 */
package com.brirovik.patient.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brirovik.model.Patient;
import com.brirovik.patient.activity.AccountActivity;
import com.brirovik.patient.activity.AppointListActivity;
import com.brirovik.patient.activity.BalanceActivity;
import com.brirovik.patient.activity.ChatActivity;
import com.brirovik.patient.activity.CouponsActivity;
import com.brirovik.patient.activity.OutpatientListActivity;
import com.brirovik.patient.activity.PrescribeListActivity;
import com.brirovik.patient.activity.R;
import com.brirovik.view.CustomShareBoard;

/**
 * “我的”页面
 */
public class AccountFragment extends Fragment implements View.OnClickListener {

	/**
	 * Every id must exist in fragment_mine, or findViewById returns null and onCreateView throws.
	 */
	private static final int[] ROWS = { R.id.account_rl, R.id.mct_balance, R.id.mct_voucher,
			R.id.patient_rl, R.id.appoint_rl, R.id.priscription_rl, R.id.service_rl, R.id.share_rl };

	private TextView nameTV;
	private TextView accountNoTV;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mine, container, false);
		for (int id : ROWS) {
			view.findViewById(id).setOnClickListener(this);
		}
		nameTV = (TextView) view.findViewById(R.id.account_tv_fullname);
		accountNoTV = (TextView) view.findViewById(R.id.account_tv_account_no);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences sharedata = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
		String accountNo = sharedata.getString("loginname", "");
		accountNoTV.setText(accountNo);
		try {
			// The profile JSON is stored under profilestring followed by the account number; Gson
			// returns null for an empty string, hence the null check, and malformed JSON throws,
			// is caught, and leaves the name unchanged.
			Patient patient = new Gson().fromJson(sharedata.getString("profilestring" + accountNo, ""), Patient.class);
			if (patient != null && patient.getFullName() != null) {
				nameTV.setText(patient.getFullName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.account_rl:
			intent.setClass(getActivity(), AccountActivity.class);
			break;
		case R.id.mct_balance:
			intent.setClass(getActivity(), BalanceActivity.class);
			break;
		case R.id.mct_voucher:
			intent.setClass(getActivity(), CouponsActivity.class);
			break;
		case R.id.patient_rl:
			intent.setClass(getActivity(), OutpatientListActivity.class);
			break;
		case R.id.appoint_rl:
			intent.setClass(getActivity(), AppointListActivity.class);
			break;
		case R.id.priscription_rl:
			intent.setClass(getActivity(), PrescribeListActivity.class);
			break;
		case R.id.service_rl:
			intent.setClass(getActivity(), ChatActivity.class);
			// Opens a chat with the fixed user id serviceteam.
			intent.putExtra("userId", "serviceteam");
			break;
		case R.id.share_rl:
			new CustomShareBoard(getActivity()).showAtLocation(
					getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
			// Returns early because the share row sets no intent target, so startActivity is
			// skipped.
			return;
		default:
			return;
		}
		startActivity(intent);
	}
}
