/*
 * A reusable row view for one wall message. init inflates the layout and wires the buttons once,
 * setData resets every per-message view to a default state and then adjusts it for the message
 * type and for the two ids fixed at construction, and onClick routes button presses to the
 * WallMessagePost.WallMessageListener. uid and posterUid are compared with each message's author
 * uid to decide which of visit, reply, gift and delete appear. Gift, chest and boss requests show
 * a side panel with an image and narrow the text to make room. A boss request takes its own click
 * path through map artefact controllers and may dismiss the WallWindow given to setWindow.
 */
package com.elravo.mmandroid.wall;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Reputation;
import com.elravo.mmandroid.components.EventMessageWindow;
import com.elravo.mmandroid.components.LoaderImageView;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.dataex.BossData;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.MapArtefactInfo;
import com.elravo.mmandroid.dataex.UserBossInviteData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.mapartefact.controllers.MapArtefactControllerBase;
import com.elravo.mmandroid.mapartefact.controllers.MapArtefactControllerCrypt;
import com.elravo.mmandroid.utils.MiscFuncs;

public class WallCell extends FrameLayout implements View.OnClickListener
{
	private ImageView avatar;
	private TextView level, reputation, title, message;
	private Button visit, reply, delete, gift;
	private WallMessageData data;
	private WallWindow wnd;
	private WallMessagePost.WallMessageListener listener;
	/**
	 * When uid equals posterUid, gift and delete are shown for every message, and each is also
	 * compared with the message author's uid in setData.
	 */
	private int uid, posterUid;
	
	public WallCell( Context context, WallMessagePost.WallMessageListener l, int uid, int posterUid )
	{
		super( context );
		listener = l;
		this.uid = uid;
		this.posterUid = posterUid;
		init( context );
	}
	
	private void init( Context context )
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		inflater.inflate( R.layout.wall_cell, this );
		
		avatar = (ImageView)findViewById( R.id.avatar );
		level = (TextView)findViewById( R.id.lvl );
		reputation = (TextView)findViewById( R.id.rep );
		title = (TextView)findViewById( R.id.title );
		message = (TextView)findViewById( R.id.message );
		
		visit = (Button)findViewById( R.id.visit );
		visit.setText( Lang.text( "soc_goto_friend" ) );
		reply = (Button)findViewById( R.id.reply );
		reply.setText( Lang.text( "soc_reply" ) );
		delete = (Button)findViewById( R.id.delete );
		
		gift = (Button)findViewById( R.id.gift );
		gift.setText( Lang.text( "soc_gift"));
		
		giftPanel = findViewById( R.id.gift_panel );
		wishGiftImage = (ImageView)findViewById( R.id.wish_gift_image );
		// Captured once from the inflated layout so that setData can restore the default width
		// after a request-type message narrowed it to 250.
		messageWidth = message.getLayoutParams().width;
		// The layout's own image background is kept so that a cell that showed a boss picture can
		// be put back to its default look.
		wishGiftBackground = wishGiftImage.getBackground();
		
