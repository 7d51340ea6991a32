/*
 * Adapts one device's list of actions to a ListView. Each row shows the action's title and, when a
 * device is given, the device's image loaded through BitmapWorkerTask with its fallback icon. A
 * recycled convertView is reused instead of inflating a new row.
 */
package com.selsalor.galterel.control.ui.overview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.dto.DsVdcAction;
import com.selsalor.galterel.control.ui.helper.BitmapWorkerTask;

import java.util.List;

public class VdcDeviceActionAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Kept by reference, so changes to the caller's list appear after notifyDataSetChanged.
     */
    private final List<DsVdcAction> vdcActions;
    private final DsDevice device;

    public VdcDeviceActionAdapter( Context context , DsDevice device , List<DsVdcAction> vdcActions ) {
        this.context = context;
        this.device = device;
        this.vdcActions = vdcActions;
    }

    @Override
    public int getCount() {
        return vdcActions.size();
    }

    @Override
    public Object getItem( int position ) {
        return vdcActions.get( position );
    }

    @Override
    public long getItemId( int position ) {
        // Positions double as ids, so an id changes whenever items before it are added or removed.
        return position;
    }

    @Override
    public View getView( int position , View convertView , ViewGroup parent ) {
        View inflatedView;
        // A new row is inflated only when no recycled view is supplied; either way the title is
        // set below.
        if ( convertView == null ) {
            LayoutInflater mInflater = LayoutInflater.from( context );
            inflatedView = mInflater.inflate( R.layout.overview_vdc_action_item , parent , false );
        } else {
            inflatedView = convertView;
        }
        TextView tv1 = ( TextView ) inflatedView.findViewById( R.id.vdcActionTextView );
        tv1.setText( vdcActions.get( position ).getTitle() );

        // No image is loaded when there is no device.
        if ( device != null ) {
            ImageView actionIcon = ( ImageView ) inflatedView.findViewById( R.id.configButton );
            // Width and height both come from the device_icon_size integer resource.
            BitmapWorkerTask.loadBitmap( device.get_imageHrLink() , actionIcon , device.getFallbackDeviceIcon() , context
                    .getResources().getInteger( R.integer.device_icon_size ) , context.getResources().getInteger( R.integer.device_icon_size ) );
        }

        return inflatedView;
    }

}
