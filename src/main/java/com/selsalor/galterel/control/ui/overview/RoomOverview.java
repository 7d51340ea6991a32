/*
 * Shows the room list for the active server and drives the connection flow around it. onCreate
 * sends a first-time user to the welcome screen, or else refreshes the session with the last used
 * connection. Results then arrive as event-bus events: a successful login requests rooms and
 * meters, and a RoomsChangedEvent reloads the list from RoomsStore, requests actions and
 * activities, and closes the progress dialog. The rooms list is shared with the adapter, so it is
 * refilled in place rather than replaced. One flag tracks event-bus registration, so onResume and
 * refreshSession never register twice and onPause undoes it.
 */
package com.selsalor.galterel.control.ui.overview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.GAHelper;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.app.ApplicationConfigService;
import com.selsalor.galterel.control.data.config.app.FavoriteActivitiesStore;
import com.selsalor.galterel.control.data.config.app.RoomsStore;
import com.selsalor.galterel.control.data.config.connection.ConnectionConfigService;
import com.selsalor.galterel.control.data.config.connection.ConnectionData;
import com.selsalor.galterel.control.data.connection.Connection;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.dto.DsRoom;
import com.selsalor.galterel.control.events.ActivitiesChangedEvent;
import com.selsalor.galterel.control.events.GotUserDefinedActionsEvent;
import com.selsalor.galterel.control.events.LoginResultEvent;
import com.selsalor.galterel.control.events.RoomsChangedEvent;
import com.selsalor.galterel.control.events.SceneActivatedEvent;
import com.selsalor.galterel.control.gcm.PlayServiceWarningActivity;
import com.selsalor.galterel.control.ui.ConnectivityMonitoringFragmentActivity;
import com.selsalor.galterel.control.ui.WelcomeActivity;
import com.selsalor.galterel.control.ui.helper.ConsumptionHelper;
import com.selsalor.galterel.control.ui.helper.SwitchOffOnClickListener;
import com.selsalor.galterel.control.ui.helper.TiltDetector;
import com.selsalor.galterel.control.ui.settings.ConfigurationScreen;
import com.selsalor.galterel.control.ui.settings.ServerSettings;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;

import java.util.List;

public class RoomOverview extends ConnectivityMonitoringFragmentActivity {

    /**
     * onActivityResult switches on these request codes to decide how to react to each child
     * screen's result.
     */
    public static final int REQUEST_CODE_CONNECTIVITY_CHANGED = 4003;
    public static final int REQUEST_CODE_WELCOME = 4004;
    static final int REQUEST_CODE_CONFIGURATION_SCREEN = 4001;
    private static final String TAG = RoomOverview.class.getSimpleName();
    private static final int REQUEST_CODE_LOGIN = 4000;
    private static final int REQUEST_CODE_ACTIVITY_OVERVIEW = 4002;
    /**
     * Every message it receives retries the session refresh. It is used after a failed login with
     * a 5000 ms delay, and being static it is shared by all instances.
     */
    private static final Handler handler = new Handler() {
        @Override
        public void handleMessage( Message msg ) {
            Connection.refreshSessionNoWarnings();
        }
    };
    /**
     * Backing list shared with the adapter. updateRoomList clears and refills this same instance,
     * so it must not be replaced with a new list.
     */
    private List<DsRoom> rooms = Lists.newArrayList();
    private ListView roomList;
    private ProgressDialog _progressDialog;
    private BaseAdapter adapter;
    private TiltDetector tiltDetector = new TiltDetector();
    private final ConsumptionHelper consumption = new ConsumptionHelper( this , R.id.ConsumptionTextView , R.id.ConsumptionColor );
    private FavoritesBarFragment favoritesBarFragment;
    /**
     * True while this activity is registered on App.eventBus. It is checked before every register
     * and unregister call, so neither happens twice.
     */
    private boolean eventBusRegistered;


    @Subscribe
    public void onEvent( final SceneActivatedEvent event ) {
        favoritesBarFragment.updateFavoriteList();
    }

