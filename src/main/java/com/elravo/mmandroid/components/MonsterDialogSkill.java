/*
 * A row view that shows a skill amount, a have or have-not label and a background icon for energy,
 * light energy or endurance. setupWidgets caches the views that every setter dereferences, so
 * setters need it to have run first.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.ui.widgets.FrameLayout;

public class MonsterDialogSkill extends FrameLayout {
	private TextView mSkillAmount;
	private TextView mYouHave;
	private android.widget.FrameLayout mIcon;
	
	public MonsterDialogSkill(Context context, AttributeSet attrs) {
	    super(context, attrs, R.layout.dialog_monster_skill);
	}  

	public MonsterDialogSkill(Context context) {
	    super(context, null, R.layout.dialog_monster_skill);
	}

	
	public void setSkillAmount(String text) {
		mSkillAmount.setText(text);
	}
	
	public void setYouHave(boolean youHave) {
		if(youHave) mYouHave.setText(Lang.text("mw.youGot"));
		else mYouHave.setText(Lang.text("mw.youHaveNo"));
	}
	
	/**
	 * Each of the three icon setters replaces the background of the skill_icon frame, so only the
	 * last one called takes effect.
	 */
	public void setEnergyLight() {
		mIcon.setBackgroundResource(R.drawable.wnd_monster_light);
	}
	
	public void setEnergy() {
		mIcon.setBackgroundResource(R.drawable.wnd_monster_energy);
	}
	
	public void setEndurance() {
		mIcon.setBackgroundResource(R.drawable.wnd_monster_power);
	}
	
	/**
	 * The factory sets no icon, so the frame keeps its layout background until the caller picks
	 * one with the setters above.
	 */
	public static MonsterDialogSkill getSkillItem(Context context, String amount, boolean doYouHave) {
		MonsterDialogSkill s = new MonsterDialogSkill(context);
		s.setSkillAmount(amount);
		s.setYouHave(doYouHave);
		return s;
	}


	@Override
	public void setupWidgets() {
		mSkillAmount = (TextView)findViewById(R.id.skill_amount);
		mYouHave = (TextView)findViewById(R.id.you_have);
		mIcon = (android.widget.FrameLayout)findViewById(R.id.skill_icon);
	}


	@Override
	public void setupTypefaces() {
		Typeface medium = MapActivity.fgMediumCond;
		mSkillAmount.setTypeface(medium);
		mYouHave.setTypeface(medium);
	}
}
