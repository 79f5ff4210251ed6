package com.welvemex.mymap4.screens;

import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import unnamed.Address;
import unnamed.LocaleStrings;
import unnamed.MainScreenManager;
import unnamed.MapController;
import unnamed.NavigationState;
import unnamed.RouteChecker;
import unnamed.ScreenManager;
import unnamed.Settings;
import unnamed.TextUtils;
import unnamed.TreeNode;
import unnamed.WaypointBatch;

/**
 * Screen to select GPS source
 */
public class GpsScanScreenManager extends NavigationState implements DiscoveryListener
{
	
	/**
	 * Only read inside cancelInquiry through a local copy, because inquiryCompleted sets this
	 * field to null from the Bluetooth callback.
	 */
	private DiscoveryAgent discoveryAgent;
	/**
	 * When true, button 500 is the "comm:AT5" port and the Bluetooth devices start one id later.
	 */
	private boolean atReady = false;
	
	private Vector devices;
	private boolean inquiring;

	public boolean scanEnabled = true;

	private int deviceCount = 0;
	private int unknownCount = 1;
	private boolean foundNew = false;
	private boolean connecting;
	private boolean firstShow = true;

	private boolean searching = true;
	private boolean waiting = false;

	public GpsScanScreenManager( ScreenManager screen, int priority )
	{
		super( screen, priority );
		buildTitle();
		if( screen != null )
			setPriority( screen, priority );
	}

	public GpsScanScreenManager()
	{
		this( null, 1163 );
	}

	/**
	 * Attaches this state to the given screen and sets up the Bluetooth search view.
	 * 
	 * @param screen
	 *           instance of ScreenManager passed to this ScreenManager
	 * @param priority
	 *           priority for this ScreenManager 
	 */
	public final void setPriority( ScreenManager screen, int priority )
	{
		super.setPriority( screen, priority );
		if( screen != null )
		{
			// Reserves 18% of the free height, e.g. 200 free pixels give an override of 36.
			screen.setHeightOverride( screen.getFreeHeight() * 18 / 100 );
		}
		LocaleStrings strings = LocaleStrings.getInstance();
		MapController controller = MainScreenManager.getInstance().settings;
		controller.stopTracking();
		super.screen = screen;
		foundNew = false;
		connecting = false;
		isIntervalElapsed();
		screen.setTitle( strings.lookup( "BTSearch" ) );
		screen.showWaitingIndicator();
	}

	/**
	 * Builds the menu; "Scan" sends command 5, which re-enables scanning.
	 */
	public final void isIntervalElapsed()
	{
		LocaleStrings strings = LocaleStrings.getInstance();
		TreeNode primaryMenu = new TreeNode();
		primaryMenu.addChild( new TreeNode( strings
				.lookup( "Scan" ), new Integer( 5 ) ) );
		primaryMenu.addChild( new TreeNode( strings
				.lookup( "THlp" ), new Integer( 302 ) ) );
		primaryMenu.addChild( new TreeNode( strings
				.lookup( "MMain" ), new Integer( 301 ) ) );
		super.screen.showPrimaryMenu( 120, strings
				.lookup( "BMenu" ), primaryMenu );
		super.screen.showSecondaryText( 300, strings
				.lookup( "BBack" ) );
	}

