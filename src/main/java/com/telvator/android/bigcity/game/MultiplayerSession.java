/*
 * Holds one session's flags, names, counters and settings as plain fields; isServer reports the
 * server flag.
 */
package com.telvator.android.bigcity.game;

public class MultiplayerSession
{	
	boolean canSend;
	boolean server;
	
	String	  peerName;
	String	  opponentName;
	
	String    connectingPeerID;
	
	int       multiplayerType;
	
	/**
	 * Indexes of the last data received and sent.
	 */
	int 		  lastReceiveIndex;
	int 		  lastSendIndex;
	int state;
	
	boolean isFriend;
	
	boolean receivedHandshake;
	
	int opponentType;
	int maxLevels;

	void close()
	{
		
	}
	
	void sendLevelData()
	{	
	}
	
	void sendStartRequest()
	{		
	}
		
	void sendGameData (int gameID, byte data)
	{		
	}		
	
	void sendEndRound()
	{		
	}
	
	void sendShowCoin (byte type)
	{		
		
	}
	
	void sendHideCoin()
	{		
		
	}	

	void sendReplay (boolean response)
	{		
		
	}
	
	void sendAbort()
	{		
		
	}
	
	void endVoiceCall()
	{
		
	}			

	void sendVoiceCut()
	{
		
	}
	
	void setMute (boolean _mute)
	{
		
	}
	
	void setVoiceChat (boolean _voiceChat)
	{
		
	}
	
	public boolean isServer()
	{
		return server;
	}
}
