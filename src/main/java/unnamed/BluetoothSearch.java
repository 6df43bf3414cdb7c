/*
 * Runs one Bluetooth game link for a ChessScreen. It acts as a server when mode is -1 and as a
 * device-searching client otherwise. startSearch starts the chosen role through the ServiceSearch
 * singleton, keeps the returned Session in connection and opens it. Results then come back through
 * onSearchResult, onStateChanged and onData, which set connectState, message, scanPhase and names.
 * updateList turns Painter.lastKey into list moves, cancels or a SearchTask thread.
 */
package unnamed;

import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * 蓝牙搜索类
 * 
 */
public final class BluetoothSearch {
    public int status;
    /**
     * Link progress, starting at -1: 3 while a server waits, 4 once a client search starts, 1
     * after onStateChanged(1), 0 after a cancel from the list, and 2 after any reported failure or
     * onStateChanged(4).
     */
    int connectState;
    int previousStatus;
    int mode;
    public Vector devices;
    int selectedIndex;
    String[] deviceNames;
    ChessScreen listener = null;
    private int messageType = 0;
    public Session connection = null;
    String message = "";
    /**
     * Search stage read by updateList: 1 once a client search starts, 0 after onSearchResult
     * reports in mode -2, and 2 returns to 0 on key -6.
     */
    int scanPhase = 0;
    /**
     * Filled by onSearchResult code 9 with one friendly name per device, by the same index, so it
     * needs at least devices.size() entries.
     */
    public String[] names = null;
    public ServiceRecord[] services = null;

    public BluetoothSearch( int mode, ChessScreen listener, int messageType )
    {
        this.listener = listener;
        this.connectState = -1;
        this.previousStatus = -1;
        this.mode = mode;
        this.messageType = messageType;
        this.resetState();
    }

    void resetState()
    {
        this.status = 0;
        // Only mode -2 gets a new, empty device Vector and a cleared selection; other modes keep
        // devices as it was.
        if ( this.mode == -2 )
        {
            this.devices = new Vector( 5, 5 );
            this.scanPhase = 1;
            this.selectedIndex = 0;
            this.deviceNames = null;
            this.scanPhase = 1;
            this.connection = null;
        }
    }

    public final void startSearch()
    {
        // Each start begins with a reset, so a repeated client search starts again from an empty
        // device list and selection 0.
        this.resetState();
        if ( this.mode == -1 )
        {
            this.connectState = 3;
            this.message = "\u6b63\u5728\u7b49\u5f85\u5ba2\u6237\u7aef\u8fde\u63a5...";
            // The server session is fetched from ServiceSearch only after startServer has been
            // called with this object as both callbacks, and then it is opened.
            ServiceSearch.getInstance().startServer( ServiceSearch.GAME_UUID, this, this );
            this.connection = ServiceSearch.getInstance().getServer();
            this.connection.open();
        }
        else
        {
            this.connectState = 4;
            this.scanPhase = 1;
            ServiceSearch.getInstance().startClient( null, this, this, this );
            this.connection = ServiceSearch.getInstance().getClient();
            this.connection.open();
        }
    }

    public final void disconnect()
    {
        // Closing and nulling means a second call only resets status.
        if ( this.connection != null )
        {
            this.connection.close();
            this.connection = null;
        }

        this.status = 0;
    }

    void updateList()
    {
        // Keys act by scanPhase. -7 at phase 0 cancels and closes the session and sets
        // connectState 0. -6 cancels at phase 1, starts a SearchTask thread at phase 0 with
        // devices found, or leaves phase 2. -2 and -1 keep selectedIndex within 0 to
        // devices.size() - 1.
        switch ( Painter.lastKey )
        {
        case -7:
            if ( this.scanPhase == 0 )
            {
                try
                {
                    ( ( Connection ) this.connection ).cancel();
                    this.connection.close();
                }
                catch ( Exception ex )
                {
                    // A failed cancel or close is only printed, and connectState still becomes 0
                    // below.
                    ex.printStackTrace();
                }

                this.connectState = 0;
                return;
            }
            break;
        case -6:
            if ( this.scanPhase == 1 )
            {
                ( ( Connection ) this.connection ).cancel();
                return;
            }

            if ( this.scanPhase == 0 && this.devices.size() > 0 )
            {
                ( new Thread( new SearchTask( this ) ) ).start();
                return;
            }

            if ( this.scanPhase == 2 )
            {
                this.scanPhase = 0;
                this.deviceNames = null;
                return;
            }
            break;
        case -2:
            // With 3 devices the index stops at 2; with none it stays 0.
            if ( this.selectedIndex < this.devices.size() - 1 )
            {
                ++this.selectedIndex;
            }

            return;
        case -1:
            if ( this.selectedIndex > 0 )
            {
                --this.selectedIndex;
                return;
            }
        }

    }

