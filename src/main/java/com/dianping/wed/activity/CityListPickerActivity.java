/*
 * Lets the user pick a city from a grid filled by a single MApi request and makes the pick the
 * app's current city. onCreate installs a CityAdapter whose only row is the All_CITY category,
 * then sends the request. onRequestFinish stores the cities through CityUtils, puts them into
 * All_CITY.cityList and refreshes the adapter, which renders the row as a CityGridLayoutView.
 * Clicks come back through onClick with a City tag, and doClickCity either opens the city's url or
 * calls doSwitch. doSwitch sets the result and finishes through mHandler.
 */
package com.dianping.wed.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;

import com.dianping.app.Environment;
import com.dianping.archive.DPObject;
import com.dianping.base.widget.NovaListActivity;
import com.dianping.base.widget.TitleBar;
import com.dianping.content.CityUtils;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.City;
import com.dianping.wed.R;
import com.dianping.wed.widget.CityGridLayoutView;
import com.dianping.widget.view.NovaTextView;

import java.util.ArrayList;
import java.util.Arrays;

public class CityListPickerActivity extends NovaListActivity implements OnItemClickListener, OnClickListener,
        RequestHandler<MApiRequest, MApiResponse> {

	/**
	 * Read from the "intent" extra; when non-empty, doSwitch starts it with request code 101
	 * before finishing.
	 */
	private String				mIntentDataString;
	/**
	 * Starts true and changes only when restored from saved state, so a recreated activity keeps
	 * the same title visibility.
	 */
	private boolean				shouldShowTitle	= true;
	/**
	 * The request in flight, matched by identity in both callbacks and cleared once it ends, so a
	 * null value means nothing is pending for onDestroy to abort.
	 */
	MApiRequest					AllCityRequest;
	private static final int	MSG_FINISH_ACTIVITY	= 0;
	/**
	 * Finishing is posted as a message rather than done inline, so doSwitch returns and any
	 * startActivityForResult it issued is queued before dismissDialog and finish run.
	 */
	private Handler				mHandler			= new Handler() {
														public void handleMessage(Message msg) {
															switch (msg.what) {
																case MSG_FINISH_ACTIVITY:
																	dismissDialog();
																	finish();
																	break;
															}
														}
													};

	/**
	 * One titled grid section; cityList stays null until onRequestFinish fills it, and the other
	 * fields go straight to CityGridLayoutView.setItems.
	 */
	protected class CategoryViewInfo {
		private String		title;
		private int			limit;
		private String		elementName;
		private int			categoryID;
		private ArrayList<City>	cityList;

		public CategoryViewInfo(String title, int limit, String elementName, int categoryID) {
			this.title = title;
			this.limit = limit;
			this.elementName = elementName;
			this.categoryID = categoryID;
		}
	}

	CategoryViewInfo	All_CITY	= new CategoryViewInfo("全部城市", 12, "all_city", 4);

	Object[]			all_city	= { All_CITY };

	/**
	 * Each row is one category object copied from all_city; getView builds a view only for
	 * CategoryViewInfo entries and returns null for anything else.
	 */
	class CityAdapter extends BaseAdapter {
		ArrayList<Object>	list	= new ArrayList<Object>();

		public CityAdapter() {
			resetData();
		}

		public void resetData() {
			list.clear();
			list.addAll(Arrays.asList(all_city));
		}

		/**
		 * The list is rebuilt from all_city before the base notify, so the rows always match that
		 * array; the cities themselves are read from All_CITY when getView runs.
		 */
		@Override
		public void notifyDataSetChanged() {
			resetData();
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			Object obj = getItem(position);
			if (obj instanceof City) {
				return ((City) obj).id();
			} else {
				return position << 32;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret = null;
			Object obj = getItem(position);
			if (obj instanceof CategoryViewInfo) {
				CategoryViewInfo info = (CategoryViewInfo) obj;
				ret = createcityCategoryLayout(info.title, info.cityList, CityListPickerActivity.this, convertView, parent,
						info.limit, info.elementName, info.categoryID);
			}
			return ret;
		}
	}

	protected CityAdapter	cityAdapter;
	protected SharedPreferences	mPref;

	@Override
	protected void setupView() {
		super.setContentView(R.layout.dpwed_city_list);
	}

	/**
	 * The saved flag must be restored before setTitleVisibility reads it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			shouldShowTitle = savedInstanceState.getBoolean("shouldShowTitle");
		}
		setTitleVisibility(shouldShowTitle ? View.VISIBLE : View.GONE);

		mPref = preferences();
		mIntentDataString = getIntent().getStringExtra("intent");

		super.setTitle("城市列表");

		// The adapter exists before the request is sent because onRequestFinish calls
		// notifyDataSetChanged on it.
		cityAdapter = new CityAdapter();
		listView.setAdapter(cityAdapter);
		listView.setOnItemClickListener(this);
		listView.setBackgroundColor(getResources().getColor(R.color.dpwed_common_bg_color));

		loadAllCityServer();
		// The first render shows the category with a null city list until the response arrives.
		cityAdapter.notifyDataSetChanged();
		
		// Mirrors the back-key handling so both exits fall back to City.DEFAULT when the current
		// city id is 0.
		getTitleBar().setLeftView(R.drawable.title_btn_back, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (cityConfig().currentCity().id() == 0) {
					// if none of city has been locate, move back and return to here
					// make sure the new selected city is default city

					doSwitch(City.DEFAULT);
				}
				onBackPressed();
			}
		});
	}

	/**
	 * Only the first back event (repeat count 0) is handled here; repeats from a held key and all
	 * other keys go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (event.getRepeatCount() == 0) {
					if (cityConfig().currentCity().id() == 0) {
						// if none of city has been locate, move back and return to here
						// make sure the new selected city is default city
						doSwitch(City.DEFAULT);
					}
					onBackPressed();
					ret = true;
				} else {
					ret = super.onKeyDown(keyCode, event);
				}
				break;
			default:
				ret = super.onKeyDown(keyCode, event);
				break;
		}
		return ret;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("shouldShowTitle", shouldShowTitle);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// Cancels a still-pending city request registered with this activity as its handler.
		if (AllCityRequest != null) {
			mapiService().abort(AllCityRequest, this, true);
		}
		super.onDestroy();
	}

	/**
	 * Passes the parsed list together with the raw response bytes to CityUtils; being protected,
	 * subclasses can change how cities are stored.
	 */
	protected void setCities(DPObject[] cityObjs, byte[] bytes) {
		CityUtils.setCities(cityObjs, bytes);
	}

	@Override
	protected TitleBar initCustomTitle() {
		return TitleBar.build(this, 100);
	}

	/**
	 * Reuses convertView only when it already is a CityGridLayoutView; the activity is passed as
	 * listener, so taps inside the grid arrive in onClick.
	 */
	protected View createcityCategoryLayout(String title, ArrayList<City> cityList, OnClickListener listener, View convertView,
			ViewGroup parent, int limit, String elementName, int categoryID) {
		CityGridLayoutView view = null;
		if (convertView instanceof CityGridLayoutView) {
			view = (CityGridLayoutView) convertView;
		}
		if (view == null) {
			view = new CityGridLayoutView(parent.getContext());
		}
		view.setItems(title, cityList, listener, limit, elementName, categoryID);
		return view;
	}

	/**
	 * The padding is read before setBackgroundResource and written back afterwards because setting
	 * a background drawable can replace the view's padding.
	 */
	protected NovaTextView createCity(View convertView, ViewGroup parent, int bkgRes, int height) {
		NovaTextView cityTextView = null;
		if (convertView instanceof NovaTextView) {
			cityTextView = (NovaTextView) convertView;
		}
		if (cityTextView == null) {
			cityTextView = (NovaTextView) getLayoutInflater().inflate(R.layout.dpwed_city_item, parent, false);
		}
		int bottom = cityTextView.getPaddingBottom();
		int top = cityTextView.getPaddingTop();
		int right = cityTextView.getPaddingRight();
		int left = cityTextView.getPaddingLeft();
		cityTextView.setBackgroundResource(bkgRes);
		cityTextView.setPadding(left, top, right, bottom);
		cityTextView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));

		return cityTextView;
	}

	/**
	 * Set by onItemClick or onClick and then read by doClickCity, which casts it to City, so it
	 * must hold a City before that call.
	 */
	Object	selectedItem;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectedItem = listView.getItemAtPosition(position);
		if (selectedItem instanceof City) {
			// Records that the user picked a city in "wed_usercity"; commit writes it
			// synchronously before the switch or navigation begins.
			SharedPreferences sp = getSharedPreferences("wed_usercity", MODE_PRIVATE);
			Editor ed = sp.edit();
			ed.putString("isPickCity", "1");
			ed.commit();
			doClickCity();
		}
	}

	/**
	 * An empty url means a plain switch; otherwise the url gets "&isNeedCity=false" appended,
	 * which assumes it already has a query string, e.g. "…?a=1" becomes "…?a=1&isNeedCity=false".
	 */
	public void doClickCity() {
		if (TextUtils.isEmpty(((City) selectedItem).url())) {
			doSwitch((City) selectedItem);
		} else {
			String url = ((City) selectedItem).url() + "&isNeedCity=false";
			startActivity(url);
		}
	}

	/**
	 * A null city does nothing; otherwise the copy CityUtils holds under the same id is preferred,
	 * switched to, and returned under the "city" extra with RESULT_OK.
	 */
	protected void doSwitch(City city) {
		if (city != null) {
			City localCity = CityUtils.getCityById(city.id());
			if (localCity != null){
				city = localCity;
			}
			cityConfig().switchCity(city);

			Intent i = new Intent();
			// 将数据放入意图中。
			i.putExtra("city", city);
			setResult(RESULT_OK, i);
			if (!TextUtils.isEmpty(mIntentDataString)) {
				startActivityForResult(mIntentDataString, 101);
			}
			mHandler.sendEmptyMessage(MSG_FINISH_ACTIVITY);
		}
	}

	/**
	 * The progress dialog appears only when CityUtils holds no cities yet; the request carries the
	 * current city id and app version and is cached daily.
	 */
	public void loadAllCityServer() {
		if (CityUtils.getCities() == null) {
			showProgressDialog("正在加载城市列表请稍候...");
		}
		AllCityRequest = BasicMApiRequest.mapiGet("http://mapi.example/dpwed/getwedcityinfo.bin?cityid=" + cityId() + "&v="
				+ Environment.versionName(), CacheType.DAILY);
		mapiService().exec(AllCityRequest, this);
	}

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse resp) {
		if (req == AllCityRequest) {
			dismissDialog();
			// A non-DPObject result only closes the dialog; the raw array goes to setCities even
			// when null, but cityList is replaced only when the array exists.
			if (resp.result() instanceof DPObject) {
				DPObject Cities = (DPObject) resp.result();
				DPObject AllCityList[] = Cities.getArray("List");

				setCities(Cities.getArray("List"), resp.rawData());

				if (AllCityList != null) {
					ArrayList<City> List = new ArrayList<City>();
					for (int i = 0; i < AllCityList.length; i++) {
						List.add(City.fromDPObject(AllCityList[i]));
					}
					All_CITY.cityList = List;
				}
				cityAdapter.notifyDataSetChanged();
			}
			AllCityRequest = null;
		}
	}

	/**
	 * On failure the list keeps whatever cities it already had; only the dialog and the request
	 * reference are cleared.
	 */
	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		if (req == AllCityRequest) {
			dismissDialog();
			AllCityRequest = null;
		}
	}

	@Override
	public void onClick(View v) {
		// Grid cells carry their City as the view tag; any other tag is ignored.
		selectedItem = v.getTag();
		if (selectedItem instanceof City) {
			SharedPreferences sp = getSharedPreferences("wed_usercity", MODE_PRIVATE);
			Editor ed = sp.edit();
			ed.putString("isPickCity", "1");
			ed.commit();
			doClickCity();
		}
	}

}
