/*
 * Lists the emails a device is shared with and lets the user unshare any of them. Each row shows
 * the email, a status icon and a delete icon. The icon for the active user's email differs from
 * the icon for every other email. Tapping delete opens a confirmation dialog. Confirming sends a
 * DELETE request built from the email's user key and the device address, then removes the email
 * from the list and refreshes the rows.
 */
package com.obvetia.android.keycofinder.ui.keycoshare;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.connector.DefaultConstants;
import com.obvetia.android.keycofinder.connector.SendRequestTask;
import com.obvetia.android.keycofinder.utility.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * show share user list for delete
 * 
 *
 */
public class ShareUserAdapter extends BaseAdapter{


	private Activity mContext;
	/**
	 * Held by reference, so removing an email in the dialog also changes the caller's list.
	 */
	private ArrayList<String> list_share_user;

	private LayoutInflater layoutInflater;

	private String activeUserEmail;

	private String mDeviceAddress;
	
	/**
	 * Maps each shared email to the user key that the delete request sends.
	 */
	private HashMap<String, String> sharedUserEmailUserKey;

	
	public ShareUserAdapter(Activity context, ArrayList<String> list,String usermail,HashMap<String, String> mail_userkey,String deviceAddress)
	{
		mDeviceAddress=deviceAddress;
		sharedUserEmailUserKey=mail_userkey;
		list_share_user=list;

		mContext=context;

		layoutInflater=LayoutInflater.from(mContext);

		activeUserEmail=usermail;

	}
	@Override
	public int getCount() {

		return list_share_user.size();
	}

	@Override
	public Object getItem(int position) {

		return list_share_user.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}



	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {


		ViewHolder holder=null;

		// A new row is inflated only when no recycled view is given; its child views are cached in
		// a ViewHolder tag so recycled rows skip the lookups.
		if(convertView==null)
		{
			convertView=layoutInflater.inflate(R.layout.custom_share_userlist, null);

			holder=new ViewHolder();

			holder.userid=(TextView)convertView.findViewById(R.id.shared_user_id);

			holder.img=(ImageView)convertView.findViewById(R.id.share_user_delete);
			holder.statusImage= (ImageView) convertView.findViewById(R.id.img_status_shared_id);
			convertView.setTag(holder);

		}
		else
		{
			holder=(ViewHolder)convertView.getTag();
		}	
		// Null or empty entries skip this block, so the row keeps whatever text and icon its view
		// last had.
		if(list_share_user.get(position) != null && !list_share_user.get(position).equalsIgnoreCase("")) {
			String username = list_share_user.get(position);
			holder.userid.setText(username);
			// The match is exact and case-sensitive.
			if (username.equals(activeUserEmail)) {
				holder.statusImage.setImageResource(R.drawable.icon_main_map_crcl_g);
			} else {
				holder.statusImage.setImageResource(R.drawable.icon_main_map_crsl_r);
			}
		}


		// The listener is set again on every bind, so a recycled view always acts on its current
		// position.
		holder.img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(mContext, mDeviceAddress, Toast.LENGTH_SHORT).show();
				UnshareDeviceDialog(getItem(position));

			}
		});


		return convertView;
	}


	static class ViewHolder
	{
		TextView userid;
		ImageView img;
		ImageView statusImage;

	}
	//Confirm Dialog before Deleting Share User/Device
	void UnshareDeviceDialog(final Object email)
	{


		final Dialog dialog=Utils.keycoCustomDialog(mContext, mContext.getString(R.string.do_you_want_to_unshare));

		Button btn_alert_yes=(Button)dialog.findViewById(R.id.btn_alert_yes);
		Button btn_alert_no=(Button)dialog.findViewById(R.id.btn_alert_no);

		btn_alert_yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				//Server Api call for unsharing

				requestUnshareUser(email.toString());

				// remove(Object) drops the first element equal to the email, so with duplicates
				// only one goes. It runs right after the request is started, without waiting for
				// the server's reply.
				list_share_user.remove(email);

				notifyDataSetChanged();
				dialog.dismiss();

			}
		});

		btn_alert_no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});

	}


	/**
	 * Request the server to unshare the device from the given user
	 */
	private void requestUnshareUser(String usermail) {
		String url= DefaultConstants.DEVICE_SHARE_DELETE_SHARED_DEVICE;
		SendRequestTask request= new SendRequestTask(mContext,mContext.getString(R.string.unsharing_device),true);
		String deviceui = Utils.createDeviceui(mDeviceAddress);
		// The user key is looked up by email, and deveui is derived from the device address by
		// Utils.createDeviceui; both are appended to the constant as query parameters.
		String strUrl=url+"userkey="+sharedUserEmailUserKey.get(usermail)+"&"+"deveui="+deviceui;
		Log.e("ShareUserAdapter","Delete request = "+strUrl);
		request.setRequestType("DELETE");
		request.execute(strUrl,"");
	}

}
