/*
 * Renders chat group rows. Each row shows a title, a topic icon chosen from the group account
 * number, the member count, a join-button background that reflects membership, and a divider that
 * is hidden on the last row. The constructor sets up a FinalBitmap loader with three threads, an
 * 800x480 size cap, a disk cache under the brirovik folder of external storage and a memory cache
 * size of 4, plus a FinalHttp client. getView follows the usual holder pattern and stores the
 * holder as the view's tag.
 */
package com.brirovik.patient.adapter;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirovik.model.ChatGroup;
import com.brirovik.patient.activity.R;
import com.brirovik.util.AsyncProgressLoader;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;

public class ChatGroupAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Holds the holder of the row currently being bound; every getView call overwrites it, so it
	 * is not per-row state.
	 */
	private GroupListHolder viewHolder;
	private List<ChatGroup> list;
    AsyncProgressLoader asyncProgressLoader;
    private FinalBitmap finalBitmap;
	private FinalHttp finalHttp;
	public ChatGroupAdapter(Context context, List<ChatGroup> list){
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
		asyncProgressLoader = new AsyncProgressLoader();
		finalBitmap = FinalBitmap.create(context);
		finalBitmap.configBitmapLoadThreadSize(3);
		finalBitmap.configBitmapMaxHeight(800);
		finalBitmap.configBitmapMaxWidth(480);
		String filePath = Environment.getExternalStorageDirectory() + "/brirovik/";
		finalBitmap.configDiskCachePath(filePath);
		finalBitmap.configMemoryCacheSize(4);
		finalHttp = new FinalHttp();
	}
	
	public AsyncProgressLoader getAsyncProgressLoader() {
		return asyncProgressLoader;
	}
		
	@Override
	public int getCount() {
		return (list != null) ? list.size() : 0;
	}
	
	public void removeAll() {
		list.clear();
	}	
	
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}
	
	public void addItem(ChatGroup chat) {
		list.add(chat);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, final ViewGroup parent) {
		Log.e("adapter", position+"|"+list.get(position).getGroupName());
		if(view == null){
			viewHolder = new GroupListHolder();
			view = inflater.inflate(R.layout.adaptor_chatgroup_item, null);
			viewHolder.groupIcon = (ImageView)view.findViewById(R.id.chat_list_iv_icon);
			viewHolder.groupTitleTV = (TextView)view.findViewById(R.id.opencity_tv_title);
			viewHolder.groupNumberTV = (TextView)view.findViewById(R.id.opencity_tv_numbers);
			viewHolder.joinBtn = (TextView)view.findViewById(R.id.join_group_button);
			viewHolder.divider = (ImageView)view.findViewById(R.id.divider_iv);
			view.setTag(viewHolder);
		}else{
			viewHolder = (GroupListHolder)view.getTag();
		}
		//设置列表中的内容
		viewHolder.groupTitleTV.setText(list.get(position).getGroupName());
		
		String group = "";
		group = list.get(position).getGroupAccountNo();
		// Matching is by substring and the first match wins, so an account number containing both
		// nanxing and fuke gets the man icon; when nothing matches, setImageResource is not
		// called.
		if (group.indexOf("nanxing") >= 0) {//男性
			viewHolder.groupIcon.setImageResource(R.drawable.group_icon_man);
		} else if (group.indexOf("yuer") >= 0) {//育儿
			viewHolder.groupIcon.setImageResource(R.drawable.group_icon_baby);
		} else if (group.indexOf("beiyun") >= 0) {//备孕
			viewHolder.groupIcon.setImageResource(R.drawable.group_icon_pregnant);
		} else if (group.indexOf("fuke") >= 0) {//妇科
			viewHolder.groupIcon.setImageResource(R.drawable.group_icon_girl);
		}
		
		// An empty member number clears the text; otherwise the count gets the 人 suffix, so "12"
		// shows as "12人 ".
		if(list.get(position).getMemberNumber().equals("")){
			viewHolder.groupNumberTV.setText("");
		}else{
			viewHolder.groupNumberTV.setText(list.get(position).getMemberNumber()+"人 ");
		}
		
		// Joined groups get the gray shape and others a plain white background. This is set on
		// every bind because recycled rows still carry the previous row's state.
		if(list.get(position).getJoined()){
			viewHolder.joinBtn.setBackgroundResource(R.drawable.btn_shape_littlegray);
		}else{
			viewHolder.joinBtn.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
		
		// Only the final row, at position list.size()-1, hides its divider; with 5 groups that is
		// row 4.
		if(position == list.size()-1){
			viewHolder.divider.setVisibility(View.GONE);
		}else{
			viewHolder.divider.setVisibility(View.VISIBLE);
		}
		return view;
	}
	
	/**
	 * 单个群组条目的控件占位
	 */
	class GroupListHolder{
		ImageView groupIcon = null;
		TextView groupTitleTV = null;
		TextView groupNumberTV = null;
		TextView joinBtn=null;
		ImageView divider = null;
	}
}
