/*
 * Shows the doctors of the user's chosen city as a list grouped by department, with popup filters
 * for city, department and doctor name. The city id and name, the chosen department and each
 * city's doctor JSON are kept in the "data" SharedPreferences. getDefaultCity reads the stored
 * city and calls getData, which first fills the shared list from that cache and then refreshes it
 * from the server through UpdateDoctorList. Rebuilt rows, loaded cities and name-search results
 * reach the screen through messages sent to the main-thread handler. With no stored city,
 * OpenCityActivity is opened instead, and onActivityResult starts the load again.
 */
package com.brirovik.patient.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirovik.model.City;
import com.brirovik.model.Doctor;
import com.brirovik.model.DoctorList;
import com.brirovik.model.LocationList;
import com.brirovik.patient.activity.DoctorDetailActivity;
import com.brirovik.patient.activity.OpenCityActivity;
import com.brirovik.patient.activity.R;
import com.brirovik.patient.adapter.AllDepartmentAdapter;
import com.brirovik.patient.adapter.DoctorListAdapter;
import com.brirovik.patient.adapter.OpenCityAdapter;
import com.brirovik.patient.application.MyApplication;
import com.brirovik.util.NetworkUtil;
import com.brirovik.util.UtilDate;
import com.brirovik.view.DialogLoading;
import com.brirovik.view.DialogSelect;
import com.brirovik.view.TitleRelativeLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 城市内名医列表
 */
public class DoctorListFragment extends Fragment implements AbsListView.OnScrollListener {
	private Context context;
	private DoctorListAdapter doctorListAdapter;
	private DoctorListAdapter selectDoctorListAdapter;
	private OpenCityAdapter openCityAdapter;
	private AllDepartmentAdapter departmentAdapter;
	private LayoutInflater inflater;
	/**
	 * Rows of the main list. A header Doctor with group set true comes before the first doctor of
	 * each department. getData, the network callback and the name search all read or replace its
	 * contents in place, and doctorListAdapter displays it.
	 */
	private ArrayList<Doctor> list;
	@ViewInject(id = R.id.doctor_list)
	private ListView recordslist;
	/**
	 * Holds the list view of the most recently opened popup, so the item-click listener set at the
	 * end of showPopupWindow attaches to that popup's list.
	 */
	private ListView llSelectListView;//模拟下拉列表
	private int visibleLastIndex = 0;
	private int pageNumber = 1;
	public Boolean isUpdated;
	private String userId = "";
	private String cityId = "";
	private String cityName = "";
	private int totalPage = 1;
	private String getCity;
	private DialogLoading dialog_load;
	private ArrayList citys;

