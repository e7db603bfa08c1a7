/*
 * Turns a list of maps, each holding strings under "name", "time" and "credit", into rows inflated
 * from the given layout, and reuses rows through a holder stored in the view tag. The list is kept
 * by reference, so the owner edits it and then calls notifyDataSetChanged.
 */
package com.dralavia.user;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dralavia.R;
import com.dralavia.utils.StringUtils;

import java.util.List;
import java.util.Map;

public class UserCreditHisAdapter extends BaseAdapter {  
	
    private List<? extends Map<String, ?>> customData;    
    private int customResource;    
    private LayoutInflater customInflater; 
    private Context context;
    
    public UserCreditHisAdapter(Context context, List<? extends Map<String, ?>> data, int resource) {        
        this.context = context;
    	this.customData = data;        
        this.customResource = resource;        
        this.customInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
    }    
       
    /**
     * Caches a row's three TextViews so a recycled row skips findViewById.
     */
    private class ListViewItemHolder {
    	TextView txt_name;
    	TextView txt_time;
    	TextView txt_credit;
    }
    
    @Override    
    public int getCount() {        
        return customData.size();    
    }    
    
    @Override    
    public Object getItem(int position) {        
        return customData.get(position);    
    }    
    
    @Override    
    public long getItemId(int position) {        
        // The position doubles as the id, so ids change whenever the list contents shift.
        return position;    
    }    
    
    @Override 
    public View getView(int position, View convertView, ViewGroup parent) {        			        
        ListViewItemHolder listViewItemHolder = null;        
        View oldView = convertView;        
        if (null == oldView) {            
            // Inflated with no parent, so layout params on the item layout's root element are not
            // applied.
            oldView = customInflater.inflate(customResource, null);            
            
            listViewItemHolder = new ListViewItemHolder();            
            listViewItemHolder.txt_name = (TextView) oldView.findViewById(R.id.txt_name);
            listViewItemHolder.txt_time = (TextView) oldView.findViewById(R.id.txt_time);
            listViewItemHolder.txt_credit = (TextView) oldView.findViewById(R.id.txt_credit);
            
            oldView.setTag(listViewItemHolder);        
        } else {            
            listViewItemHolder = (ListViewItemHolder) oldView.getTag();        
        }        		
		
		Map<String,?> map = customData.get(position);
		String credit = (String)map.get("credit");
		// A positive value gets a "+" prefix and orange, so "20" shows as "+20". Zero or negative
		// values show unchanged in grayslate, such as "-5". Non-numeric text throws
		// NumberFormatException.
		if (!StringUtils.isEmpty(credit)) {
			if (Double.parseDouble(credit) > 0) {
				listViewItemHolder.txt_credit.setText("+" + credit);
				listViewItemHolder.txt_credit.setTextColor(context.getResources().getColor(R.color.orange));
			} else {
				listViewItemHolder.txt_credit.setText(credit);
				listViewItemHolder.txt_credit.setTextColor(context.getResources().getColor(R.color.grayslate));
			}
		}
		// Values are cast to String, so a map holding another type here throws ClassCastException.
		listViewItemHolder.txt_name.setText((String)map.get("name"));
		listViewItemHolder.txt_time.setText((String)map.get("time"));	
        
        return oldView;   
    } 
    
}