	/**
	 * Handles a command; command ids from 500 up select one of the listed devices.
	 * 
	 * @param commandId
	 *           command id
	 * @param type
	 *           command type
	 * @param param
	 *           command specific parameter
	 * @return command id, required to be passed to the next ScreenManager in the chain (if any)
	 */
	public final int handleCommand( int commandId, int type, int param )
	{
		MapController controller = MainScreenManager.getInstance().settings;
		LocaleStrings strings = LocaleStrings.getInstance();

		// Ids from 500 up select a listed entry. With atReady, 500 is the AT port and 502 maps to
		// devices element 1.
		if( commandId >= 500 )
		{
			if( inquiring )
				cancelInquiry();
			int deviceIndex = commandId - 500;
			String url;
			if( atReady && deviceIndex == 0 )
			{
				url = "comm:AT5";
			}
			else
			{
				if( atReady )
					deviceIndex--;
				RemoteDevice remoteDevice = ( RemoteDevice )devices.elementAt( deviceIndex );

				String address = remoteDevice.getBluetoothAddress();
				// Always uses RFCOMM channel 1 of the chosen device; no service search is made.
				url = "btspp://" + address + ":1";
			}
			MainScreenManager.getInstance().settings.setGpsUrl( url, true );
			connecting = true;
			// Priority 122 also turns on fetching. Every priority except 121 returns 10 at once,
			// without waiting for a connection.
			if( super.priority == 122 )
			{
				controller.mapView.setVisible( true );
				searching = false;
				return ( 10 );
			}
			else if( super.priority != 121 )
			{
				searching = false;
				return ( 10 );
			}

			screen.showErrorMessage( strings.lookup( "PlsWait" ),
					( byte )4, ( TreeNode )null, ( TreeNode )null );
			waiting = true;
			// Blocks the calling thread for up to 40 seconds, checking the status after each 10
			// second sleep. An interrupt only shortens one sleep.
			for( int i = 0; i < 4; i++ )
			{
				// wait for 4 x 10 seconds at most for a connection to succeed...
				try
				{
					Thread.sleep( 10000 );
				}
				catch( InterruptedException e )
				{
					// ignore
				}
				if( controller.getStatusCode() != -1 )
					break;
			}

			// A status of -1 after all tries counts as no connection, and the screen exits with
			// 10.
			if( controller.getStatusCode() == -1 )
			{
				searching = false;
				return ( 10 );
			}

			Address address = new Address();
			address.note = strings.lookup( "GPSPos" );

			controller.locationPending = false;
			controller.cacheA = address;
			// If validation fails, control falls through to the switch, and ids of 500 or more
			// reach super.handleCommand.
			if( RouteChecker.validateLocation( screen, strings
					.lookup( "GPSPos" ), false, true ) )
				return ( startNavigation( true ) );
		}

		switch( commandId )
		{
			case ( 6 ):
				cancelInquiry();
				return ( 0 );
			case ( 5 ):
				// The next updateLed call starts a new inquiry.
				scanEnabled = true;
				return ( super.priority );
			default:
				return ( super.handleCommand( commandId, type, param ) );
		}
	}

	private void cancelInquiry()
	{
		if( inquiring )
		{
			// The local copy keeps a concurrent null assignment from landing between the check and
			// the call.
			DiscoveryAgent temp = discoveryAgent;
			if( temp != null )
				temp.cancelInquiry( this );
		}
	}

	/**
	 * Returns null when the inquiry started, else an error text. Clearing scanEnabled means
	 * updateLed starts only one inquiry per Scan command.
	 */
	private String startInquiry()
	{
		devices = new Vector();

		scanEnabled = false;
		inquiring = true;

		discoveryAgent = null;

		// Waits in 100 ms steps with no time limit until the settings report idle.
		while( !MainScreenManager.getInstance().settings.isIdle() )
		{
			try
			{
				Thread.sleep( 100 );
			}
			catch( InterruptedException inte )
			{
				//do nothing.
			}
		}
		
		// The AT port probe runs before the Bluetooth inquiry, so its button takes the lowest id.
		if (Settings.getBrand().equalsIgnoreCase("se")) {
			if (Settings.isGpsSupplementEnabled()) {
				probeAtPort();
			}		
		}

		LocalDevice localDevice;
		try
		{
			localDevice = LocalDevice.getLocalDevice();
		}
		catch( BluetoothStateException bse )
		{
			return ( "BluetoothStateException \n" + bse.getMessage() );
		}

		try
		{
			// A failure to become discoverable is ignored; the inquiry is still attempted.
			localDevice.setDiscoverable( DiscoveryAgent.GIAC );
		}
		catch( BluetoothStateException e )
		{// ignore
		}
		catch( IllegalArgumentException e )
		{
			// ignore
		}

		discoveryAgent = localDevice.getDiscoveryAgent();
		try
		{
			discoveryAgent.startInquiry( DiscoveryAgent.GIAC, this );
		}
		catch( Exception e )
		{
			discoveryAgent.cancelInquiry( this );
			return ( "BluetoothStateException \n" + e.getMessage() );
		}
		return ( null );
	}
	
	private void probeAtPort() {
		try {
		    
			// Any exception means no AT port and leaves atReady unchanged.
			StreamConnection s = ( StreamConnection )Connector.open( "comm:AT5", Connector.READ_WRITE );
			if( s != null ){ //found AT5 port open
				s.close();
				atReady = true;
				screen.removeMessage( 2000 );
				screen.addTextButton( 500 + deviceCount, "top-full", "button", "HGE-100" );
				deviceCount++;
				foundNew = true;
			}

		}catch (Exception ex) {
			//all-ok
		}
	}

	/**
	 * Handles an event; nothing to do for this screen.
	 * 
	 * @param param
	 *           event specific parameters
	 * @return command id, required to be passed to the next ScreenManager in the chain (if any)
	 */
	public final int handleEvent( WaypointBatch param )
	{
		return ( 0 );
	}

	public String toString()
	{
		return ( "GPSScanManagerScreenManager" );
	}

