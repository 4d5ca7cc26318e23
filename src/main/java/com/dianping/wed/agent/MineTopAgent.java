/*
 * Builds the logged-in profile header with avatar, nickname and wedding-date text, plus shortcuts
 * to editing, orders, favorites, settings and chat. The constructor first fires one uncached
 * marriage-data request, then fills the cell from the account profile and the wedding account's
 * stored message. When the request finishes, its Message replaces the date text and the whole
 * object goes to updateWeddingDate. onResume re-reads both services so that changes made on other
 * screens show on return. onClick maps each view id to a deep link.
 */
package com.dianping.wed.agent;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.base.widget.CustomImageButton;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.imagemanager.DPNetworkImageView;
import com.dianping.util.TextUtils;
import com.dianping.wed.R;
import com.dianping.wed.activity.MainActivity;
import com.dianping.wed.base.WedUserBaseAgent;
import com.dianping.widget.view.NovaLinearLayout;
import com.dianping.widget.view.NovaRelativeLayout;

public class MineTopAgent extends WedUserBaseAgent implements RequestHandler<MApiRequest, MApiResponse>, View.OnClickListener {

	/**
	 * A non-null value stops sendPersonRequest from sending again. onRequestFailed resets it to
	 * null so that a later call can retry.
	 */
	MApiRequest personRequest;

	TextView nameView;
	DPNetworkImageView imageView;
	TextView dateView;

	public MineTopAgent(final Object host) {
		super(host);
		// The request goes out before initViews assigns dateView, which is why onRequestFinish
		// checks dateView for null.
		sendPersonRequest();
		initViews();
	}

	void initViews() {
		final View top = LayoutInflater.from(getContext()).inflate(R.layout.dpwed_agent_mine_top, getParentView(), false);

		imageView = (DPNetworkImageView) top.findViewById(R.id.dpwed_mine_head);
		// Precondition: profile() must be non-null here, since it is dereferenced without the
		// check that onResume performs.
		final DPObject user = accountService().profile();
		imageView.setImage(user.getString("Avatar"));

		nameView = (TextView) top.findViewById(R.id.dpwed_mine_name);
		nameView.setText(user.getString("NickName"));

		NovaRelativeLayout editLayout = (NovaRelativeLayout) top.findViewById(R.id.dpwed_mine_edit_layout);		
		editLayout.setGAString("information");
		editLayout.setOnClickListener(this);
		
		
		final NovaLinearLayout layoutOrders = (NovaLinearLayout) top.findViewById(R.id.dpwed_mine_layout_orders);
		layoutOrders.setGAString("myorder");
		layoutOrders.setOnClickListener(this);

		final NovaLinearLayout layoutFavorite = (NovaLinearLayout) top.findViewById(R.id.dpwed_mine_layout_favorite);
		layoutFavorite.setGAString("mycollection");
		layoutFavorite.setOnClickListener(this);

		final CustomImageButton settingBtn = (CustomImageButton) top.findViewById(R.id.dpwed_button_setting);
		settingBtn.setOnClickListener(this);
		settingBtn.setGAString("setup");

		final CustomImageButton chatBtn = (CustomImageButton) top.findViewById(R.id.dpwed_button_message);
		chatBtn.setOnClickListener(this);
		chatBtn.setGAString("chat");

		dateView = (TextView) top.findViewById(R.id.dpwed_mine_wedding_date);
		// Starts with the locally stored message. The network reply may overwrite it later.
		dateView.setText(wedAccountService().message());

		addCell("", top);
	}

	void sendPersonRequest() {
		if (personRequest == null) {
			final Uri.Builder builder = Uri.parse("http://m.api.dianping.com/dpwed/getwedmarriage.bin").buildUpon();
			builder.appendQueryParameter("type", "0");
			// DISABLED caching means each send fetches a fresh response rather than a stored copy.
			personRequest = mapiGet(this, builder.toString(), CacheType.DISABLED);
			mapiService().exec(personRequest, this);
		}
	}

	@Override
	public void onRequestFinish(MApiRequest request, MApiResponse response) {
		if (request == personRequest) {
			final DPObject object = (DPObject) response.result();
			// An empty or missing Message keeps the current text, but the object is still passed
			// to updateWeddingDate.
			final String message = object.getString("Message");
			if (!TextUtils.isEmpty(message) && dateView != null) {
				dateView.setText(message);
			}

			wedAccountService().updateWeddingDate(object);
		}
	}

	@Override
	public void onRequestFailed(MApiRequest request, MApiResponse response) {
		if (request == personRequest) {
			personRequest = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each view is refreshed on its own and skipped when the view or its data source is null.
		if (nameView != null && accountService().profile() != null) {
			nameView.setText(accountService().profile().getString("NickName"));
		}
		if (imageView != null && accountService().profile() != null) {
			imageView.setImage(accountService().profile().getString("Avatar"));
		}
		if (dateView != null && wedAccountService() != null) {
			dateView.setText(wedAccountService().message());
		}

	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.dpwed_mine_edit_layout) {
			final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("dpwed://personal"));
			startActivity(view);
		} else if (v.getId() == R.id.dpwed_mine_layout_orders) {
			final Intent view = new Intent(Intent.ACTION_VIEW,
					Uri.parse("dpwed://web?url=http://m.dianping.com/wedding/order/mylist?token=*"));
			startActivity(view);
		} else if (v.getId() == R.id.dpwed_mine_layout_favorite) {
			final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("dpwed://myfavorite"));
			startActivity(view);
		} else if (v.getId() == R.id.dpwed_button_setting) {
			final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("dpwed://setting"));
			startActivity(view);
		} else if (v.getId() == R.id.dpwed_button_message) {
			// Fallback target, kept when the host is not MainActivity or when it has no chat
			// object.
			String url = "http://m.dianping.com/wedding/chat/ucontacts?token=!";
			if (getContext() instanceof MainActivity) {
				final DPObject contact = ((MainActivity) getContext()).getChatObject();
				if (contact != null) {
					url = contact.getString("DefaultLink");
				}
				((MainActivity) getContext()).shouldRequestChat(true);
			}
			// Encoding keeps the target URL's own query characters inside the url parameter of the
			// web deep link.
			final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("dpwed://web?url=" + Uri.encode(url)));
			startActivity(view);
		}

	}

}