		// The cell handles all four buttons itself and tells them apart by view id in onClick.
		visit.setOnClickListener( this );
		reply.setOnClickListener( this );
		delete.setOnClickListener( this );
		gift.setOnClickListener( this );
		level.setTypeface( MapActivity.fgDemiCond );
		reputation.setTypeface( MapActivity.fgDemiCond );
		title.setTypeface( MapActivity.fgDemiCond );
		message.setTypeface( MapActivity.fgMediumCond );
		visit.setTypeface( MapActivity.fgDemiCond );
		reply.setTypeface( MapActivity.fgDemiCond );
		gift.setTypeface( MapActivity.fgDemiCond );
	}
	
	/**
	 * Must run before any click, since onClick reads data. A cell can be reused for another
	 * message, so the visibilities, the gift label, the image background and the message width are
	 * all reset first, and the type branches and id checks below only switch things on from that
	 * state.
	 */
	public void setData( WallMessageData data )
	{
		this.data = data;
		visit.setVisibility( VISIBLE );
		reply.setVisibility( INVISIBLE );
		delete.setVisibility( INVISIBLE );
		giftPanel.setVisibility( INVISIBLE );
		gift.setVisibility( INVISIBLE );
		gift.setText( Lang.text( "soc_gift" ) );
		wishGiftImage.setBackgroundDrawable( wishGiftBackground );
		LayoutParams mlp = (LayoutParams)message.getLayoutParams();
		mlp.width = messageWidth;
		message.setLayoutParams( mlp );
		
		// data.code is parsed as an artikul id, so a non-numeric code throws NumberFormatException
		// here; an unknown artikul makes the loader receive an empty file name.
		if( data.type == WallMessageData.TYPE_GIFT_REQUEST )
		{
			giftPanel.setVisibility( VISIBLE );
			LayoutParams lp = (LayoutParams)message.getLayoutParams();
			lp.width = 250;
			message.setLayoutParams( lp );
			
			ArtikulData ad = ArtikulStorage.getArtikul( Integer.parseInt( data.code ) );
			LoaderImageView.LoaderImageViewToExist( wishGiftImage, ad != null ? ad.getFullFileName() : "" );
		}
		
		// Same panel layout as a gift request, with the gift button relabelled.
		if( data.type == WallMessageData.TYPE_CHEST_REQUEST )
		{
			gift.setText( Lang.text( "uliw.unlock" ) );
			
			giftPanel.setVisibility( VISIBLE );
			LayoutParams lp = (LayoutParams)message.getLayoutParams();
			lp.width = 250;
			message.setLayoutParams( lp );
			
			ArtikulData ad = ArtikulStorage.getArtikul( Integer.parseInt( data.code ) );
			LoaderImageView.LoaderImageViewToExist( wishGiftImage, ad != null ? ad.getFullFileName() : "" );
		}
		
		// The image and text come from the boss record for tbossId; if no record exists, the panel
		// shows the reset background and data.text is left as it is.
		if( data.type == WallMessageData.TYPE_BOSS_REQUEST )
		{
			gift.setText( Lang.text( "bossEventwnd_3" ) );
			
			giftPanel.setVisibility( VISIBLE );
			LayoutParams lp = (LayoutParams)message.getLayoutParams();
			lp.width = 250;
			message.setLayoutParams( lp );
			
			BossData bd = BossData.BossStorage.get().getData( data.tbossId );
			
			if( bd != null )
			{
				// Overwrites data.text in the passed-in object: the stored text is used as a Lang
				// key for a format template, filled with the nick and the localized boss title.
				data.text = String.format( Lang.text( data.text ), data.userNick, Lang.text( bd.title ) );
				
				Drawable d = new BitmapDrawable( LoaderImageView.getBitmap( "gfx/images/data/bosses/wall_posts/" + bd.wndInvitePicture ) );
				// Clearing the bitmap lets the boss picture set as background show through.
				wishGiftImage.setImageBitmap( null );
				wishGiftImage.setBackgroundDrawable( d );
			}
		}
		
		// Visit is hidden when the author is posterUid or uid.
		if( data.uid == posterUid || data.uid == uid )
			visit.setVisibility( INVISIBLE );
		
		// Reply needs the author to be present in FriendStorage, to differ from posterUid, and the
		// message not to be a boss request.
		if( FriendStorage.getFriendSocialInfoData( data.uid ) != null && posterUid != data.uid && data.type != WallMessageData.TYPE_BOSS_REQUEST )
			reply.setVisibility( VISIBLE );
		
		// This check ignores the type, so a plain text message also gets a visible gift button
		// whenever posterUid equals uid.
		if( posterUid == uid )
			gift.setVisibility( VISIBLE );
		
		if( posterUid == data.uid || posterUid == uid )
			delete.setVisibility( VISIBLE );
		
		// Enabled only if active is above CONST_INACTIVE and the elapsed time in days since ctime
		// is below 1; with active equal to 0 the button stays disabled whatever the age.
		gift.setEnabled( (data.active > WallMessageData.CONST_INACTIVE) && 
				 MiscFuncs.TimeUnit.DAYS.getElapsedTime( data.ctime ) < 1L );
		
		message.setText( data.text );
		level.setText( Integer.toString( data.level ) );
		// friendliness is mapped to a reputation level and that level's id is shown, not the raw
		// value.
		reputation.setText( Integer.toString( Reputation.reputation_by_val( data.friendliness ).id.intValue() ) );
		// The nick and the elapsed-time text are joined with no separator added here.
		title.setText( data.userNick + MiscFuncs.getTimeElapsed( data.ctime ) );
		avatar.setImageResource( UserSocialInfoData.getAvatarResourceId( data.avatarId ) );

		// The title switches from the demi typeface set in init to the medium one.
		message.setTypeface( MapActivity.fgMediumCond );
		title.setTypeface( MapActivity.fgMediumCond );
	}
	
	/**
	 * -1 marks that no click has been accepted yet.
	 */
	private long lastTimeClick = -1;
	
	/**
	 * Optional; without a window the boss path never dismisses anything.
	 */
	public void setWindow( WallWindow wnd )
	{
		this.wnd = wnd;
	}
	
	private View giftPanel;
	private ImageView wishGiftImage;
	private int messageWidth;
	private Drawable wishGiftBackground;
	
	@Override
	public void onClick( View v ) 
	{
		// ignore repeated clicks that come too quickly
		long current = MiscFuncs.getSystemTime();
		// A click less than 2 units of getSystemTime after the last accepted one is dropped; the
		// first click always passes, since the stamp starts at -1.
		if( lastTimeClick > -1 && current - lastTimeClick < 2 )
			return;
		// Only accepted clicks move the stamp, so the gap is measured from the last click that
		// acted.
		lastTimeClick = current;
		
		switch( v.getId() )
		{
			case R.id.visit:
			{
				listener.onVisitFriend( data.uid );
			}
			break;
			
			case R.id.reply:
			{
				listener.onMessagePost( data.uid );
			}
			break;
			
			case R.id.delete:
			{
				// The type is passed along with the id so the listener can tell request kinds
				// apart.
				listener.onMessageDelete( data.id, data.type );
			}
			break;
			
			case R.id.gift:
			{
				// Boss requests go through the map artefact controllers; every other type, plain
				// text included, is handed to onGiftSend with the message id, author uid and code.
				if( data.type == WallMessageData.TYPE_BOSS_REQUEST )
				{
					BossData bd = BossData.BossStorage.get().getData( data.tbossId );
					
					if( bd != null )
					{
						// The artefact bound to this boss is found first, then a controller for
						// its code.
						MapArtefactData mad = MapArtefactData.MapArtefactStorage.mapArtByBoss.get( bd.id );
						
						MapArtefactControllerBase mac = MapArtefactData.MapArtefactStorage.getControllerByCode( mad.code );
						
						// No controller for the code means the player cannot fight yet, so only a
						// message is shown.
						if( mac == null )
						{
							MessageBox.showMessage( Lang.text( "wall.fight.needs" ) );
							break;
						}
						
						// mad is replaced by the controller's own artefact data, whose code and
						// objectLevel then select a level-specific controller.
						mad = mac.getMapArtefactData();
						
						MapArtefactControllerBase man = MapArtefactData.MapArtefactStorage.getControllerByCode( mad.code, mad.objectLevel );
						
						// Only a crypt controller can open the invite; any other result, or none,
						// falls back to the event window.
						if( man != null && man instanceof MapArtefactControllerCrypt )
						{
							try
							{
								// The invite carries the message and boss ids plus the listener,
								// so the crypt can report back to the wall.
								UserBossInviteData ubid = new UserBossInviteData();
								ubid.id = data.id;
								ubid.friendId = data.uid;
								ubid.friendBossId = data.bossId;
								ubid.tbossId = data.tbossId;
								ubid.listener = listener;
								
								((MapArtefactControllerCrypt)man).openFromWallWindow( ubid );
							}
							catch( NumberFormatException ex )
							{
								Log.e( "wall", "bad invite data" );
							}
							
							// Runs whether or not opening succeeded. The wall window closes only
							// if the artefact has a positive bossId, appears in completeMapArts,
							// and the completed entry's objectLevel matches mad.objectLevel.
							if( wnd != null )
							{
								MapArtefactInfo mai = MapArtefactData.MapArtefactStorage.completeMapArts.get( mad.code );
								
								if( mad.bossId > 0 && mai != null && mai.objectLevel == mad.objectLevel )
									wnd.dismiss();
							}
						}
						else
						{
							showEventWindow( mad );
						}
					}
				}
				else
					listener.onGiftSend( data.id, data.uid, data.code );
			}
			break;
		}
	}
	
	/**
	 * Opens the event message tied to the artefact's event_id on a new dialog layer; when there is
	 * none, one of two messages is chosen by whether room_id is positive.
	 */
	private void showEventWindow( MapArtefactData mad )
	{
		EventMessageData EMD = EventMessageData.EventMessageStorage.get().getData( mad.event_id );
		if( EMD != null )
		{
			// The layer is added before the window is created so the window opens on it.
			DialogManager.getInstance().addNewLayer( "BossWallCell" );
			EventMessageWindow.createAndOpenActionWindow( LiquidStorage.getCurrentActivity(), EMD );
			
			if( wnd != null )
			{
			}
		}
		else
		{
			// room_id above 0 picks the room text; 0 or below picks the same text shown when no
			// controller is found.
			if( mad.room_id > 0 )
			{
				MessageBox.showMessage( Lang.text( "wall.fight.roomback" ) );
			}
			else
				MessageBox.showMessage( Lang.text( "wall.fight.needs" ) );
		}
	}

	/**
	 * Switches between the highlighted and the normal message background.
	 */
	public void setHighlightedBackground( boolean highlighted )
	{
		if( highlighted )
			setBackgroundResource( R.drawable.top_wall_message );
		else
			setBackgroundResource( R.drawable.wall_message );
	}
}
