/*
 * Keeps one player's profile fields plus a history of at most 50 opponents, stored as four
 * index-aligned lists. The opponent history is restored from "~~"-joined strings by
 * loadOpponentPlayers, grown by addOpponentPlayer, and turned back into joined strings by the
 * getOpponent* methods. Profile fields go to and from JSON through getJson and the setObject
 * overloads. Any JSONException is caught and ignored, so a failed read can leave fields only
 * partly updated.
 */
package com.sylanix.apps.ludoorg.data;

import com.sylanix.games.ludo.main.data.GameData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AnonymousPlayer
{  
	public int profileID, countryID;
	public String playerName;
	public String profileURI;
	public int totalWins;
	public int type;
	public GameData.CoinType coinType;
	public String avatarURI;
	
	public String objectID;
	
	/**
	 * These four lists run in parallel: entries at the same index describe the same opponent, so
	 * every insert or removal must be applied to all four.
	 */
	public List<String> oppoIDs = new ArrayList<String>();
	public List<String> oppoNames = new ArrayList<String>();
	public List<String> oppoAvatars = new ArrayList<String>();
	public List<String> oppoFlags = new ArrayList<String>();

	public boolean isSelfPlayer, isHost;

	public boolean isAttemptingToConnect;
	public boolean isConnected;
	
	public boolean isIOS;

	public AnonymousPlayer()
	{
		
	}

	public void loadOpponentPlayers(String oppoIDs,
			String oppoNames, String oppoAvatars, String oppoFlags)
	{	
		// check null or empty
		if(oppoIDs!=null && oppoIDs.length()>0)
		{
			// The loop count comes from the ID pieces, so each of the other three strings needs at
			// least that many "~~" pieces, e.g. IDs "a~~b" with names "x~~y" gives two entries.
			// Entries are appended to whatever the lists already hold.
			String[] temp1 = oppoIDs.split("~~");
			String[] temp2 = oppoNames.split("~~", -1);
			String[] temp3 = oppoAvatars.split("~~", -1);
			String[] temp4 = oppoFlags.split("~~", -1);
			for(int i=0;i<temp1.length;i++)
			{
				this.oppoIDs.add(temp1[i]);
				this.oppoNames.add(temp2[i]);
				this.oppoAvatars.add(temp3[i]);
				this.oppoFlags.add(temp4[i]);
			}
		}
	}

	public String getOpponentIDs()
	{
		return getOppoValuesString(oppoIDs);
	}

	public String getOpponentNames()
	{
		return getOppoValuesString(oppoNames);
	}

	public String getOpponentFlags()
	{
		return getOppoValuesString(oppoFlags);
	}

	public String getOpponentAvatars()
	{
		return getOppoValuesString(oppoAvatars);
	}

	public void addOpponentPlayer(String objectID, String name, String profileID, String flagID)
	{		
		// check if already exists
		int existIndex = oppoIDs.indexOf(objectID);
		// Re-adding a known ID moves it to the end, so the lists stay ordered from oldest to
		// newest contact.
		if(existIndex>-1)
		{
			oppoIDs.remove(existIndex);
			oppoNames.remove(existIndex);
			oppoAvatars.remove(existIndex);
			oppoFlags.remove(existIndex);
		}
		
		// add to end
		oppoIDs.add(objectID);
		oppoNames.add(name);
		oppoAvatars.add(profileID);
		oppoFlags.add(flagID);
		
		// remove the oldest if over 50 entries
		if(oppoIDs.size()>50)
		{
			// Index 0 holds the oldest entry, so the 51st distinct opponent pushes out the first
			// one.
			oppoIDs.remove(0);
			oppoNames.remove(0);
			oppoAvatars.remove(0);
			oppoFlags.remove(0);
		}
	}

	/**
	 * Joins entries with "~~" in the form that loadOpponentPlayers splits, e.g. ["a","b"] gives
	 * "a~~b"; an empty list gives "".
	 */
	private String getOppoValuesString(List<String> list)
	{
		StringBuffer value = new StringBuffer("");
		for(int i=0;i<list.size();i++)
		{
			// separator before every entry but the first
			if(i==0)
			{
				value.append(list.get(i));
			}
			else
			{
				value.append("~~"+list.get(i));
			}
		}

		return value.toString();
	}

	/**
	 * Writes eight profile fields under the same keys that setObject(JSONObject) reads back.
	 */
	public JSONObject getJson()
	{
		JSONObject obj = new JSONObject();

		try
		{
			obj.put("objectID", objectID);

			obj.put("playerName", playerName);

			obj.put("countryID", countryID);

			obj.put("profileID", profileID);

			obj.put("profileURI", profileURI);

			obj.put("totalWins", totalWins);

			obj.put("type", type);
			
			obj.put("isIOS", isIOS);
		}
		catch (JSONException e){}

		return obj;
	}

	/**
	 * Fields are read in order and the first missing key stops the read, so earlier fields take
	 * the new values while later ones keep their old values.
	 */
	public void setObject(JSONObject json)
	{
		try
		{
			objectID     = json.getString("objectID");
			playerName   = json.getString("playerName");
			countryID    = json.getInt("countryID");
			profileID    = json.getInt("profileID");
			profileURI   = json.getString("profileURI");
			totalWins    = json.getInt("totalWins");
			type         = json.getInt("type");
			isIOS        = json.getBoolean("isIOS");
		}
		catch (JSONException e) {	}
	}
	
	/**
	 * The ID comes from the argument rather than the payload. It is set only if data parses as
	 * JSON. isHost is optional and keeps its current value when the key is absent.
	 */
	public void setObject(String objectID, String data)
	{
		try
		{
			JSONObject json = new JSONObject(data);
			
			this.objectID     = objectID;
			this.playerName   = json.getString("playerName");
			this.countryID    = json.getInt("countryID");
			this.profileID    = json.getInt("profileID");
			this.profileURI   = json.getString("profileURI");
			this.totalWins    = json.getInt("totalWins");
			this.type         = json.getInt("type");
			this.isIOS        = json.getBoolean("isIOS");
			
			if(json.has("isHost"))
			{
				this.isHost = json.getBoolean("isHost");
			}
		}
		catch (JSONException e) {	}
	}
}
