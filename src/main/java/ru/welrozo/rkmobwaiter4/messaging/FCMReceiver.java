package ru.welrozo.rkmobwaiter4.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

import ru.welrozo.rkmobwaiter4.App;
import ru.welrozo.rkmobwaiter4.BringToFront;
import ru.welrozo.rkmobwaiter4.R;
import ru.welrozo.rkmobwaiter4.net.Command;
import ru.welrozo.rkmobwaiter4.net.Notificator;
import ru.welrozo.rkmobwaiter4.utilities.Logger;

public class FCMReceiver extends BroadcastReceiver {

	private boolean isActive = false;
	private boolean isBack = false;
	private int unreadmsgnumber = 0;
	private int prevUnreadMsgNumber = 0;
	private boolean tokenChanged = false;
	private boolean isDisabled = false;
	
	private boolean showMsgOnBckgEnter;
	private boolean msgOnEveryRead;
	private String cntMsgPrefix;
	private String bkgMsg;
		
	//WakeLock
	private PowerManager pm;
	private PowerManager.WakeLock wl;
	
	private String host;
	private int port;
	private String waiterCode;
	private String apiKey;
	   
	public FCMReceiver()
	{
		pm = (PowerManager) App.getAppContext().getSystemService(App.getAppContext().POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");		
	}
	
	@Override
	public void onReceive( Context context, Intent intent )  
	{
		try
		{
			if ( isActive == false )
	    		return;

			if ( isDisabled == true )
				return;
			
			String action = intent.getAction();
						
	        if ( action.equals(FCMInstanceIDService.ACTION_REFRESH_TOKEN) )
	        {
	        	String token = intent.getStringExtra("token");
	        	
	        	tokenChanged = true;
	        	new ChangeTokenTask( token ).execute();
	        }
	        else if ( action.equals("android.intent.action.ACTION_DATA_RECV") )
	        {
	        	if ( isBack == false ) //nothing to do in foreground
	        		return;

				wl.acquire(5000 );
	        	
				unreadmsgnumber = Integer.parseInt( intent.getStringExtra("unreadmsgnumber") );
	        	
				new NotifyTask( unreadmsgnumber ).execute();
	        }
		}
		catch( Exception e )
		{
			
		}
    }
	
	private void createNotification( int unreadmsgnumber )
	{
		if ( isDisabled == true )
			return;
		
		if ( unreadmsgnumber == 0 )
		{
			if ( this.prevUnreadMsgNumber > 0 )
				Notificator.MsgNotificator.ClearMessages();

			if ( msgOnEveryRead == false )
				return;
		}
		
		if ( msgOnEveryRead == false )
			if ( unreadmsgnumber == this.prevUnreadMsgNumber )
				return; 

		this.prevUnreadMsgNumber = unreadmsgnumber;
		
		String caption = String.format( "%s: %d", this.cntMsgPrefix, unreadmsgnumber );
		String title = App.getAppContext().getResources().getString( R.string.app_name );
		String msg = String.format( "%s: %d", this.cntMsgPrefix, unreadmsgnumber );
		
		Notificator.MsgNotificator.ClearMessages();
		Notificator.MsgNotificator.PushMessage( 0,  caption, title, msg, true );
	}
	
	private void createBkgNotification( )
	{
		if ( this.isDisabled )
			return;
		
		Notificator.MsgNotificator.ClearMessages();
		
		String title = App.getAppContext().getResources().getString( R.string.app_name );
		Notificator.MsgNotificator.PushMessage( 0, this.bkgMsg, title, this.bkgMsg, false );
	}

	public void disable()
	{
		this.isDisabled = true;
	}
	
	private void enable()
	{
		this.isDisabled = false;
	}

	public void activate( String fcmHost, int fcmPort, String waiterCode, String apiKey,
			boolean showMsgOnBckgEnter, boolean msgOnEveryRead, String cntMsgPrefix, String bkgMsg )
	{
		if ( isActive )
			return;
		
		this.isActive = true;
		
		this.host = fcmHost;
		this.port = fcmPort;
		this.waiterCode = waiterCode;
		this.apiKey = apiKey;
	
		this.showMsgOnBckgEnter = showMsgOnBckgEnter;
		this.msgOnEveryRead = msgOnEveryRead;
		this.cntMsgPrefix = cntMsgPrefix;
		this.bkgMsg = bkgMsg;
	}
	
	public void deactivate()
	{
		this.isActive = false;
		
		Notificator.MsgNotificator.ClearMessages();
		
		this.prevUnreadMsgNumber = 0;
	}

	public void appOnPause()
	{
		if ( this.isActive == false )
			return;
    	
    	this.isBack = true;
    	
    	if ( this.showMsgOnBckgEnter )
    		createBkgNotification();
	}
	
	public void appOnResume()
	{	
		this.enable();
		
		this.isBack = false;
    	
    	Notificator.MsgNotificator.ClearMessages();
	}
	
	public String getToken()
	{
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		return refreshedToken;
	}
	
	public boolean isTokenChanged( )
	{
		if ( tokenChanged )
		{
			tokenChanged = false;
			return true;
		}
		else
			return false;
	}
	
	private class ChangeTokenTask extends AsyncTask<Void, Void, Void> 
	{
		private String token;
	
	    public ChangeTokenTask( String token )
	    {
	    	this.token = token;
	    }
	
	    @Override
	    protected Void doInBackground(Void... arg0) {
	    	PowerManager pm = (PowerManager) App.getAppContext().getSystemService(App.getAppContext().POWER_SERVICE);
			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
			
			try
			{
				wakeLock.acquire();

				try 
				{
					Command cmd = new Command( host, port, String.format("{\"Query\":{\"what\": 325, \"who\": %s, \"devID\": \"%s\", \"token\": \"%s\", \"key\": \"%s\" }}", waiterCode, App.getDeviceID(), token, apiKey), 3000, false);
					cmd.process();
				} 
				catch ( IOException e1 ) 
				{
					Logger.appendLog(e1);
				} 
				catch (Exception e) 
				{
					Logger.appendLog(e);
				}								
			}
			finally
			{
				wakeLock.release();
			}
					
	        return null;
	    }
	}
	
	private class NotifyTask extends AsyncTask<Void, Void, Void> 
    {
        private int unreadMsgNum;
		
        public NotifyTask( int unreadMsgNum )
        {
        	this.unreadMsgNum = unreadMsgNum;
        }

    	@Override
        protected Void doInBackground(Void... arg0) {
			
			try {
				createNotification( this.unreadMsgNum );
				Thread.sleep( 1000 );
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			        	
        	return null;
        }

        @Override
        protected void onPostExecute(Void result) {
 	        
        	//bring app to front
        	Intent startIntent = new Intent(App.getAppContext(), BringToFront.class);
        	startIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        	App.getAppContext().startActivity(startIntent);         	
        }
    }
}
