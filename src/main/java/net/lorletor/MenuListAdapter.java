package net.lorletor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MenuListAdapter extends BaseAdapter {
   
	Context context;
	String[] mTitle;
	String[] mSubTitle;
	int[] mIcon;
	LayoutInflater inflater;
	private SharedPreferences settings;
	public static final String PREFS_NAME = "UserCredentials";
	private ArrayList<SmsInfo> smsInfo;
	DatabaseHandler db;
	int read_count=0;
	ArrayList<String> addresses;
   
	public MenuListAdapter(Context context, String[] title) {
		super();
		this.context = context;	
		this.mTitle = title;
	}
 
	@Override
	public int getCount() {
		return mTitle.length;
	}
 
	@Override
	public Object getItem(int position) {
		return mTitle[position];
	}
 
	@Override
	public long getItemId(int position) {
		return position;
	}
 
	@Override
	public View getView(int position, View itemView, ViewGroup parent) {
      
		smsInfo = new ArrayList<SmsInfo>();
	    addresses = new ArrayList<String>();
	    db = new DatabaseHandler(context);
	    settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		itemView = inflater.inflate(R.layout.drawer_list_item, parent, false);
     
		RelativeLayout view = (RelativeLayout)itemView.findViewById(R.id.relay_listbg);
		
		// Locate the TextViews in drawer_list_item.xml
		TextView txtTitle = (TextView) itemView.findViewById(R.id.txt_listname);
     
		RelativeLayout relay_listbg= (RelativeLayout)itemView.findViewById(R.id.relay_listbg);
		 
		ImageView img_arrow=(ImageView)itemView.findViewById(R.id.img_arrow);
		TextView btn_num=(TextView)itemView.findViewById(R.id.btn_num);
		
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		int actionBar = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 79, displayMetrics);
		int height_screen = displayMetrics.heightPixels-actionBar;
		
		//Set the height of relaylayout for every list item programmatically
		view.getLayoutParams().height = (int)Math.floor(height_screen/4.0f);
		
		// Capture position and set results to the TextViews
		
		txtTitle.setText(mTitle[position]);
	
		if (position == 0) {
			btn_num.setVisibility(View.VISIBLE);
			relay_listbg.setBackgroundColor(Color.parseColor("#00d1fe"));
			 if(MainActivity.frag.equalsIgnoreCase("net.lorletor.FragmentMainSMS"))
			 {
				 txtTitle.setTextColor(Color.parseColor("#edff41"));
				 img_arrow.setImageResource(R.drawable.arrow_selected);
			 }
			 else
			 {
				 txtTitle.setTextColor(Color.parseColor("#ffffff"));
				 img_arrow.setImageResource(R.drawable.arrow_unselected);
			 }
			 
			 if(settings.getString("Auto", null)!=null)
			    	smsInfo=  db.getAllInboxSms();
			    else
			    	smsInfo=  db.getAllInboxSms();
			 
			 if(settings.getString("Manual", null)!=null)
					smsInfo=  db.getAllInboxSmsManual();
			    else
			    	smsInfo=  db.getAllInboxSms();
		
			 read_count=0;
    			for(int i=0;i<smsInfo.size();i++)
    			{
    				if(	smsInfo.get(i).getRead().equalsIgnoreCase("0"))
    				{
    						if(!addresses.contains(smsInfo.get(i).getNumber()))
    						{
    							read_count++;
    							addresses.add(smsInfo.get(i).getNumber());
    						}
    				}
    			}
    			if(read_count>0)
				{
					btn_num.setBackgroundResource(R.drawable.circle_blocked);
					btn_num.setTextColor(Color.parseColor("#01D1FF"));
					btn_num.setText(String.valueOf(read_count));
					addresses.clear();
				}
    			else
    				btn_num.setVisibility(View.GONE);
		}
		
		if(position==1)
		{
			btn_num.setVisibility(View.VISIBLE);
			relay_listbg.setBackgroundColor(Color.parseColor("#03a9f4"));
			 if(MainActivity.frag.equalsIgnoreCase("net.lorletor.FragmentBlockedList"))
			 {
				 txtTitle.setTextColor(Color.parseColor("#edff41"));
				 img_arrow.setImageResource(R.drawable.arrow_selected);
			 }
			 else
			 {
				 txtTitle.setTextColor(Color.parseColor("#ffffff"));
				 img_arrow.setImageResource(R.drawable.arrow_unselected);
			 }
			 if(settings.getString("Auto", null)!=null)
			    	smsInfo=  db.getBlockedInboxSms();
			    else
			    	smsInfo=  db.getBlockedInboxSms();
			 if(settings.getString("Manual", null)!=null)
					smsInfo=  db.getBlockedInboxSmsManual();
			    else
			    	smsInfo=  db.getBlockedInboxSms();
			 
			 read_count=0;
	    			for(int i=0;i<smsInfo.size();i++)
	    			{
	    				if(smsInfo.get(i).getRead().equalsIgnoreCase("0"))
	    				{
	    					if(!addresses.contains(smsInfo.get(i).getNumber()))
	    					{
	    						read_count++;
	    						addresses.add(smsInfo.get(i).getNumber());
	    					}
	    				}
	    			}
	    			
	    				if(read_count>0)
	   				{
	   					btn_num.setBackgroundResource(R.drawable.circle_blocked);
	   					btn_num.setTextColor(Color.parseColor("#01D1FF"));
	   					btn_num.setText(String.valueOf(read_count));
	   					addresses.clear();
	   				}
	    			else
	    				btn_num.setVisibility(View.GONE);
			
		}
		
		if(position==2)
		{
			relay_listbg.setBackgroundColor(Color.parseColor("#0296e6"));
			 if(MainActivity.frag.equalsIgnoreCase("net.lorletor.FragmentSettings"))
			 {
				 txtTitle.setTextColor(Color.parseColor("#edff41"));
				 img_arrow.setImageResource(R.drawable.arrow_selected);
			 }
			 else
			 {
				 txtTitle.setTextColor(Color.parseColor("#ffffff"));
				 img_arrow.setImageResource(R.drawable.arrow_unselected);
			 }
			btn_num.setVisibility(View.GONE);
		}
		if(position==3)
		{
			relay_listbg.setBackgroundColor(Color.parseColor("#0288d1"));
			
			 if(MainActivity.frag.equalsIgnoreCase("net.lorletor.FragmentPremium"))
			 {
				 txtTitle.setTextColor(Color.parseColor("#edff41"));
				 img_arrow.setImageResource(R.drawable.arrow_selected);
			 }
			 else
			 {
				 txtTitle.setTextColor(Color.parseColor("#ffffff"));
				 img_arrow.setImageResource(R.drawable.arrow_unselected);
			 }
			btn_num.setVisibility(View.GONE);
		}
		return itemView;
	}
}