	/**我的城市快速定义*/
	@ViewInject(id = R.id.nav)private TitleRelativeLayout mNav;
	@ViewInject(id = R.id.view_underLine)private View mUnderLine;//城市view的下分割线
	@ViewInject(id = R.id.doctorlist_tv_select_where)private TextView mTvSelectWhere;
	@ViewInject(id = R.id.doctorlist_tv_select_department)private TextView mTvSelectDepartment;
	@ViewInject(id = R.id.doctorlist_tv_select_name)private TextView mTvSelectName;
	private TextView tvSelectName;//姓名
	private EditText etSelectName;//姓名编辑
	private TextView etCancelTextView;//姓名输入取消按钮
	private RelativeLayout rlShowResult;//显示搜索结果的rl
	private TextView tvNoResult;//无匹配的结果
	@ViewInject(click = "click",id = R.id.doctorlist_ll_select_where)private LinearLayout mLlSelectWhere;
	@ViewInject(click = "click",id = R.id.doctorlist_ll_select_department)private LinearLayout mLlSelectDepartment;
	@ViewInject(click = "click",id = R.id.doctorlist_ll_select_name)private LinearLayout mLlSelectName;
	@ViewInject(click = "click",id = R.id.doctorlist_iv_select_city)private ImageView selectCityIV;
	@ViewInject(click = "click",id = R.id.doctorlist_tv_city)private TextView cityTV;
	/**定义类变量*/
	private ArrayList<String> departmentListTemp = new ArrayList<String>();//科室列表
	/**
	 * Contents of the department popup as built by getAllDepartment, with the all-departments
	 * label first. departmentListTemp, declared just above, holds the department names in the
	 * order the last list build added their headers.
	 */
	private ArrayList<String> departmentList = new ArrayList<String>();//科室列表
	/**
	 * Flag values passed to showPopupWindow. They choose which popup content is built and how its
	 * item clicks are handled.
	 */
	private static int SELECT_CITY = 1;
	private static int SELECT_DEPARTMENT = 2;
	private static int SELECT_NAME = 3;
	private DialogSelect dialog;
	private SharedPreferences sharedata;//SP文件
	private String today;
	/**
	 * Name-search results that back selectDoctorListAdapter. They are cleared on every text change
	 * and when the search popup closes.
	 */
	private ArrayList<Doctor> doctorsByNameArrayList = new ArrayList<Doctor>();//按照姓名搜索显示医生列表

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list is created here, before onCreateView hands it to the adapter.
		context = getActivity();
		getCity = "";
		list = new ArrayList<Doctor>();
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		this.inflater = inflater;
		View viewRoot = inflater.inflate(R.layout.fragment_doctorlist, container, false);
		// Binds the annotated views and click handlers. This must run before getDefaultCity,
		// because getData writes to mTvSelectDepartment.
		FinalActivity.initInjectedView(this, viewRoot);
		selectCityIV =(ImageView) viewRoot.findViewById(R.id.doctorlist_iv_select_city);
		// getDefaultCity runs before initView creates doctorListAdapter. This works because
		// getData only signals the handler with message 2, and the main looper handles that after
		// onCreateView has returned.
		getDefaultCity();
		initView();
		// cityName was just set by getDefaultCity from preferences, or to the prompt label when no
		// city is stored.
		cityTV.setText(cityName);
		Log.e("doctorListFragment", "onCreateView");
		mTvSelectWhere.setText(cityName);
		return viewRoot;
	}
	@Override
	public void onStop() {
		//程序第一次进入后改变第一次进入时默认的文字
		sharedata.edit().putBoolean("isAppFirstComming", false).commit();
		super.onStop();
	}
	
	/**
	 * 加载默认城市列表
	 * @return
	 */
	private String getDefaultCity(){
		cityId = sharedata.getString("cityId", "");
		cityName = sharedata.getString("cityName", "选择城市");
		// With no stored city, the city picker opens with request code 1 and no list is loaded.
		// onActivityResult resumes the load.
		if(cityId==null || "".equals(cityId)){
			startActivityForResult(new Intent(context,OpenCityActivity.class), 1);
		}else{
			// A true first-launch flag turns the department filter off. For example, flag true
			// means getData(context, cityId, false), and every cached doctor is shown.
			if(sharedata.getBoolean("isAppFirstComming", false)){
				getData(context, cityId, false);
			}else{
				getData(context, cityId, true);
			}
		}
		return cityId;
	}
	
	@Override
	public void onResume() {
		// A new loading dialog is created on every resume. onDestroyView dismisses whichever
		// instance was created last.
		dialog_load = new DialogLoading(context);
		String defultCity = sharedata.getString("cityName", "");
		Log.e("选择的城市", defultCity);
		// The null check covers a resume before the injected views exist. An empty stored name
		// leaves the label as it is.
		if(!TextUtils.isEmpty(defultCity)&&mTvSelectWhere!=null){
			mTvSelectWhere.setText(defultCity);
		}
		super.onResume();
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		// Branches on resultCode, not on requestCode. 0 equals Activity.RESULT_CANCELED and 1
		// equals RESULT_FIRST_USER. RESULT_OK (-1) falls to default and does nothing.
		switch (resultCode) {
		case 0:
			getDefaultCity();
			break;
		case 1:
			getCity=intent.getStringExtra("getCity");
			// Reloads only when the picker reports the extra "getCity" as "success".
			if(getCity.equals("success")){
				getDefaultCity();
			}
			break;
		default:
			break;
		}
		
	}
	
	private void initView() {
		
		// The adapter receives the fragment's handler along with the shared list.
		doctorListAdapter = new DoctorListAdapter(getActivity().getApplicationContext(),
				list,handler);
		recordslist.setAdapter(doctorListAdapter);
		recordslist.setOnScrollListener(this);
		recordslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Doctor doctor=(Doctor)parent.getItemAtPosition(position);
				// Header rows (group true) are not clickable through to details. A doctor whose
				// group is null is treated as a normal doctor.
				if(doctor.getGroup()==null||!doctor.getGroup()){
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putSerializable("doctor", doctor);
					intent.putExtras(bundle);
					intent.setClass(context, DoctorDetailActivity.class);
					startActivity(intent);
				}
				
			}
		});
	}

	public void click(View v){
		
		switch (v.getId()) {
		case R.id.doctorlist_ll_select_where:
			showPopupWindow(mUnderLine,R.layout.list_select_bycity,mTvSelectWhere,SELECT_CITY);
			break;
		case R.id.doctorlist_ll_select_department:
			showPopupWindow(mUnderLine,R.layout.list_select_bycity,mTvSelectDepartment,SELECT_DEPARTMENT);
			break;
		case R.id.doctorlist_ll_select_name:
			showPopupWindow(mNav,R.layout.list_select_byname,null,SELECT_NAME);
			break;
		default:
			break;
		}
		
	}
	
	private void cityNoDoctors() {
		// Confirming closes the dialog and reopens the city picker with request code 1, the same
		// path getDefaultCity uses. Cancelling only closes it.
		dialog = new DialogSelect(context, "您所在城市未开通服务，选择查看其他城市？", "温馨提示", null, null,new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.btn_true:
							dialog.dismiss();
							startActivityForResult(new Intent(context,OpenCityActivity.class), 1);
							break;
						case R.id.btn_false:
							dialog.dismiss();
							break;
						default:
							break;
						}
						
					}
		});
		dialog.show();
	}

	/**
	 * @param context
	 * @param cityId 要显示的城市
	 * @param isSelectDepartment 选中科室要显示数据
	 */
	@SuppressWarnings("unchecked")
	private void getData(Context context,String cityId,boolean isSelectDepartment) {
		// Start time for the elapsed milliseconds logged at the end of this method.
		Long start = new Date().getTime();
		String doctorList = sharedata.getString("doctorlist"
				+ cityId, "");
		sharedata.getString(
				"doctorlistupdatedate" + cityId, "");
		Date date = new Date();
		// Today's date, formatted here, is stored later by the network callback as the update date
		// for this city's cache.
		today = UtilDate.formateDateToString(date, UtilDate.DATE_EN);
		Log.e("today", today);//更新日期
		
		//获取选择科室
		String department=sharedata.getString("departmentName", "");
		// The department label follows the stored choice, falling back to the all-departments
		// label. On first launch it is forced to that label, matching the unfiltered load.
		if(!TextUtils.isEmpty(department)){
			mTvSelectDepartment.setText(department);
		}else{
			mTvSelectDepartment.setText("全部科室");
		}
		//程序刚开始运行,科室默认值与城市默认值有关
		if(sharedata.getBoolean("isAppFirstComming",false))
			mTvSelectDepartment.setText("全部科室");

		// A cached response for this city is shown at once, before any network result arrives.
		if (!doctorList.equals("")) {
			
			if(departmentListTemp != null)
				departmentListTemp.clear();
			Gson gson = new Gson();
			DoctorList tempDoctorList = gson.fromJson(doctorList,DoctorList.class);
			Map<String, String> departments = new HashMap<String, String>();
			list.clear();
			// Headers are added in input order the first time each department is seen, with no
			// sorting. For example, [A(Heart), B(Heart), C(Skin)] becomes [Heart header, A, B,
			// Skin header, C].
			ArrayList<Doctor> _list = tempDoctorList.getDoctors();
			if (_list != null && _list.size() > 0) {
				for (int i = 0; i < _list.size(); i++) {
					Doctor d = _list.get(i);
					//如果要从缓存中取出并显示特定科室处理：1：不是选择科室2：选择全部科室3：department为空4科室名称符合
					if(!isSelectDepartment||TextUtils.equals(department, "全部科室")||TextUtils.isEmpty(department)||TextUtils.equals(department, d.getDepartmentName())){
						
						//筛选科室数据
						Log.e("获取医生图片", "" + d.getFeature());
						// The HashMap is used only for its keys, to detect departments already
						// given a header.
						if (!departments.containsKey(d.getDepartmentName())) {
							Doctor d2 = new Doctor();
							d2.setGroup(true);
							d2.setDepartmentName(d.getDepartmentName());
							list.add(d2);
							departmentListTemp.add(d.getDepartmentName());//科室列表
							departments.put(d.getDepartmentName(), d.getDepartmentName());
						}
						list.add(d);
					}
					
				}
				//医生，科室
				handler.sendEmptyMessage(2);
			}
		}
		//如果第一次进入无网络会提示无网络
		if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())){
			// Without a network connection, only the cached rows, if any, are shown.
			Toast.makeText(context, "请检查网络", Toast.LENGTH_LONG).show();
		}else{
			// A named HandlerThread gives the refresh its own looper. The runnable posted below
			// runs on that thread rather than on the UI thread.
			HandlerThread handlerThread = new HandlerThread("threadone");
			handlerThread.start();
			Handler mHandler = new Handler(handlerThread.getLooper());
			mHandler.post(new UpdateDoctorList(cityId,doctorList,isSelectDepartment));
		}
		
		Long end = new Date().getTime();
		Log.e("==医生列表数据好事==", (end-start)+"");
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onDestroyView() {
		try {
			dialog_load.dismiss();
		} catch (Exception e) {
			System.out.println("myDialog取消，失败！");
		}
		super.onDestroyView();

	}

	/**
	 * Although it extends Thread, it is only posted to a Handler as a Runnable, so run() executes
	 * on the looper it was posted to. It captures the city, the cached JSON and the filter flag at
	 * the time of the request.
	 */
	private class UpdateDoctorList extends Thread {
		String cityId;
		String doctorList;
		boolean isSelectDepartment;
		
		UpdateDoctorList(String cityId, String doctorList, boolean isSelectDepartment) {
			this.cityId = cityId;
			this.doctorList = doctorList;
			this.isSelectDepartment = isSelectDepartment;
		}

		@Override
		public void run() {
			try {
				AjaxParams params = new AjaxParams();
				params.put("cityId", cityId);
				FinalHttp finalHttp = new FinalHttp();
				// The timeout is 15000 ms, and a failed request may be retried up to 10 times.
				finalHttp.configTimeout(15000);
				finalHttp.configRequestExecutionRetryCount(10);
				finalHttp.post("https://api.patient-portal.example/gateway/getCityDoctors.action",params
						, new AjaxCallBack<String>() {

							@Override
							public void onFailure(Throwable t, int errorNo,String strMsg) {
								Toast.makeText(context, "网络无法连接", Toast.LENGTH_SHORT).show();
								super.onFailure(t, errorNo, strMsg);
							}

							@Override
							public void onSuccess(String t) {
								Gson gson = new Gson();
								// A response counts as accepted only when it parses and its
								// errorCode is exactly "ACK".
								DoctorList doctorList = gson.fromJson(t,DoctorList.class);

								if (doctorList != null
										&& doctorList.getErrorCode() != null
										&& "ACK".equals(doctorList.getErrorCode())) {
									
									// UpdateDoctorList.this.doctorList is the cached string,
									// shadowed here by the parsed local. The rows are rebuilt and
									// re-cached only when the server text differs from the cache.
									if (t != null && !t.equals(UpdateDoctorList.this.doctorList)) {
										// Stores the new JSON and today's date under per-city
										// keys, so the next getData call starts from this
										// response.
										sharedata
												.edit()
												.putString(
														"doctorlist"
																+ cityId, t)
												.putString(
														"doctorlistupdatedate"
																+ cityId,
														today)
												.commit();
										
										// Like the cached path, this rebuild keeps only the chosen
										// department's doctors, with the same header rows.
										String department=sharedata.getString("departmentName", "");
										Map<String, String> departments = new HashMap<String, String>();
										list.clear();
										ArrayList<Doctor> _list = doctorList.getDoctors();
										if(departmentListTemp != null)
											departmentListTemp.clear();
										if(_list != null && _list.size() > 0){
											for (int i = 0; i < _list.size(); i++) {
												Doctor d = _list.get(i);
												if(isSelectDepartment&&!TextUtils.equals(department, "全部科室")&&!TextUtils.isEmpty(department)&&!TextUtils.equals(department, d.getDepartmentName()))
													continue;
												Log.e("获取医生图片", "" + d.getFeature());
												if (!departments.containsKey(d.getDepartmentName())) {
													Doctor d2 = new Doctor();
													d2.setGroup(true);
													d2.setDepartmentName(d.getDepartmentName());
													list.add(d2);
													if(departmentListTemp != null)
														departmentListTemp.add(d.getDepartmentName());
													departments.put(d.getDepartmentName(),	d.getDepartmentName());
												}	
												list.add(d);
											}
										}
										// Message 2 makes the main thread refresh
										// doctorListAdapter and the city label.
										handler.sendEmptyMessage(2);
									}

									try {
										// Every accepted response also caches each doctor's own
										// JSON under "doctordetail" plus its accountNo, whether or
										// not the list changed.
										JSONArray jsonArray = new JSONObject(t).getJSONArray("doctors");
										SharedPreferences.Editor editor = sharedata.edit();
										for (int i = 0; i < jsonArray.length(); i++) {
												JSONObject doctorJsonObject=jsonArray.getJSONObject(i);		
												// If an entry lacks accountNo, getString throws
												// JSONException. The catch below then skips the
												// commit, so none of the details from that response
												// are saved.
												editor.putString("doctordetail"
																+ doctorJsonObject
																		.getString("accountNo"),jsonArray.getString(i));
										}
										editor.commit();

									} catch (JSONException e) {
										e.printStackTrace();
									}

								}
								super.onSuccess(t);
							}

							@Override
							public void onLoading(long count, long current) {
								super.onLoading(count, current);
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}

	}
	
	@SuppressWarnings("unchecked")
	private void showPopupWindow(View aboveView,int layoutID,final TextView tv,final int flag){
	
		// City and department popups span the width and wrap their height. The name popup is made
		// full-screen below.
		int popupwindowWidth = ViewGroup.LayoutParams.MATCH_PARENT;
		int popupwindowHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
		
		View view = View.inflate(getActivity(), layoutID, null);
		
		// The arrow beside the tapped label points up while the popup is open, and onDismiss turns
		// it back down.
		if(flag==SELECT_CITY||flag == SELECT_DEPARTMENT){
			setTextViewDrawable(tv, R.drawable.up_black);//设定tv小图标
			llSelectListView = (ListView) view.findViewById(R.id.ll_doctorListFragment_citys);
		}else if(flag == SELECT_NAME){
			popupwindowHeight = popupwindowWidth = ViewGroup.LayoutParams.MATCH_PARENT;
			llSelectListView = (ListView) view.findViewById(R.id.ll_doctorListFragment_name);
			LinearLayout layout = (LinearLayout) view.findViewById(R.id.doctorlist_ll_select_name);
			tvSelectName = (TextView) view.findViewById(R.id.doctorlist_tv_select_name);
			etSelectName = (EditText) view.findViewById(R.id.doctorlist_et_select_name);
			etCancelTextView = (TextView) view.findViewById(R.id.doctorlist_tv_select_cancel);
			rlShowResult = (RelativeLayout) view.findViewById(R.id.rl_doctorlist_showresult);
			tvNoResult = (TextView) view.findViewById(R.id.tv_doctorlistfragment_noresult);
			
			tvSelectName.setVisibility(View.GONE);
			etSelectName.setVisibility(View.VISIBLE);
			etCancelTextView.setVisibility(View.VISIBLE);
			// The search adapter is rebuilt on every opening, but it shares doctorsByNameArrayList
			// with earlier openings.
			selectDoctorListAdapter = new DoctorListAdapter(getActivity().getApplicationContext(), doctorsByNameArrayList,handler);
			llSelectListView.setAdapter(selectDoctorListAdapter);
			llSelectListView.setEmptyView(tvNoResult);
			//输入框输入事件
			etSelectName.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
					//每次加载都清楚list
					doctorsByNameArrayList.clear();
					// Each change re-runs the search over the whole main list. The main list holds
					// only the rows left after department filtering, so the search covers just
					// those.
					String selectName = arg0.toString();
					Log.e("姓名搜索", selectName);
					if(!TextUtils.isEmpty(selectName)){//有搜索内容的状态
						rlShowResult.setVisibility(View.VISIBLE);
						// Rows with an empty name are skipped, and the other rows are matched by a
						// case-sensitive substring test.
						for(int i=0;i<list.size();i++){
							Doctor doctor = list.get(i);
							String doctorName = doctor.getName();
							if(!TextUtils.isEmpty(doctorName)){
								Log.e("进入循环", "coming");
								// For example, the input "Li" matches "Li Ming" and "Bolin", but
								// not "li".
								if(doctorName.contains(selectName)){
									Log.e("加入的医生名字+输入的文字", doctorName+"-----------"+selectName);
									doctorsByNameArrayList.add(doctor);
								}
							}
						}
						Log.e("当前的医生", doctorsByNameArrayList.size()+"");
						handler.sendEmptyMessage(4);
					}else{
						// Empty input hides the result area. The list has already been cleared
						// above.
						rlShowResult.setVisibility(View.INVISIBLE);
					}
				}	
				
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
					// Refreshing here keeps the adapter in step with the list before onTextChanged
					// clears and refills it.
					handler.sendEmptyMessage(4);
				}
				
				@Override
				public void afterTextChanged(Editable arg0) {
					
				}
			});
		}
					    
	    final PopupWindow pop = new PopupWindow(view,popupwindowWidth,popupwindowHeight);
	    
	    // The background drawable, together with focusable and outside-touchable, lets a tap
	    // outside the popup dismiss it.
	    pop.setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
		pop.setFocusable(true);//使popupwindow消失
		pop.setOutsideTouchable(true);//使popupwindow消失
	    pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				// On close, the arrow is restored for city and department. For name search, the
				// search views are reset and the results emptied and refreshed.
				if(flag == SELECT_CITY ||flag == SELECT_DEPARTMENT){
					setTextViewDrawable(tv, R.drawable.down_black);
				}
					else if(flag == SELECT_NAME){
						tvSelectName.setVisibility(View.GONE);
						etSelectName.setVisibility(View.VISIBLE);
						etCancelTextView.setVisibility(View.VISIBLE);
						doctorsByNameArrayList.clear();
						handler.sendEmptyMessage(4);
					}
			}
		});
	    
	    // The popup opens below the anchor: the underline for city and department, the title bar
	    // for name search.
	    pop.showAsDropDown(aboveView);
	    // A tap on the popup's own background, outside any item, also closes it.
	    view.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                pop.dismiss();
            }
        });

	    if(flag == SELECT_CITY){//城市封装显示
	    	// A fresh city list each time. getCityList fills it and sends message 0 to refresh
	    	// openCityAdapter.
	    	citys = new ArrayList();
			openCityAdapter = new OpenCityAdapter(getActivity(), citys);
			llSelectListView.setAdapter(openCityAdapter);
			openCityAdapter.removeAll();
			getCityList(getActivity(), true, citys, handler);
	    }else if(flag == SELECT_DEPARTMENT){//科室封装显示
	    	// The department choices come from the departments found by the last list build.
	    	ArrayList<String> department =getAllDepartment();
			departmentAdapter = new AllDepartmentAdapter(getActivity(), department);
			llSelectListView.setAdapter(departmentAdapter);
	    }else if(flag == SELECT_NAME){//按照姓名搜索封装
	    	//弹出软键盘
	    	pop.setFocusable(true);
	    	rlShowResult.setVisibility(View.INVISIBLE);
	    	// The keyboard request is delayed 500 ms so that it runs after the popup has been
	    	// shown.
	    	openKeyboard(new Handler(), 500);
	    	if(etCancelTextView!=null){
				etCancelTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						pop.dismiss();
					}
				});
			}
	    }
	    
		// Attached to whichever list this popup uses, so one listener serves all three flags.
		llSelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if(flag == SELECT_CITY){
					City c = (City) parent.getItemAtPosition(position);
					SharedPreferences.Editor editor = sharedata.edit();
					// Choosing a city clears the stored department, so the new city loads with all
					// departments.
					editor.putString("cityId", c.getCityId());
					editor.putString("cityName", c.getCityName());
					editor.putString("cityNamePinYin", c.getPinYin());
					editor.putString("departmentName", "");
					editor.commit();
					// getDefaultCity re-reads the just-committed city and starts its load.
					getDefaultCity();
					tv.setText(c.getCityName());
					mTvSelectDepartment.setText("全部科室");
				}else if(flag == SELECT_DEPARTMENT){
					//更改科室
					String selectDepartment = (String) parent.getItemAtPosition(position);
					SharedPreferences.Editor editor = sharedata.edit();
					// The department is saved before getData runs, because getData reads it back
					// from preferences to filter.
					editor.putString("departmentName", selectDepartment);
					editor.commit();
					cityId = sharedata.getString("cityId", "");
					getData(getActivity(),cityId,true);
					tv.setText(selectDepartment);
				}else if(flag == SELECT_NAME){
					//特殊处理，跳转页面
					Doctor doctor = (Doctor) parent.getItemAtPosition(position);
					// Opens the chosen doctor's detail screen with the Doctor object as a
					// serializable extra.
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putSerializable("doctor", doctor);
					intent.putExtras(bundle);
					intent.setClass(context, DoctorDetailActivity.class);
					startActivity(intent);
				}
				
				// Every item choice, of any kind, closes the popup.
				if(pop!=null){
					pop.dismiss();
				}
				
			}
		});
	}
	
	/**
	 * 获取城市列表
	 * @param context
	 * @param hasOthers
	 * @param list
	 * @param handle
	 */
	private void getCityList(final Context context, final boolean hasOthers,final ArrayList<City> list,final Handler handle) {
		// The cached city JSON is captured as final so the callback can tell whether the list was
		// already filled from it.
		final String cityListString = sharedata.getString("cityList", "");
	
		if (!cityListString.equals("")) {
			Gson gson = new Gson();
			LocationList locationList = gson.fromJson(cityListString,LocationList.class);
			ArrayList<City> _list = locationList.getCities();
			for (int i = 0; i < _list.size(); i++) {
				// hasOthers true keeps every city. false drops entries whose cityId is "0". This
				// class always passes true.
				if (hasOthers || !_list.get(i).getCityId().equals("0")) {
					Log.e("hasOthers", hasOthers+"");
					Log.e("加入Item", _list.get(i).getCityId());
					list.add(_list.get(i));
				}
			}
			// Message 0 refreshes the city adapter and then also falls through to refresh the
			// name-search adapter.
			handle.sendEmptyMessage(0);
		}
		try {
			AjaxParams params = new AjaxParams();
			FinalHttp finalHttp = new FinalHttp();
			finalHttp.post("https://api.patient-portal.example/gateway/getOpenCities.action",
					params, new AjaxCallBack<String>() {

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							Toast.makeText(context, "网络无法连接", Toast.LENGTH_SHORT).show();
							super.onFailure(t, errorNo, strMsg);
						}

						@Override
						public void onSuccess(String t) {
							Gson gson = new Gson();
							LocationList locationList = gson.fromJson(t,
									LocationList.class);
							if (locationList != null
									&& locationList.getErrorCode() != null
									&& locationList.getErrorCode().equals("ACK")) {
								sharedata.edit().putString("cityList", t)
										.commit();
								// When a cache existed, the list was already filled above. The
								// response only refreshes the cache for the next opening, so
								// cities are not added twice.
								if (cityListString.equals("")) {
									ArrayList<City> _list = locationList.getCities();
									for (int i = 0; i < _list.size(); i++) {
										if (hasOthers|| !_list.get(i).getCityId().equals("0")) {
											Log.e("hasOthers",String.valueOf(hasOthers));
											Log.e("加入Item", _list.get(i).getCityId());
											list.add(_list.get(i));
										}
									}
									handle.sendEmptyMessage(0);
								}
								super.onSuccess(t);
							}
						}

						@Override
						public void onLoading(long count, long current) {
							super.onLoading(count, current);
						}
					});
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * 设置textview下箭头状态改变的方法
	 */
	private void setTextViewDrawable(TextView tv,int drawableID){
		Drawable nav_up = getResources().getDrawable(drawableID);
		// setCompoundDrawables needs bounds set first, so the drawable is given its intrinsic
		// minimum size and placed to the right of the text.
		nav_up.setBounds(0, 0, nav_up.getMinimumWidth(),nav_up.getMinimumHeight());
		tv.setCompoundDrawables(null, null, nav_up, null);
	}
	
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// 0 refreshes the city adapter and then falls into 4, which refreshes the name-search
			// adapter. 1 reloads the stored city without the department filter. 2 shows a rebuilt
			// doctor list and the city name.
			switch (msg.what) {
			case 0:
				openCityAdapter.notifyDataSetChanged();
				//继续刷新姓名搜索列表
			case 4:
				if(selectDoctorListAdapter != null)
					selectDoctorListAdapter.notifyDataSetChanged();
				break;
			case 1:
				cityId = sharedata.getString("cityId", "");
				context=getActivity();
				getData(context, cityId,false);
				break;
			case 2://更新医生列表模块
				doctorListAdapter.notifyDataSetChanged();
				cityTV.setText(cityName);
				break;
			default:
				break;

			}
		}

	};

	/**
	 * 获取所有的科室
	 * @return
	 */
	private ArrayList<String> getAllDepartment(){
		
		// Any count other than one, including zero, gives the all-departments label followed by
		// every department. Zero yields the label alone.
		if(departmentListTemp.size()!=1){
			departmentList.clear();
			departmentList.add("全部科室");
			departmentList.addAll(departmentListTemp);
		}else{
			// With exactly one department, the list is rebuilt only for the "other cities" entry
			// whose sole department is the app name. Otherwise the previous contents of
			// departmentList are returned unchanged.
			String itemString = departmentListTemp.get(0);
			//其他城市且唯一科室为应用名
			if(TextUtils.equals(sharedata.getString("cityName", ""), "其他城市")
					&&TextUtils.equals(itemString, getString(R.string.app_name))){
				departmentList.clear();
				departmentList.add("全部科室");
				departmentList.add(getString(R.string.app_name));
			}
		}
		return departmentList;
	}
	
	/**
	 * 设置添加屏幕的背景透明度
	 * 
	 * @param bgAlpha
	 */
	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
		// The alpha runs from 0.0 for fully transparent to 1.0 for opaque. It applies to the whole
		// host activity window.
		lp.alpha = bgAlpha; // 0.0-1.0
		getActivity().getWindow().setAttributes(lp);
	}
	
	//开启软键盘
	private void openKeyboard(Handler mHandler,int delayMillis) {
		// toggleSoftInput flips the keyboard state, so it shows the keyboard only if the keyboard
		// is hidden when the delayed runnable fires.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 得到InputMethodManager的实例
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// 开启软键盘
				imm.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, delayMillis);
	}
	
}