    @Subscribe
    public void onEvent( final RoomsChangedEvent event ) {
        // Failed updates are ignored, which leaves the progress dialog open and the tilt detector
        // disabled until a later successful result.
        if ( event.isSuccess() ) {
            updateRoomList();
            DssService.updateUserDefinedActions( getApplicationContext() );
            DssService.updateActivties( getApplicationContext() );
            _progressDialog.dismiss();
            tiltDetector.enable();
        }
    }

    @Subscribe
    public void onEvent( final ActivitiesChangedEvent event ) {
        favoritesBarFragment.updateFavoriteList();
    }

    @Subscribe
    public void onEvent( final GotUserDefinedActionsEvent event ) {
        // Favorites are reloaded from preferences before the bar is redrawn.
        FavoriteActivitiesStore.loadFavoritesFromPrefs();
        favoritesBarFragment.updateFavoriteList();
    }


    @Subscribe
    public void onEvent( final LoginResultEvent event ) {
        // A Guava EventBus delivers on the posting thread, so the dialog and fragment updates are
        // posted to the UI thread.
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                switch ( event.getResult() ) {
                    case LOGIN_RESULT_OK:
                        // Pausing and then resuming restarts the consumption updates for the new
                        // session.
                        consumption.onPause();
                        consumption.onResume();
                        favoritesBarFragment.updateFavoriteList();
                        // The progress dialog stays open here. The RoomsChangedEvent handler
                        // closes it once rooms arrive.
                        DssService.updateRooms( App.getInstance() );
                        DssService.updateMeters( App.getInstance() );
                        break;
                    case LOGIN_RESULT_NOT_OK:
                        _progressDialog.setMessage( getString( R.string.connection_problem ) );
                        // The dialog stays up with an error message, and a retry runs after 5000
                        // ms through the static handler.
                        handler.sendEmptyMessageDelayed( 0 , 5000 );
                        break;
                    case LOGIN_RESULT_NEED_CREDENTIALS:
                        // Only the dialog is closed here; no retry is scheduled.
                        _progressDialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        } );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guarded because refreshSession may already have registered before the first onResume.
        if ( !eventBusRegistered ) {
            eventBusRegistered = true;
            App.eventBus.register( this );
        }
        updateRoomList();
        favoritesBarFragment.updateFavoriteList();
        // Without a session, -1 is passed to the consumption display instead of starting updates.
        if ( Connection.isLoggedIn ) {
            consumption.onResume();
        } else {
            consumption.update( -1 );
        }
        // Rooms are requested on every resume, so coming back to this screen refreshes the list.
        DssService.updateRooms( App.getInstance() );
        tiltDetector.onResume();
        GAHelper.sendScreenViewEvent( "Overview Rooms" );
    }

    @Override
    protected void onPause() {
        super.onPause();
        tiltDetector.onPause();
        consumption.onPause();
        // Events posted while another screen is in front are not delivered here; onResume reloads
        // the state instead.
        if ( eventBusRegistered ) {
            App.eventBus.unregister( this );
            eventBusRegistered = false;
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.overview_rooms );
        printAppVersion();
        // The favorites bar is a fragment inside the layout, so it can only be looked up after
        // setContentView, and the event handlers and onResume depend on it.
        favoritesBarFragment = (FavoritesBarFragment)getSupportFragmentManager().findFragmentById( R.id.FavoritesBar );
        tiltDetector.init( this );
        initMenuButton();
        // The dialog must exist before initConnection, because refreshSession shows it.
        initProgressDialog();
        initRoomList();
        // No stored connections means a first start. The welcome screen's result then decides, in
        // onActivityResult, whether to connect or to finish.
        if ( ConnectionConfigService.getAllConnectionData().size() == 0 ) {
            startActivityForResult( new Intent( this , WelcomeActivity.class ) , REQUEST_CODE_WELCOME );
        } else {
            initConnection();
        }
        // Push messages need Google Play services; started last, the warning shows on top.
        int playServicesResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable( this );
        if ( playServicesResult != ConnectionResult.SUCCESS ) {
            startActivity( new Intent( this , PlayServiceWarningActivity.class ).putExtra( PlayServiceWarningActivity.KEY_RESULT_CODE , playServicesResult ) );
        }
    }

    /**
     * Logs versionName and versionCode at debug level. A missing package is silently ignored.
     */
    private void printAppVersion() {
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo( getPackageName() , 0 );
            String version = pInfo.versionName;
            int versionCode = pInfo.versionCode;
            Log.d( TAG , "Version Info: " + version + " (" + versionCode + ")" );
        } catch ( PackageManager.NameNotFoundException e ) {

        }
    }

    private void initConnection() {
        ConnectionData lastUsedConnectionData = ConnectionConfigService.getLastUsedConnectionData();
        // A last used connection without a URL counts as none, and the server settings screen is
        // opened instead.
        if ( lastUsedConnectionData != null && !Strings.isNullOrEmpty( lastUsedConnectionData.getUrl() ) ) {
            refreshSession( lastUsedConnectionData );
        } else {
            startActivityForResult( new Intent( this , ServerSettings.class ) , REQUEST_CODE_LOGIN );
        }
    }

    /**
     * Uses the active connection. It must not be null, because the overload calls getName on it.
     */
    private void refreshSession() {
        ConnectionData data = Connection.getActiveConnectionData();
        refreshSession( data );
    }

    /**
     * Disables tilt detection and shows the dialog until rooms arrive. It also registers on the
     * bus, because it can run from onCreate before onResume has registered.
     */
    private void refreshSession( ConnectionData data ) {
        tiltDetector.disable();
        _progressDialog.show();
        _progressDialog.setMessage( getString( R.string.updating_rooms ) + ": " + data.getName() );

        if ( !eventBusRegistered ) {
            eventBusRegistered = true;
            App.eventBus.register( this );
        }
        Connection.getConnectionService().refreshSession( data , false );
    }

    private void initProgressDialog() {
        _progressDialog = new ProgressDialog( this );
        _progressDialog.setTitle( R.string.connecting );
        ConnectionData activeConnectionData = Connection.getActiveConnectionData();
        // Starts as an empty string so the message can still be built when no connection is
        // active.
        String name = "";
        if ( activeConnectionData != null ) {
            name = activeConnectionData.getName();
        }
        _progressDialog.setMessage( getString( R.string.updating_rooms ) + ": " + name );
        _progressDialog.setIndeterminate( true );
        _progressDialog.setCancelable( true );
    }

    private void initRoomList() {
        roomList = ( ListView ) findViewById( android.R.id.list );
        registerForContextMenu( roomList );
        // Empty TextViews are added as header and footer, and clicks on them are ignored. The
        // header shifts positions, so the room index is position minus getHeaderViewsCount: the
        // first room sits at position 1 and maps to rooms.get(0).
        final TextView dummyViewHeader = new TextView( this );
        roomList.addHeaderView( dummyViewHeader );
        final TextView dummyViewFooter = new TextView( this );
        roomList.addFooterView( dummyViewFooter );
        roomList.setOnItemClickListener( new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick( AdapterView< ? > parent , View view , int position , long id ) {
                if ( !( view.equals( dummyViewHeader ) || view.equals( dummyViewFooter ) ) ) {
                    Intent myIntent = new Intent( RoomOverview.this , ActivityOverview.class );
                    // The room id is passed to ActivityOverview as an int extra under this key.
                    myIntent.putExtra( "com.galterel.roomId" , rooms.get ( position - roomList.getHeaderViewsCount() ).get_id() );
                    startActivityForResult( myIntent , REQUEST_CODE_ACTIVITY_OVERVIEW );
                }
            }


        } );
        roomList.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick( AdapterView< ? > parent , View view ,
                    int position , long id ) {
                if ( view.equals( dummyViewHeader ) || view.equals( dummyViewFooter ) ) {
                    // Returning false leaves long clicks on the header and footer unhandled.
                    return false;
                }
                DsRoom room = rooms.get ( position - roomList.getHeaderViewsCount() );
                String roomName = room.get_name();
                final int roomId = room.get_id();
                AlertDialog.Builder builder = new AlertDialog.Builder( RoomOverview.this );
                builder.setTitle( roomName );
                // The items come from the switch_off_array resource. SwitchOffOnClickListener
                // handles the chosen item, using the room's id, object and name.
                builder.setItems( getResources().getStringArray( R.array.switch_off_array ) ,
                        new SwitchOffOnClickListener( roomId , room , roomName ) );
                builder.create().show();
                return true;
            }
        } );
        // The adapter holds the same rooms list, so later clear and addAll calls appear after
        // notifyDataSetChanged.
        adapter = new RoomOverviewAdapter( this , rooms );
        roomList.setAdapter( adapter );

    }

    private void initMenuButton() {
        View menuButton = findViewById( R.id.menuButton );
        menuButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                startActivityForResult( new Intent( RoomOverview.this , ConfigurationScreen.class ) ,
                        REQUEST_CODE_CONFIGURATION_SCREEN );
                // Replaces the default transition with a push-up animation. It must follow
                // startActivityForResult to apply to that start.
                overridePendingTransition( R.anim.push_up_in , R.anim.push_up_out );
            }
        } );
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        recreate();
        super.onConfigurationChanged( newConfig );
    }

    @Override
    protected void onActivityResult( int requestCode , int resultCode , Intent data ) {
        // Each result code is compared on its own, so the ConfigurationScreen case can react to
        // servers, rooms, activities or favorites changes.
        switch ( requestCode ) {
            case REQUEST_CODE_LOGIN:
                if ( resultCode == ConfigurationScreen.SERVERS_CHANGED ) {
                    reconnect();
                }
                break;
            case REQUEST_CODE_CONFIGURATION_SCREEN:
                if ( resultCode == ConfigurationScreen.SERVERS_CHANGED ) {
                    reconnect();
                }
                if ( resultCode == ConfigurationScreen.ROOMS_CHANGED ) {
                    updateRoomList();
                }
                if ( resultCode == ConfigurationScreen.ACTIVITIES_CHANGED ) {
                    favoritesBarFragment.updateFavoriteList();
                }
                if ( resultCode == ConfigurationScreen.FAVORITES_CHANGED ) {
                    favoritesBarFragment.updateFavoriteList();
                }
                break;
            case REQUEST_CODE_ACTIVITY_OVERVIEW:
                if ( resultCode == ConfigurationScreen.SERVERS_CHANGED ) {
                    reconnect();
                }
                break;
            case REQUEST_CODE_CONNECTIVITY_CHANGED:
                // After a connectivity change the session is refreshed on the active connection
                // without clearing caches, unlike reconnect.
                refreshSession();
                break;
            case REQUEST_CODE_WELCOME:
                if (resultCode == RESULT_OK) {
                    initConnection();
                } else {
                    // Leaving the welcome screen without RESULT_OK finishes this activity, since
                    // no connection exists to use.
                    finish();
                }
                break;
            default:
                break;
        }
        // Runs after every result. If no active server with a URL exists, a toast asks the user to
        // pick one and the progress dialog is closed.
        checkServerSelected();
    }

    /**
     * Full reconnect after server changes. Caches are cleared and the consumption display is set
     * to -1 before the session is refreshed on the active connection.
     */
    private void reconnect() {
        tiltDetector.disable();
        _progressDialog.show();
        ApplicationConfigService.clearAllCaches();
        consumption.update( -1 );
        refreshSession();
    }

    private void checkServerSelected() {
        if ( Connection.getActiveConnectionData() == null || Connection.getActiveConnectionData().getUrl() == null ) {
            Toast.makeText( this , R.string.select_server , Toast.LENGTH_LONG ).show();
            _progressDialog.dismiss();
        }
    }

    /**
     * Rebuilds the shared list in place from RoomsStore's sorted rooms, then notifies the adapter.
     */
    private void updateRoomList() {
        rooms.clear();
        rooms.addAll( RoomsStore.get_roomsSorted() );
        adapter.notifyDataSetChanged();
    }

}
