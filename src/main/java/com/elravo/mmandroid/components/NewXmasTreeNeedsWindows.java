/*
 * A purchase window for the items a map artefact needs. It lists each need, prices the missing
 * ones and buys the whole shortfall with one BuyListCommand. initData reads the artefact from
 * options and fills the header, and bindAdapter hands its needs to NeedsAdapter. Every calculation
 * uses the same shortfall: required count minus the count in the inventory.
 */
package com.elravo.mmandroid.components;

import android.content.Context;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.MapArtefactNeedData;

import java.util.HashMap;
import java.util.List;

public class NewXmasTreeNeedsWindows extends BuyPrerequisiteWindow{

	private MapArtefactData mData;
	private NeedsAdapter<MapArtefactNeedData> adapter;
	
	public NewXmasTreeNeedsWindows(Context context, HashMap<String, Object> options) {
		super(context, options);
	}

	@Override
	protected void initData(HashMap<String, Object> options) {
		// Keeping this false lets onBuyAll's loop collect the shortfalls.
		isPrerequisite = false;
		
		if(options.containsKey("map_artefact_data"))
			mData = (MapArtefactData)options.get("map_artefact_data");
		
		// Without "map_artefact_data" in options, the title, description and image keep their
		// layout values.
		if(mData!=null){
			mTitle.setTypeface(MapActivity.fgDemiCond);
			mTitle.setText(Lang.text(mData.title));
			mDescr.setTypeface(MapActivity.fgDemiCond);
			mDescr.setText(Lang.text(mData.description));
			String path = mData.getFullAvatar();
			if (path != null){
				LoaderImageView.LoaderImageViewToExist(mImage, path);
			}
		}
		updateWindow(false);	
	}

	@Override
	protected void bindAdapter() {
		adapter = new NeedsAdapter<MapArtefactNeedData>(context);
		adapter.setUpdateAskButton(true);
		adapter.setData(mData.needs);
		adapter.setMapArtData(mData);
		mNeeds.setAdapter(adapter);
	}

	@Override
	protected void onBuyAll() {
		// Maps artikul id to missing count, with only positive shortfalls included. For example,
		// needing 5 with 2 owned puts 3.
		HashMap<Integer, Integer> needCount = new HashMap<Integer, Integer>();
		
		HashMap<String, Object> options = new HashMap<String, Object>();
		
		if(!isPrerequisite) {
			for(MapArtefactNeedData data: mData.needs) {
				int n = data.getArtikulCount() - InventoryStorage.getItemCnt(data.getArtikulId());
				if(n > 0) needCount.put(data.getArtikulId(), n);
			}
		}
		options.put("artikuls", needCount);
		new BuyListCommand().tryExecute(LiquidStorage.getCurrentActivity(), options, new BuyListCommand.BuyResult() {
			
			@Override
			public void getBuyResult(HashMap<String, Object> data) {
				// A null result is taken as a failed purchase, so the window refreshes only after
				// a success.
				if(data != null) {
					updateWindow(false);
				}
			}
		});
	}

	@Override
	protected int priceOfNeed() {
		int price = 0;
		for(MapArtefactNeedData data: mData.needs) {
			int artikulId = data.getArtikulId();
			ArtikulData artikul = ArtikulStorage.getArtikul(artikulId);
			int n = data.getArtikulCount() - InventoryStorage.getItemCnt(artikulId);
			// A surplus gives a negative n and is skipped, so extra items never lower the price.
			// For example, a discounted price of 10 with 4 needed and 1 owned adds 30.
			if(n >= 0)
				price += artikul.getPriceWithDiscount()*n;
		}
		return price;
	}

	@Override
	protected int countOfNeed() {
		int cnt = 0;
		for(MapArtefactNeedData data: mData.needs) {
			int n = data.getArtikulCount() - InventoryStorage.getItemCnt(data.getArtikulId());
			// Counts only missing units. For example, needs of 3/1 owned and 2/5 owned give 2.
			if(n > 0) cnt += n;
		}
		return cnt;
	}
	
	public static boolean isSomeOfNeedForMapObj(List<MapArtefactNeedData> needs) {
		// Returns true at the first need that is still short, and false for an empty list.
		for(MapArtefactNeedData data: needs) {
			if(data.getArtikulCount() - InventoryStorage.getItemCnt(data.getArtikulId()) > 0) return true;
		}
		return false;
	}

}
