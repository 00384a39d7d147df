/*
 * Holds the details of one saved puzzle game and converts them to and from a string-keyed
 * Hashtable for storage. The Hashtable constructor reads back the keys that storageDictionary
 * writes.
 */
package com.zalberel.jigsawpuzzle.helpers;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Hashtable;

public class SavedGameSummary implements Serializable  
{
	private static final long 			serialVersionUID = -4773928273731472271L;
	
	// Orders summaries by last played date, most recent first
	public static Comparator<SavedGameSummary> compareByLastPlayedDescending = new Comparator<SavedGameSummary>()
	{
		@Override
		public int compare(SavedGameSummary a, SavedGameSummary b)
		{
			// Compares explicitly rather than subtracting, since a long difference cast to int
			// could flip sign.
			if (b.lastPlayed < a.lastPlayed)
			{
				return -1;
			}
			else if (b.lastPlayed > a.lastPlayed)
			{
				return 1;
			}
			else
			{
				return 0;
			}
		}
	};
	
	
	public int					gameID;
	public String				sourceImage;
	/**
	 * Milliseconds from System.currentTimeMillis.
	 */
	public long					lastPlayed;
	public int					piecesAcross;
	public int					piecesDown;
	public long					secondsElapsed;
	boolean						rotatePieces;
	
	
	public SavedGameSummary()
	{
		sourceImage 			= "";
		// Numeric fields keep their default of zero.
		lastPlayed 				= System.currentTimeMillis();
		rotatePieces			= false;
	}
	
	
	public SavedGameSummary(int gameID, String sourceImage, int piecesAcross, int piecesDown, boolean rotatePieces)
	{
		this.gameID 			= gameID;
		this.sourceImage 		= sourceImage;
		lastPlayed 				= System.currentTimeMillis();
		this.piecesAcross 		= piecesAcross;
		this.piecesDown 		= piecesDown;
		secondsElapsed 			= 0;
		this.rotatePieces		= rotatePieces;
	}
	
	
	public SavedGameSummary(Hashtable d)
	{
		// Each cast unboxes, so a missing key here throws NullPointerException, and values must be
		// exactly Integer or Long.
		gameID 					= (Integer) d.get("GameID");
		lastPlayed	 			= (Long) d.get("LastPlayed");
		piecesAcross 			= (Integer) d.get("PiecesAcross");
		piecesDown 				= (Integer) d.get("PiecesDown");
		secondsElapsed 			= (Long) d.get("SecondsElapsed");
		sourceImage 			= (String) d.get("SourceImage");
		Object rotate			= d.get("RotatePieces");
		// An absent RotatePieces key leaves rotatePieces at its default of false.
		if (rotate != null)
		{
			rotatePieces		= (Boolean) rotate;
		}
	}
	
	
	public Hashtable storageDictionary()
	{
		// Values autobox to Integer, Long and Boolean, matching the casts in the Hashtable
		// constructor.
		Hashtable d = new Hashtable<String, Object>();
		d.put("GameID", gameID);
		d.put("LastPlayed", lastPlayed);
		d.put("PiecesAcross", piecesAcross);
		d.put("PiecesDown", piecesDown);
		d.put("SecondsElapsed", secondsElapsed);
		d.put("SourceImage", sourceImage);
		d.put("RotatePieces", rotatePieces);
		return d;
	}
}
