/*
 * Adapts RoomOverview's room list to its ListView; each row shows the room's name. The list is
 * RoomOverview's own instance, which it refills in place, so it is kept by reference and never
 * copied. Clicks and long clicks are handled by RoomOverview.
 */
package com.selsalor.galterel.control.ui.overview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.dto.DsRoom;

import java.util.List;

public class RoomOverviewAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Kept by reference, so the caller's clear and addAll appear after notifyDataSetChanged.
     */
    private final List<DsRoom> rooms;

    public RoomOverviewAdapter( Context context , List<DsRoom> rooms ) {
        this.context = context;
        this.rooms = rooms;
    }

    @Override
    public int getCount() {
        return rooms.size();
    }

    @Override
    public Object getItem( int position ) {
        return rooms.get( position );
    }

    @Override
    public long getItemId( int position ) {
        return rooms.get( position ).get_id();
    }

    @Override
    public View getView( int position , View convertView , ViewGroup parent ) {
        View inflatedView = convertView;
        // A recycled row is reused; a new one is inflated only when none is supplied.
        if ( inflatedView == null ) {
            inflatedView = LayoutInflater.from( context ).inflate( R.layout.overview_rooms_item , parent , false );
        }
        TextView roomName = ( TextView ) inflatedView.findViewById( R.id.roomNameTextView );
        roomName.setText( rooms.get( position ).get_name() );
        return inflatedView;
    }

}
