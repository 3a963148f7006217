/*
 * Shows a five-page swipeable introduction, and every page has a button that leaves for the login
 * screen. onCreate inflates all pages up front into pages. The anonymous PagerAdapter only adds
 * and removes those same View objects, so each page keeps its state while the pager attaches and
 * detaches it.
 */
package com.brirovik.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 第一次使用的引导页
 */
public class FirstUseActivity extends BaseActivity {

	@ViewInject(id = R.id.viewpager)
	private ViewPager viewPager;

	/**
	 * Filled once in onCreate before the adapter is set; the adapter's count and items come
	 * straight from this list.
	 */
	private List<View> pages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_firstuse);
		int[] layouts = { R.layout.viewpager_firstuse1, R.layout.viewpager_firstuse2,
				R.layout.viewpager_firstuse3, R.layout.viewpager_firstuse4,
				R.layout.viewpager_firstuse5 };
		pages = new ArrayList<View>();
		for (int layout : layouts) {
			// Inflated with no parent so the pager can attach it in instantiateItem; every page
			// layout must contain a gotouse view, or findViewById returns null and onCreate
			// throws.
			View page = getLayoutInflater().inflate(layout, null);
			page.findViewById(R.id.gotouse).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoLogin();
				}
			});
			pages.add(page);
		}
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Identity comparison works because instantiateItem returns the page View itself
				// as the key.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}

	/**
	 * Opens login through an implicit action string rather than a class, and finishes so that Back
	 * does not return to the introduction.
	 */
	private void gotoLogin() {
		Intent intent = new Intent("com.brirovik.patient.activity.login");
		startActivity(intent);
		finish();
	}
}
