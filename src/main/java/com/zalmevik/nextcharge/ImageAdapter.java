/*
 * Feeds a grid of photos. Each cell loads the URL at its position into an image with Picasso and
 * shows the matching date string, reformatted into the device's short date-time style. The two
 * arrays are read by the same index, so datePhoto must have at least as many entries as dataPhoto,
 * whose length sets the cell count.
 */
package com.zalmevik.nextcharge;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageAdapter extends BaseAdapter {
    private Activity activity;
    private String[] data;
    private String[] datephoto;
    /**
     * Static, so each new adapter replaces the inflater that every instance uses.
     */
    private static LayoutInflater inflater = null;
    Context con;

    public ImageAdapter(Context context, Activity a, String[] dataPhoto, String[] datePhoto) {
        activity = a;
        data = dataPhoto;
        datephoto = datePhoto;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.con = context;
    }

    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the URL.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        Date theDate = null;
        if (convertView == null)
            vi = inflater.inflate(R.layout.row_grid, null);
        ImageView image = vi.findViewById(R.id.imagePhoto);
        TextView textDate = vi.findViewById(R.id.textPhoto);
        textDate.setBackgroundResource(R.drawable.backgroundbox);
        // Dates are read in the default time zone, then shown in the default locale's short style.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            theDate = df.parse(datephoto[position]);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        DateFormat displayFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT, Locale.getDefault());
        // an unparseable date leaves the label empty
        String dateLabel = theDate != null ? displayFormat.format(theDate) : "";
        textDate.setText(dateLabel);

        String url = data[position];

        // NO_CACHE makes Picasso skip its disk cache lookup, so each bind goes to the network; the
        // placeholder shows until the image arrives.
        Picasso.with(activity).load(url).networkPolicy(NetworkPolicy.NO_CACHE).placeholder(R.drawable.camera_loading).into(image);
        return vi;
    }
}