	/**
	 * Called by BT subsystem when a device is discovered at inquiry
	 * 
	 * @param remoteDevice
	 *           instance of RemoteDevice
	 * @param deviceClass
	 *           instance of device's class definition
	 *  
	 */
	public void deviceDiscovered( RemoteDevice remoteDevice,
			DeviceClass deviceClass )
	{
		// Only collects devices; their buttons are added when the inquiry completes.
		devices.addElement( remoteDevice );
	}

	/**
	 * Called by BT subsystem when device inquiry completes
	 * 
	 * @param discType
	 *           one of BT specific device enquiry operations
	 *  
	 */
	public void inquiryCompleted( int discType )
	{
		screen.removeMessage( 2000 );
		inquiring = false;
		discoveryAgent = null;
		// If the user has left this screen, only the waiting indicator is cleared.
		if( super.priority != MainScreenManager.getInstance().currentScreenId )
		{
			super.screen.removeWaiting();
			return;
		}

		if( devices.size() == 0 && !atReady && searching )
			super.screen.addLabel( -1, LocaleStrings.getInstance()
					.lookup( "ENoDev" ) );

		// searching is rechecked each pass, so acceptState stops the list from being built.
		for( int i = 0; i < devices.size() && searching; i++ )
		{
			RemoteDevice remoteDevice = null;
			String friendlyName = null;

			try
			{
				remoteDevice = ( RemoteDevice )devices.elementAt( i );
				// Getting Device name
				friendlyName = remoteDevice.getFriendlyName( false );
				// Unnamed devices are numbered by unknownCount, which is never reset, so numbers
				// keep rising across scans.
				if( TextUtils.isEmpty( friendlyName ) )
				{
					friendlyName = LocaleStrings.getInstance().lookup(
							"UnknownDev" )
							+ " " + unknownCount;
					unknownCount++;
				}
			}
			catch( Throwable ex )
			{
				// something has gone wrong - no friendly name for the device
				friendlyName = LocaleStrings.getInstance().lookup(
						"UnknownDev" )
						+ " " + unknownCount;
				unknownCount++;
			}
			if( searching )
				super.screen.addTextButton( 500 + deviceCount,
						"top-full", "button", friendlyName );
			// Advances even when no button is added, so ids keep following the device order.
			deviceCount++;
			foundNew = true;
		}
		super.screen.removeWaiting();
	}

	/**
	 * Called by BT subsystem when service discovery has completed
	 * 
	 * @param transId
	 *           This parameter is the same value as the transaction identifier that was returned when this service
	 *           search was started
	 * @param respCode
	 *           This parameter has one of the response codes defined in DiscoveryListener
	 */
	public void serviceSearchCompleted( int transId, int respCode )
	{
		// Not needed, since we don't explicitly start service discovery
	}

	/**
	 * Called by BT subsystem when services are discovered
	 * 
	 * @param transId
	 *           This parameter is the same value as the transaction identifier that was returned when this service
	 *           search was started
	 * @param servRecoard
	 *           This parameter contains an array of ServiceRecords, one for each discovered service
	 */
	public void servicesDiscovered( int transId, ServiceRecord[] servRecoard )
	{
		// Not needed, since we don't explicitly start service discovery
	}

	public final boolean updateLed()
	{
		// An inquiry starts only after onIdle has shown the first message and while scanning is
		// enabled.
		if(!firstShow&&scanEnabled)
		{
			String error = startInquiry();
			if( error != null )
			{
				inquiring = false;
				super.screen.removeMessage( 2000 );
				super.screen.addLabel( -1, error );
				super.screen.removeWaiting();
				foundNew = true;
			}
		}
		
		boolean returnStatus = super.updateLed();
		
		// Reports true once after new entries or after the wait message, then clears both flags.
		if( foundNew || waiting )
		{
			returnStatus = true;
			foundNew = false;
			waiting = false;
		}
			
		return returnStatus;
	}

	public final boolean acceptState( MapController controller )
	{
		searching = false;
		cancelInquiry();
		// If no device was chosen, the GPS url from the config is set again.
		if( !connecting )
		{
			controller.setGpsUrl( controller.gameSettings.gpsUrl, false );
		}
		discoveryAgent = null;
		System.gc();
		return ( true );
	}

	public final void buildTitle()
	{
		super.title = LocaleStrings.getInstance().lookup( "BTSearch" )
				+ '-'
				+ LocaleStrings.getInstance().lookup( "THlp" );

		super.statusCode = 51;
	}

	public final void onIdle()
	{
		if( firstShow )
		{
			super.screen.showErrorMessage( LocaleStrings.getInstance().lookup(
					"PlsWait" ), ( byte )4, new TreeNode( LocaleStrings.getInstance().lookup(
							"BBack" ), new Integer( 300 ) ), null );
			firstShow = false;
		}
	}

}
