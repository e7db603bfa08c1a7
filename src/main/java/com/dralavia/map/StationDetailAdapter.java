/*
 * Shows station charge points in a list by inflating one row layout per position and filling it
 * from a list of key/value maps. getView reuses a recycled row view when one is passed in, and
 * bindView then fills it. bindView walks the from/to arrays pairwise, so each map key fills the
 * view with the matching id. Five view ids get a fixed station format (code, status, order,
 * rating, charge type). Every other id gets generic binding by view type: Checkable, TextView or
 * ImageView.
 */
package com.dralavia.map;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralavia.R;
import com.dralavia.utils.StringUtils;

import java.util.List;
import java.util.Map;

public class StationDetailAdapter extends BaseAdapter {
	
	/**
	 * Each row is one map; its values are read only through the keys in customFrom.
	 */
	private List<? extends Map<String, ?>> customData;
	private int customResource;
    /**
     * customFrom[i] names the map key whose value fills the view with id customTo[i], so the two
     * arrays are read pairwise by index.
     */
    private String[] customFrom;
    private int[] customTo;
    private LayoutInflater customInflater = null;
    private Context context = null;

    public StationDetailAdapter(Context context, List<? extends Map<String, ?>> data,
    		int resource, String[] from, int[] to) {
    	this.context = context;
    	customData = data;
    	customFrom = from;
        customTo = to;
        customResource = resource;
        // The inflater is fetched once here and reused by createViewFromResource for each row that
        // has no recycled view.
        customInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		// The id is just the row's position, not a value taken from the row map.
		return position;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, customResource);
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent,
            int resource) {
        View v;
        // A recycled view is rebound instead of inflated again, so bindView must set every view it
        // handles or the previous row's values would show.
        if (convertView == null) {
            v = customInflater.inflate(resource, parent, false);
        } else {
            v = convertView;
        }

        bindView(position, v);

        return v;
    }

    @SuppressWarnings("unchecked")
	private void bindView(int position, View view) {
        final Map<String, ?> dataSet = customData.get(position);
        // A null row returns early, so a recycled view keeps showing the previous row's values.
        if (dataSet == null) {
            return;
        }

        final String[] from = customFrom;
        final int[] to = customTo;
        // The loop count comes from customTo, so customFrom needs at least as many entries or
        // from[i] throws.
        final int count = to.length;
        for (int i = 0; i < count; i++) {
            final View v = view.findViewById(to[i]);
            if (v != null) {
                String text = "";
                // The known ids are matched first. txt_stake_order is always blanked with no
                // background and never reads the map. Any id not matched falls through to the
                // generic binding at the end.
                if (to[i] == R.id.txt_stake_code) {
                    final Object data = dataSet.get(from[i]);
                    text = data == null ? "" : data.toString();
                    ((TextView) v).setText("编号：" + text);
                }
                else if (to[i] == R.id.txt_stake_free) {
					final Object data = dataSet.get(from[i]);
					text = data == null ? "" : data.toString();
					// Status codes map to a label and a color: "99" gives idle in green, "0" busy
					// in red and "1" fault in orange. Any other value, including a missing one,
					// shows offline in gray.
					if ("99".equals(text)) {
						((TextView) v).setText("空闲");
						((TextView) v).setTextColor(context.getResources().getColor(R.color.green));
					}
					else if ("0".equals(text)) {
						((TextView) v).setText("忙碌");
						((TextView) v).setTextColor(Color.RED);
					}
					else if ("1".equals(text)) {
						((TextView) v).setText("故障");
						((TextView) v).setTextColor(context.getResources().getColor(R.color.orange));
					}
					else {
						((TextView) v).setText("离线");
						((TextView) v).setTextColor(Color.GRAY);
					}
				}
				else if (to[i] == R.id.txt_stake_order) {
					((TextView) v).setText("");
					((TextView) v).setBackgroundResource(0);
				}
				else if (to[i] == R.id.txt_stake_goodview) {
					final Object data = dataSet.get(from[i]);
					text = data == null ? "" : data.toString();
					// A missing count still prints a number: "" becomes "0好评" while "12" becomes
					// "12好评".
					if (StringUtils.isEmpty(text)) {
						((TextView) v).setText("0好评");
					}
					else {
						((TextView) v).setText(text + "好评");
					}
				}
				else if (to[i] == R.id.txt_stake_type) {
					final Object data = dataSet.get(from[i]);
					text = data == null ? "" : data.toString();
					// "1" gets the quick label and background and "2" the slow one. Anything else
					// clears both, which keeps a recycled view from showing the previous row's
					// type.
					if ("1".equals(text)) {
						((TextView) v).setText("快 充");
						((TextView) v).setBackgroundResource(R.drawable.charge_type_quick);
					}
					else if ("2".equals(text)) {
						((TextView) v).setText("慢 充");
						((TextView) v).setBackgroundResource(R.drawable.charge_type_slow);
					}
					else {
						((TextView) v).setText("");
						((TextView) v).setBackgroundResource(0);
					}
				}
                else {
    			    final Object data = dataSet.get(from[i]);
    	            text = data == null ? "" : data.toString();
    	            if (text == null) {
    	                text = "";
    	            }
    
    	            boolean bound = false;
    	            // Checkable is tested before TextView, so a checkable text view is checked
    	            // when the data is a Boolean and only gets text for other data.
    	            if (v instanceof Checkable) {
    	                if (data instanceof Boolean) {
    	                    ((Checkable) v).setChecked((Boolean) data);
    	                    bound = true;
    	                }
    	                else if (v instanceof TextView) {
    	                    setViewText((TextView) v, text);
    	                    bound = true;
    	                }
    	                else {
    	                    // A Checkable that is not a TextView can only take a Boolean, so any
    	                    // other data type stops binding with an exception.
    	                    throw new IllegalStateException(v.getClass().getName() +
    	                            " should be bound to a Boolean, not a " +
    	                            (data == null ? "<unknown type>" : data.getClass()));
    	                }
    	            }
    	            else if (v instanceof TextView) {
    	                setViewText((TextView) v, text);
    	                bound = true;
    	            }
    	            else if (v instanceof ImageView) {
    	                // An Integer is used directly as a drawable resource id. Any other value
    	                // goes through the String overload, which tries a resource id first and
    	                // then a URI.
    	                if (data instanceof Integer) {
    	                    setViewImage((ImageView) v, (Integer) data);
    	                }
    	                else {
    	                    setViewImage((ImageView) v, text);
    	                }
    	                bound = true;
    	            }
    
    	            // Views that are neither Checkable, TextView nor ImageView are rejected
    	            // instead of being left unfilled.
    	            if (!bound) {
    	                throw new IllegalStateException(v.getClass().getName()+" is not a " +
    	                        " view that can be bounds by this SimpleAdapter");
    	            }
                }
            }
        }
    }

    /**
     * Sets the text of a TextView.
     *
     * @param v    the TextView
     * @param text the text to show
     */
    public void setViewText(TextView v, String text) {
        v.setText(text);
    }

    /**
     * Sets the image of an ImageView from a resource id.
     *
     * @param v     the ImageView
     * @param value the drawable resource id
     */
    public void setViewImage(ImageView v, int value) {
        v.setImageResource(value);
    }

    /**
     * Sets the image of an ImageView from a resource id given as text,
     * falling back to treating the text as a URI.
     *
     * @param v     the ImageView
     * @param value a resource id or a URI
     */
    public void setViewImage(ImageView v, String value) {
        try {
            // A numeric string is used as a resource id. Any non-numeric text throws
            // NumberFormatException, and the catch then passes the same value to setImageURI.
            v.setImageResource(Integer.parseInt(value));
        } catch (NumberFormatException nfe) {
            v.setImageURI(Uri.parse(value));
        }
    }

}
