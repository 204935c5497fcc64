/*
 * Activity that runs the drill game screen and reads a "registered" flag from its launch intent.
 * Leaving by registration or by the back key finishes this activity and starts TopMenu with a
 * boolean extra, "register" or "quit", telling the menu which way it was reached.
 */
package com.obtatix.drill;

import android.content.Intent;
import android.os.Bundle;

import com.obtatix.android.GameActivity;
import com.obtatix.android.GameScreen;
import com.obtatix.mgp.TopMenu;

public class Drill extends GameActivity{
	private boolean isRegistered;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// With no extra the flag is false, so DrillScreen sends the user to registration instead
		// of the next drill.
		isRegistered=getIntent().getBooleanExtra("registered", false);
	}
	
	@Override
	public GameScreen getStartScreen() {
		return new DrillScreen(this);
	}

	boolean isRegistered(){
		return isRegistered;
	}
	
	void register(){
		finish();
		Intent intent=new Intent(this, TopMenu.class);
		intent.putExtra("register", true);
		startActivity(intent);
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
		finish();
		Intent intent=new Intent(this, TopMenu.class);
		intent.putExtra("quit", true);
		startActivity(intent);
	}
}
