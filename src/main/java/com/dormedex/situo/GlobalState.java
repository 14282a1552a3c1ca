/*
 * Holds process-wide state in the Application object: onCreate sets up Parse, Facebook login and a
 * push subscription, then opens the local database, so these are ready before any activity uses
 * them. The rest is a store that activities and services reach by casting the application context:
 * per-user chat lists, the Facebook graph user, the current MainActivity, follower and geofence
 * lists, a request ID and two flags. Setters only assign and getters return the stored reference.
 * No copy is made, and nothing here is synchronized.
 */
package com.dormedex.situo;

import android.app.Application;
import android.util.Log;

import com.facebook.model.GraphUser;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParsePush;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.dormedex.situo.business.GeocercaSituo;
import com.dormedex.situo.chat.ChatMessage;
import com.dormedex.situo.sqllite.DataBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlobalState extends Application {

    /**
     * Keyed by username; a user's list exists only after the first addMessage for that name.
     */
    private Map<String, List<ChatMessage>> allMessages = new HashMap<>();
    private GraphUser user;
    private MainActivity mainactivity;
	private List<ParseUser> seguidoresList;
	private ArrayList<GeocercaSituo> geocercasList;
	private String requestId;
	private DataBase sqlManager;
	/**
	 * Both flags start false and change only through their setters; this class never reads them
	 * itself.
	 */
	private boolean isServiceRunning = false;
	private boolean isGettingSeguidores = false;
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Parse is set up first, because the Facebook helper and the push subscription below are
		// Parse calls.
		Parse.initialize(this, getString(R.string.parse_app_id), getString(R.string.parse_client_key));
		ParseFacebookUtils.initialize(getString(R.string.app_id_facebook));


		// Parse
		ParsePush.subscribeInBackground("", new SaveCallback() {
			@Override
			public void done(ParseException e) {
				// The subscription result is only logged, so startup goes on whether or not it
				// succeeds.
				if (e == null) {
					Log.d("com.parse.push",
							"successfully subscribed to the broadcast channel.");
				} else {
					Log.e("com.parse.push", "failed to subscribe for push", e);
				}
			}
		});
		
		// SQL
		this.sqlManager = new DataBase(this);
	}

	/**
	 * @return the sqlManager
	 */
	public DataBase getSqlManager() {
		return sqlManager;
	}


    /**
     * Returns null rather than an empty list for a username with no messages yet, so callers must
     * check.
     */
    public List<ChatMessage> getMessages(String username) {
        return allMessages.get(username);
    }

    public void addMessage(String username, ChatMessage msg) {
        List<ChatMessage> msgs = allMessages.get(username);

        // On the first message for this username, create and store its list so that later calls
        // append to the same list.
        if (msgs == null) {
            msgs = new ArrayList<ChatMessage>();
            allMessages.put(username, msgs);
        }

        msgs.add(msg);
    }



    public GraphUser getGraphUser() {
        return user;
    }

    public void setGraphUser(GraphUser user) {
        this.user = user;
    }

    /**
     * Returns whatever MainActivity was last stored, or null if none was; nothing in this class
     * clears it.
     */
    public MainActivity getMainactivity() {
        return mainactivity;
    }

    public void setMainactivity(MainActivity mainactivity) {
        this.mainactivity = mainactivity;
    }

	public List<ParseUser> getSeguidoresList() {
		return seguidoresList;
	}

	public void setSeguidoresList(List<ParseUser> seguidoresList) {
		this.seguidoresList = seguidoresList;
	}

	public ArrayList<GeocercaSituo> getGeocercasList() {
		return geocercasList;
	}

	public void setGeocercasList(ArrayList<GeocercaSituo> geocercasList) {
		this.geocercasList = geocercasList;
	}
	
	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	/**
	 * @return the isServiceRunning
	 */
	public boolean isServiceRunning() {
		return isServiceRunning;
	}

	/**
	 * @param isServiceRunning the isServiceRunning to set
	 */
	public void setServiceRunning(boolean isServiceRunning) {
		this.isServiceRunning = isServiceRunning;
	}

	/**
	 * @return the isGettingSeguidores
	 */
	public boolean isGettingSeguidores() {
		return isGettingSeguidores;
	}

	/**
	 * @param isGettingSeguidores the isGettingSeguidores to set
	 */
	public void setGettingSeguidores(boolean isGettingSeguidores) {
		this.isGettingSeguidores = isGettingSeguidores;
	}

}
