/*
 * Immediately starts JigsawPuzzlePlayerActivity, resolved by class name, with REORDER_TO_FRONT so
 * an existing instance is brought forward instead of stacked again; a missing class only prints a
 * stack trace.
 */
package com.zalberel.jigsawpuzzle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity
{
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try 
		{
			Intent intent = new Intent(MainActivity.this, Class.forName("com.zalberel.jigsawpuzzle.JigsawPuzzlePlayerActivity"));
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(intent,1);
		} 
		catch (ClassNotFoundException e) 
		{
			e.printStackTrace();
		}
	}
}