    public final void onData( byte[] data ) {
        try 
        {
            // The bytes are decoded with the platform default charset before being passed on with
            // messageType.
            String received = new String( data );
            listener.handleMessage( received, messageType );
        }
        catch ( Exception ex ) {
            ex.printStackTrace();
            System.out.println( new StringBuffer().append( "rec data err:" ).append( mode ).toString() );
        }
    }

    public final void onStateChanged( int state )
    {
        // Only states 1 and 4 change anything; other states are ignored.
        if ( state == 1 )
        {
            this.message = "\u8fde\u63a5\u6210\u529f";
            this.connectState = 1;
        }
        else if ( state == 4 )
        {
            this.message = "\u8fde\u63a5\u4e2d\u65ad";
            this.connectState = 2;
        }

    }

    public final void onSearchResult( int statusCode )
    {
        if ( this.mode == -1 )
        {
            // In server mode each listed failure code sets a message and connectState 2, and any
            // other code counts as still waiting, with connectState 3.
            switch ( statusCode )
            {
            case 0:
                this.message = "\u5f00\u542f\u84dd\u7259\u5931\u8d25\uff0c\u8bf7\u786e\u4fdd\u60a8\u7684\u84dd\u7259\u5df2\u5f00\u542f";
                this.connectState = 2;
                break;
            case 2:
                this.message = "\u60a8\u7684\u624b\u673a\u4e0d\u652f\u6301\u84dd\u7259\u8fde\u63a5";
                this.connectState = 2;
                break;
            case 10:
                this.message = "\u5f00\u542f\u84dd\u7259\u670d\u52a1\u5931\u8d25";
                this.connectState = 2;
                break;
            case 11:
                this.message = "\u521b\u5efaIO\u6d41\u5931\u8d25";
                System.out.println( "\u521b\u5efaIO\u6d41\u5931\u8d25" );
                this.connectState = 2;
                break;
            default:
                this.message = "\u6b63\u5728\u7b49\u5f85\u5ba2\u6237\u7aef\u63a5\u5165";
                this.connectState = 3;
            }
        }

        if ( this.mode == -2 )
        {
            // In client mode the listed failure codes set connectState 2 and code 9 fills names.
            // Whatever the code, scanPhase is forced to 0 after the switch.
            switch ( statusCode )
            {
            case 0:
                this.message = "\u5f00\u542f\u84dd\u7259\u5931\u8d25\uff0c\u8bf7\u786e\u4fdd\u60a8\u7684\u84dd\u7259\u5df2\u5f00\u542f";
                this.connectState = 2;
                break;
            default:
                break;
            case 2:
                this.message = "\u60a8\u7684\u624b\u673a\u4e0d\u652f\u6301\u84dd\u7259\u8fde\u63a5";
                this.connectState = 2;
                break;
            case 5:
                this.message = "\u6ca1\u6709\u53d1\u73b0\u76f8\u5173\u670d\u52a1\uff0c\u8fde\u63a5\u5931\u8d25";
                this.connectState = 2;
                break;
            case 7:
                this.message = "\u670d\u52a1\u4e2d\u6ca1\u6709\u53d1\u73b0\u53ef\u7528\u7684url";
                this.connectState = 2;
                break;
            case 9:
                this.scanPhase = 0;
                int index = 0;

                try
                {
                    while ( index < this.devices.size() )
                    {
                        // getFriendlyName(false) may give a known name without asking the remote
                        // device. An exception ends the loop, leaving later entries unset.
                        this.names[index] = ( ( RemoteDevice ) this.devices.elementAt( index ) ).getFriendlyName( false );
                        ++index;
                    }
                }
                catch ( Exception ex )
                {
                    System.out.println( "add device error!" );
                    ex.printStackTrace();
                }
                break;
            case 10:
                this.message = "\u542f\u52a8\u670d\u52a1\u641c\u7d22\u9519\u8bef";
                this.connectState = 2;
                break;
            case 11:
                this.message = "\u521b\u5efaIO\u6d41\u5931\u8d25";
                this.connectState = 2;
                break;
            case 12:
                this.message = "\u542f\u52a8\u8bbe\u5907\u641c\u7d22\u9519\u8bef";
                this.connectState = 2;
            }

            this.scanPhase = 0;
        }

    }
}
