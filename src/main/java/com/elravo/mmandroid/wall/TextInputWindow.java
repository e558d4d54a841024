/*
 * A dialog built on AmuletWindow that shows a text field under a localized title and prompt, and
 * hands the typed text to a listener when the blue OK button is pressed. The constructor only
 * stores the listener, while the views are looked up in onCreate, so the click handler relies on
 * onCreate having run first. The red button is hidden, leaving OK as the single action, and the
 * window closes itself after delivering the text.
 */
package com.elravo.mmandroid.wall;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.AmuletWindow;
import com.elravo.mmandroid.data.Lang;

public class TextInputWindow extends AmuletWindow 
{
	public interface OnTextInputListener
	{
		void onTextInput( String text );
	}

	private EditText textInput;
	private TextView messageEnterText;
	
	private OnTextInputListener textListener;
	
	public TextInputWindow( Context context, OnTextInputListener l )
	{
		super( context );
		textListener = l;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);

    	View v = setContent( R.layout.text_input );
    	
    	textInput = (EditText)v.findViewById( R.id.text_input );
    	messageEnterText = (TextView)v.findViewById( R.id.enter_message_text );
    	
    	mRedButton.setVisibility(View.GONE);
    	
    	mBlueButton.setText( "OK" );
        mBlueButton.setOnClickListener( listener );
        
        setImage("gfx/images/data/npc/Quests_Avatar_Katarina.png");
        
        this.setTitle( Lang.text( "soc_wall_write" ) );
        messageEnterText.setText( Lang.text( "soc_wall_newMessage" ) );
        
        // The title size is given in raw pixels, so it does not scale with screen density.
        mTitle.setTextSize( TypedValue.COMPLEX_UNIT_PX, 20.0f );
    }
    
    
    
    public View.OnClickListener listener = new View.OnClickListener()
    {
		
		@Override
		public void onClick( View v ) 
		{
			// Passes the text exactly as typed, which may be empty, and dismisses the window only
			// after the listener returns.
			textListener.onTextInput( textInput.getText().toString() );
			dismiss();
		}
	};
}
