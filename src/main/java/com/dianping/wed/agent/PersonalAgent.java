/*
 * Builds the personal-profile cell, where each row (avatar, nickname, phone, password, gender,
 * wedding date) opens a deep-link screen, a picker dialog or the photo chooser when tapped. Each
 * network call is kept in its own field, and onRequestFinish and onRequestFailed work out which
 * call finished by comparing references. Changing the avatar takes several steps: choose a photo,
 * crop it, scale and save it as a JPEG in onActivityResult, then upload it as multipart data; on
 * success the new image is shown and broadcasts are sent. A gender change stores the previous
 * value so that a failed update can restore it.
 */
package com.dianping.wed.agent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.dianping.archive.DPObject;
import com.dianping.base.app.NovaActivity;
import com.dianping.base.util.ImageUtils;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.StringInputStream;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiFormInputStream;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.util.ChainInputStream;
import com.dianping.util.TextUtils;
import com.dianping.wed.R;
import com.dianping.wed.base.WedUserBaseAgent;
import com.dianping.wed.photo.SelectPhotoUtil;
import com.dianping.wed.widget.PersonalItemView;
import com.dianping.wed.widget.WedDatePickerDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PersonalAgent extends WedUserBaseAgent implements View.OnClickListener,RequestHandler<MApiRequest,MApiResponse>{
	/**
	 * The rows are kept as fields so that request callbacks can refresh their subtitles later.
	 */
	PersonalItemView headItem,nickItem,phoneItem,sexItem,dateItem;
	/**
	 * Each of these request fields holds the call that is in flight, or null. The callbacks check
	 * identity against them to choose a branch, so a request must be stored before it is executed.
	 */
	MApiRequest updateProfileReq;
	MApiRequest uploadPhotoRequest;
	MApiRequest dateRequest;
	MApiRequest personRequest;
	/**
	 * genderid is 1 for male and 2 for female, as mapped in initViews. oldGenderid holds the value
	 * from before the dialog choice, so a failed update can put it back.
	 */
	int genderid,oldGenderid;
	/**
	 * Set when the pending profile update came from the gender dialog. Only then do the callbacks
	 * touch the gender row.
	 */
	boolean isSexChange;
	
	
	public static final int DATE_PICKER = 0x07d0;
	public static final int PHOTO_CROP_WITH_DATA = 3025;
	/**
	 * SCALE_IMAGE_SIZE is the target length of the longer side, and MIN_IMAGE_SIZE is the lowest
	 * allowed length of the shorter side; both are used in makeUploadPhoto.
	 */
	public static final int SCALE_IMAGE_SIZE = 700;
	public static final int MIN_IMAGE_SIZE = 140;
	public static final int JPEG_QUALITY = 80;
	public static final String ACTION_UPDATE_AVATAR = "com.dianping.main.user.UPDATE_AVATAR";
	/**
	 * Holds the cropped bitmap until the upload succeeds, and only then is it shown in the avatar
	 * row.
	 */
	Bitmap showBitmap;
	/**
	 * Temporary JPEG written by makeUploadPhoto. It is deleted after a successful upload.
	 */
	File image;
	public PersonalAgent(Object host) {
		super(host);
		// The wedding-info request starts before initViews creates the rows, so the personRequest
		// branch of onRequestFinish checks dateItem for null.
		sendPersonRequest();
		initViews();
	}
	void initViews() {
		View viewAgent = LayoutInflater.from(getContext()).inflate(R.layout.dpwed_agent_personal, getParentView(),false);
		// Every row is filled from the locally cached account profile, not from a fresh request.
		DPObject user = accountService().profile();
		headItem = (PersonalItemView) viewAgent.findViewById(R.id.dpwed_personal_agent_head);
		headItem.setHeadImage(user.getString("Avatar")).setTitle("头像");
		headItem.setOnClickListener(this);
		
		nickItem = (PersonalItemView) viewAgent.findViewById(R.id.dpwed_personal_agent_nickname);
		nickItem.setTitle("昵称").setSubTitle(user.getString("NickName"));
		nickItem.setOnClickListener(this);
		
		phoneItem = (PersonalItemView) viewAgent.findViewById(R.id.dpwed_personal_agent_phone);
		String phoneString = user.getString("GrouponPhone");
		if (TextUtils.isEmpty(phoneString)){
			phoneString = "为了您的账号安全请立即绑定";
		}else if(phoneString.length() == 11){
			phoneString = phoneString.substring(0,3) + "****" + phoneString.substring(7);
		}
		phoneItem.setTitle("手机").setSubTitle(phoneString);
		phoneItem.setOnClickListener(this);
		
		PersonalItemView accountItem = (PersonalItemView) viewAgent.findViewById(R.id.dpwed_personal_agent_account);
		accountItem.setTitle("账户密码").setSubTitle("修改密码");
		accountItem.getSubTextView().setTextColor(getResources().getColor(R.color.blue_link));
		accountItem.setOnClickListener(this);
		
		sexItem = (PersonalItemView) viewAgent.findViewById(R.id.dpwed_personal_agent_sex);
		
		
		genderid = user.getInt("Gender");
		String genderString = "设置";
		
		// Any Gender value other than 1 or 2 counts as unset: the row shows "设置" in link color to
		// invite a choice.
		if (genderid == 1 ){
			genderString = "男";
		}else if(genderid == 2){
			genderString = "女";
		}else{
			sexItem.getSubTextView().setTextColor(getResources().getColor(R.color.blue_link));
		}
		sexItem.setTitle("性别").setSubTitle(genderString);
		sexItem.setOnClickListener(this);
		
		dateItem = (PersonalItemView) viewAgent.findViewById(R.id.dpwed_personal_agent_weddingdate);
		dateItem.setTitle("婚期");
		dateItem.setOnClickListener(this);
		
		// An unset wedding date shows "设置" in link color. A set date shows the date in the normal
		// value color; both callbacks repeat this logic.
		if(wedAccountService().isSetting()){
			dateItem.getSubTextView().setTextColor(getResources().getColor(R.color.dpwed_personal_value_color));
			dateItem.setSubTitle(wedAccountService().date());
		}else{
			dateItem.getSubTextView().setTextColor(getResources().getColor(R.color.blue_link));
			dateItem.setSubTitle("设置");
		}
		
		
		
		
		addCell("", viewAgent);
	}
	void sendPersonRequest(){
		// The null guard stops a second fetch while the field is still set. Type 0 carries no
		// date, while sendChangeDateRequest sends type 1 plus weddate.
		if(personRequest == null){
			Uri.Builder builder = Uri.parse("http://m.api.dianping.com/dpwed/getwedmarriage.bin").buildUpon();
			builder.appendQueryParameter("type", "0");
			personRequest = mapiGet(this, builder.toString(), CacheType.DISABLED);
			mapiService().exec(personRequest, this);
		}
	}
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.dpwed_personal_agent_head){
			// Only one photo may be chosen; the selection comes back through onActivityResult
			// under SelectPhotoUtil.REQUEST_CODE.
			SelectPhotoUtil.selectPhoto((NovaActivity) getContext() , 1);
			
		}else if(v.getId() == R.id.dpwed_personal_agent_nickname){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpwed://editname"));
			startActivity(intent);
			
		}else if(v.getId() == R.id.dpwed_personal_agent_phone){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpwed://web?url=http://m.dianping.com/account/modifymobile?newtoken=!"));
			startActivity(intent);
			
		}else if(v.getId() == R.id.dpwed_personal_agent_account){
			//密码
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpwed://web?url=http://m.dianping.com/account/modifypassword?newtoken=!"));
			startActivity(intent);
			
		}else if(v.getId() == R.id.dpwed_personal_agent_sex){
			//性别
			oldGenderid = genderid;
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle("选择性别");
			String[] s = {"女","男"};
			builder.setItems(s, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// List index 0 ("女") maps to 2 and index 1 ("男") maps to 1. Picking the
					// current gender sends no request.
					if(which==0){
						genderid = 2;
					}
					if(which==1){
						genderid = 1;
					}
					if (oldGenderid!=genderid){
						isSexChange= true;
						updateUserProfile();
					}
					
				}
				
			});
			builder.show();
		}else if(v.getId() == R.id.dpwed_personal_agent_weddingdate){
			//设置婚期
			
			WedDatePickerDialog datePickerDialog = new WedDatePickerDialog(getContext(),android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
			
			datePickerDialog.setWedDatePickerClickListener(new WedDatePickerDialog.OnWedDatePickerClickListener() {
				
				@Override
				public void refreshActivity(String dateString) {
					// This path sends the request straight away without showing a progress dialog,
					// unlike the DATE_PICKER branch of onActivityResult.
					sendChangeDateRequest(dateString);
					
				}
			});
			datePickerDialog.show();
		}
		
	}
	
	void updateUserProfile(){
		// Any earlier profile update still running is aborted, so only the latest choice can reach
		// the callbacks.
		if (updateProfileReq != null) {
			mapiService().abort(updateProfileReq, this, true);
		}
		// The nickname is re-sent from the cached profile together with the new gender.
		updateProfileReq = BasicMApiRequest.mapiPost("https://m.api.dianping.com/updateprofile.bin", "token", accountService().token(),
				   "gender", ""+genderid,"nickname",accountService().profile().getString("NickName"));
		mapiService().exec(updateProfileReq, this);
		showProgressDialog("正在修改请稍后...");
		
	}
	@Override
	public void onAgentChanged(Bundle bundle) {
		super.onAgentChanged(bundle);
		if(bundle!=null){
			// The nickname editor's result reaches this agent as a bundle carrying newUserName.
			if(bundle.containsKey("newUserName")){
				nickItem.setSubTitle(bundle.getString("newUserName"));
			}
		}
	}
	@Override
	public void onRequestFinish(MApiRequest request, MApiResponse response) {
		// Success needs a DPObject result; any other result falls through to the later branches,
		// which compare against other requests.
		if (request == updateProfileReq&&response.result() instanceof DPObject) {
			updateProfileReq = null;
			dismissDialog();
			if(isSexChange){
				isSexChange = false;
				oldGenderid = genderid;
				// Only 1 or 2 can reach this point, so every value other than 1 shows "女".
				sexItem.setSubTitle(genderid==1?"男":"女");
				sexItem.getSubTextView().setTextColor(getResources().getColor(R.color.dpwed_personal_value_color));
				showToast("性别修改成功");
				Intent i = new Intent("com.dianping.action.PROFILE_EDIT");
				i.putExtra("newUserGenderid", genderid);
				getContext().sendBroadcast(i);
			} 
		}else if (request == uploadPhotoRequest){
			// The avatar row is updated only if the cropped bitmap is still held. The temp file is
			// deleted only on this path.
			if(response.result() instanceof DPObject && showBitmap != null){
				DPObject msg = (DPObject) response.result();
				if(msg!=null){
					showToast(msg.getString("Content"));
				}
				if (headItem != null){
					headItem.getHeadImageView().setImageBitmap(showBitmap);
				}
				Intent intent = new Intent(ACTION_UPDATE_AVATAR);
				getContext().sendBroadcast(intent);
				wedAccountService().updateAvatar();
				Intent userEditIntent = new Intent("com.dianping.action.USER_EDIT");
				getContext().sendBroadcast(userEditIntent);
				showBitmap = null;
				if (image != null) {
					image.delete();
					image = null;
				}
			}
			// The dialog is dismissed and the field cleared whatever the outcome, so a new upload
			// is not aborted for nothing.
			dismissDialog();
			uploadPhotoRequest = null;
		} else if (request == dateRequest){
			dateRequest = null;
			DPObject object = (DPObject)response.result();
			// wedAccountService interprets the response, and isSetting() and date() then reflect
			// it.
			wedAccountService().updateWeddingDate(object);
			if(wedAccountService().isSetting()){
				dateItem.getSubTextView().setTextColor(getResources().getColor(R.color.dpwed_personal_value_color));
				dateItem.setSubTitle(wedAccountService().date());
			}else{
				dateItem.getSubTextView().setTextColor(getResources().getColor(R.color.blue_link));
				dateItem.setSubTitle("设置");
			}
			dismissDialog();
		} else if(request == personRequest){
			DPObject object = (DPObject) response.result();
			wedAccountService().updateWeddingDate(object);
			// dateItem can be null here because this request was sent before initViews ran.
			if(wedAccountService().isSetting() && dateItem!=null){
				dateItem.getSubTextView().setTextColor(getResources().getColor(R.color.dpwed_personal_value_color));
				dateItem.setSubTitle(wedAccountService().date());
			}else if(dateItem!=null){
				dateItem.getSubTextView().setTextColor(getResources().getColor(R.color.blue_link));
				dateItem.setSubTitle("设置");
			}
		}
		
	}
	@Override
	public void onRequestFailed(MApiRequest request, MApiResponse response) {
		if (request == updateProfileReq) {
			updateProfileReq = null;
			dismissDialog();
			if(isSexChange){
				isSexChange = false;//改回来
				// Restoring genderid keeps it in step with the label, which is changed only on
				// success.
				genderid = oldGenderid;//改回来
			} 
			if(response.message()!= null){
				if (getContext() instanceof NovaActivity) {
					((NovaActivity) getContext()).showMessageDialog(response.message());
				}
			}else{
				showToast("网络不给力哦，修改失败");
			}
		} else if (request == uploadPhotoRequest){
			// A server message carried in the failure result is preferred over the generic toast.
			DPObject msg = (DPObject) response.result();
			if(msg!=null){
				showToast(msg.getString("Content"));
			}else{
				showToast("上传头像失败，请重试");
			}
			dismissDialog();
			uploadPhotoRequest = null;
		} else if (request == dateRequest){
			dateRequest = null;
			if (response.message() != null){
				showToast(response.message().toString());
			} else {
				showToast("修改婚期失败，请重试");
			}
			dismissDialog();
		} else if (request == personRequest){
			personRequest = null;
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled or failed results are ignored for every request code.
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
				case SelectPhotoUtil.REQUEST_CODE:
					if (resultCode == Activity.RESULT_OK) {
						ArrayList<String> stringArrayList = data.getStringArrayListExtra("selectedPhotos");
						if(stringArrayList.size()>0){
							// Only the first selected path is cropped. The PHOTO_CROP_WITH_DATA
							// branch below reads a cropped bitmap from the "data" extra.
							ImageUtils.doCropPhoto((NovaActivity)getContext(), stringArrayList.get(0));
						}
					}
					break;
				case DATE_PICKER:
					showProgressDialog("正在修改婚期");
					String dateString = data.getStringExtra("date");
					sendChangeDateRequest(dateString);
					break;
				case PHOTO_CROP_WITH_DATA:
					if(resultCode == Activity.RESULT_OK && data != null){
						showBitmap = data.getParcelableExtra("data");
						if(showBitmap != null){
							// makeUploadPhoto returns null on any error, which skips the upload.
							// Otherwise the open file stream becomes the image part of the
							// multipart body.
							image = makeUploadPhoto(showBitmap);
							try {
								if(image!=null){
									FileInputStream input = new FileInputStream(image);
									showProgressDialog("正在上传..");
									addAvatarRequest(token(), input);
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
						}
					}
					
			
			}
		}
	}
	void sendChangeDateRequest(String dateString){
		// Aborting the earlier date change means only the newest date is applied by the callbacks.
		if(dateRequest!=null){
			mapiService().abort(dateRequest, this, true);
		}
		Uri.Builder builder = Uri.parse("http://m.api.dianping.com/dpwed/getwedmarriage.bin").buildUpon();
		builder.appendQueryParameter("type", "1");
		builder.appendQueryParameter("weddate", dateString);
		dateRequest = mapiGet(this, builder.toString(), CacheType.DISABLED);
		mapiService().exec(dateRequest, this);
	}
	/**
	 * Builds the multipart body as a chain of streams read in order: the JPEG part header, the
	 * image bytes from part2, the be_data part header, the token form stream, and the closing
	 * boundary. Reordering the parts would corrupt the body.
	 */
	void addAvatarRequest(String token, InputStream part2) {
		if (uploadPhotoRequest != null) {
			mapiService().abort(uploadPhotoRequest, this, true);
		}
		//step1: construct args
		Random r = new Random(System.currentTimeMillis());
		// The boundary is randomized per upload so that it is unlikely to appear inside the image
		// bytes.
		String boundary = "----------ANDRIOD_" + Long.toString(r.nextLong());
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		headers.add(new BasicNameValuePair("connection", "keep-alive"));
		headers.add(new BasicNameValuePair("Charset", "UTF-8"));
		headers.add(new BasicNameValuePair("Content-Type", "multipart/form-data; boundary="+boundary));

		StringBuilder sb = new StringBuilder();
		sb.append("--").append(boundary).append("\r\n");
		sb.append("Content-Disposition: form-data; name=\"UploadFile2\"; filename=\"dianping_upload.jpg\"").append("\r\n");
		sb.append("Content-Type: image/jpeg\r\n");
		sb.append("\r\n");
		StringInputStream part1 = new StringInputStream(sb.toString());

		StringBuilder sb1 = new StringBuilder();
		// The leading CRLF ends the image data before the next boundary line.
		sb1.append("\r\n");
		sb1.append("--").append(boundary).append("\r\n");
		sb1.append("Content-Disposition: form-data; name=\"be_data\"; filename=\"be_data\"").append("\r\n");
		sb1.append("Content-Type: application/octet-stream\r\n");
		sb1.append("Content-Transfer-Encoding: binary\r\n");
		sb1.append("\r\n");
		StringInputStream part3 = new StringInputStream(sb1.toString());

		MApiFormInputStream part4 = new MApiFormInputStream("token", token);

		StringBuilder sb2 = new StringBuilder();
		sb2.append("\r\n");
		// The trailing "--" after the boundary marks the end of the multipart body.
		sb2.append("--").append(boundary).append("--").append("\r\n");
		StringInputStream part5 = new StringInputStream(sb2.toString());

	    // construct service
	    ChainInputStream cis = new ChainInputStream(part1, part2, part3, part4, part5);
	    uploadPhotoRequest = new BasicMApiRequest("https://m.api.dianping.com/addavatar.bin", "POST", cis, CacheType.DISABLED, false, headers);
		mapiService().exec(uploadPhotoRequest, this);
	}
	/**
	 * Scales so that the longer side becomes 700: 1000x500 becomes 700x350. If the shorter side is
	 * under 140, it is scaled to 140 instead: 400x100 becomes 560x140, and the longer side may
	 * then exceed 700. The JPEG always goes to the same file in the app files dir, overwriting the
	 * previous one, and null is returned on any exception.
	 */
	File makeUploadPhoto(Bitmap origBitmap) {
			File path = null;
			try{
			float scale;		
			// first, scale to a large size
			scale = (float) SCALE_IMAGE_SIZE / (origBitmap.getWidth() > origBitmap.getHeight() ? origBitmap.getWidth() : origBitmap.getHeight());
			if ((origBitmap.getWidth() > origBitmap.getHeight() ? origBitmap.getHeight() : origBitmap.getWidth()) < MIN_IMAGE_SIZE) {
				// special case, scale to a min size
				scale = (float) MIN_IMAGE_SIZE / (origBitmap.getWidth() > origBitmap.getHeight() ? origBitmap.getHeight() : origBitmap.getWidth());
			}
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(origBitmap, (int)(origBitmap.getWidth() * scale), (int)(origBitmap.getHeight() * scale), true);
			path= new File(getContext().getFilesDir(),"dianping_upload.jpg");
			FileOutputStream out = new FileOutputStream(path);
			resizedBitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
			out.flush();
			out.close();
			} catch (Exception e) {
				e.printStackTrace();
				path = null;
			}
			return path;
		}

}
