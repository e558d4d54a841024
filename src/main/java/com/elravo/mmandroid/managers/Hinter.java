/*
 * Shows a hint message box when a registered view is tapped. addToolTip gives each view the same
 * shared click listener and stores the view's text in a map keyed by the view, and the listener
 * reads that text back on click.
 */
package com.elravo.mmandroid.managers;

import android.util.Log;
import android.view.View;

import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.data.Lang;

import java.util.HashMap;

public class Hinter {
	
	private static Hinter instance; 
	private static Hinter getInstance(){
		if(instance==null)
			instance = new Hinter();
		return instance;
	}
	
	private Hinter(){
		
	}
	
	private static View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			MessageBox.showMessage(getInstance().hinters.get(v), Lang.text("qinfownd_hint"), android.R.color.black);
		}
	};
	
	private HashMap<View, String> hinters = new HashMap<View, String>();

	public static void addToolTip(View view, String message){
		if(view==null)
			Log.e("hinter", "bad_view");
		else{
			view.setOnClickListener(clickListener);
			getInstance().hinters.put(view, message);
		}
	}
	
	/**
	 * Expects a non-null view, and clears whatever click listener the view has, not only the hint
	 * one.
	 */
	public static void removeToolTip(View view){
		view.setOnClickListener(null);
		getInstance().hinters.remove(view);
	}
	
	/**
	 * Detaches the listener from every registered view before emptying the map.
	 */
	public static void clearAll(){
		for (View v : getInstance().hinters.keySet()) {
			v.setOnClickListener(null);
		}
		getInstance().hinters.clear();
		getInstance().hinters = null;
		getInstance().hinters = new HashMap<View, String>();
	}
	
}
