/*
 * Runs an inventory item's action on a background thread and reports the outcome to a callback on
 * the UI thread. execute queues the work on one shared worker, and the work checks in turn that
 * the object class is ARTIFACT, that the item exists with a positive count and has artikul data,
 * that the energy or endurance it restores is not already full, that the action resolves, and that
 * daily limits allow the use. Only then does it perform the action, add the returned items to the
 * inventory and check quests. Every path ends in sendResult with a result map wrapped in
 * ActionCommandData, where "result" 1 means success and any other code means failure. A failure
 * replaces the shared executor, which drops any actions still queued.
 */
package com.elravo.mmandroid.commands;

import android.util.Log;

import com.elravo.mmandroid.commands.serverlogic.Action;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.commands.serverlogic.DailyLimit;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.SettingStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.ArtifactArtikulActionData;
import com.elravo.mmandroid.dataex.BonusItemData;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActionCommand {
	/**
	 * Static, so all ActionCommand instances share one worker thread and actions run one at a time
	 * in submission order; sendResult swaps in a new executor after any failure.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor();	
	
	public ActionCommand() {

	}
	
	/**
	 * Builds a failure map with the code and a localized generic header, plus one optional extra
	 * entry; e.g. errorResult(8, "error", text) stores text under "error", which showErrorMessage
	 * shows when there is no "message" key.
	 */
	public HashMap<String, Object> errorResult(int res, String addValue, Object addObject) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("result", res);
		result.put("header", Lang.text("error_header"));
		if (addValue != null) {
			result.put(addValue, addObject);
		}
		return result;
	}
	
	/**
	 * A String third argument selects this overload, so both strings are localization keys;
	 * callers that want the other overload cast the value to Object.
	 */
	public HashMap<String, Object> errorResult(int res, String errorHeader, String errorMessage) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("result", res);
		result.put("header", Lang.text(errorHeader));
		result.put("message", Lang.text(errorMessage));
		return result;
	}

	public void execute(String objectClass, int actionId, final int objectId, final ActionResult actionResult) {
		// Delegates with null params.
		execute(objectClass, actionId, objectId, null, actionResult);
	}
	
	/**
	 * Returns at once; the checks and the action run later on the shared executor, and a null
	 * actionResult means the outcome is never delivered.
	 */
	public void execute(final String objectClass, final int actionId, final int objectId, final HashMap<String, Object> params, final ActionResult actionResult) {
		executor.execute(new Runnable() {
			@Override
			public void run() {

				if (!"ARTIFACT".equals(objectClass)) {
					Log.e("ActionCommant|execute", String.format("ActionCommand.execute: dont know how to process object class " + objectClass));
					// Both trailing arguments are Strings here, so the header/message overload is
					// chosen and the raw text is passed through Lang.text as a key.
					sendResult(new ActionCommandData(errorResult(7, "error", "ActionCommand.execute: dont know how to process object class " + objectClass)), actionResult);
				} else {

					InventoryData object = InventoryStorage.getItem(objectId);
					// A missing item, or an artifact count of zero or less, fails with code 8
					// before any further lookups.
					if (object == null || Artifact.artifact_get_cnt(object.artikulId) <= 0) {
						Log.e("ActionCommant|execute", String.format("Using element not found in bug. Action %d object %s.%d fields", actionId, objectClass, objectId));
						sendResult(new ActionCommandData(errorResult(8, "error", (Object) Lang.text("srv_error_artifact_not_found"))), actionResult);
						return;
					}

					ArtikulData artikul = object.getArtikul();
					if (artikul == null) {
						Log.e("ActionCommant|execute", String.format("Using element not found artikul data. Action %d object %s.%d fields", actionId, objectClass, objectId));
						sendResult(new ActionCommandData(errorResult(8, "error", (Object) Lang.text("srv_error_artifact_artikuldata_not_found"))), actionResult);
						return;
					}

					// Energetic items are refused when their target pool is full: cellar items
					// check light energy against its max, others check the main energy.
					if (artikul.isEnergetic()) {
						if (artikul.isCellar()) {
							if (UserStorage.getEnergyManager().getEnergyLight() >= UserStorage.getEnergyManager().getEnergyLightMax()) {
								sendResult(new ActionCommandData(errorResult(8, "error.action.max_light.title", "error.action.max_light.descr")), actionResult);
								return;
							}
						} else {
							if (UserStorage.getEnergy() >= UserStorage.getEnergyMax()) {
								sendResult(new ActionCommandData(errorResult(8, "error.action.max_energy.title", "error.action.max_energy.descr")), actionResult);
								return;
							}
						}
					}

					// An item that restores strength is refused when endurance is already at its
					// maximum.
					if (artikul.isEnergeticForStrength() && UserStorage.getEndurance() >= UserStorage.getEnduranceMax()) {
						sendResult(new ActionCommandData(errorResult(8, "error.action.max_enough.title", "error.action.max_enough.descr")), actionResult);
						return;
					}

					ArtifactArtikulActionData action = Action.action_object_get(objectClass, objectId, actionId);
					if (action == null) {
						Log.e("ActionCommant|execute", String.format("Cant find action %d for %s.%d", actionId, objectClass, objectId));
						sendResult(new ActionCommandData(errorResult(8, "error", (Object) Lang.text("srv_error_action"))), actionResult);
						return;
					}

					// Checking limits
					HashMap<String, Object> limit_info = null;
					// A dailyUseMax of zero or less means this item has no per-item daily limit,
					// so limit_info stays null unless an energy bonus check below sets it.
					if (artikul.dailyUseMax > 0) {
						limit_info = DailyLimit.daily_limit_check(2, object.artikulId, artikul.dailyUseMax, 1);
						if (!(Boolean) limit_info.get("ok")) {
							Log.e("ActionCommant|execute", String.format("DailyLimit.DAILY_LIMIT_TYPE_USE_ARTIKUL. action %d object %s.%d fields", actionId, objectClass, objectId));
							// Code 10 carries the limit_info map, and the message is formatted
							// with the item's maximum; e.g. dailyUseMax 3 fills the amulet message
							// with 3.
							HashMap<String, Object> out = errorResult(10, "limit_info", limit_info);
							out.put("error", String.format(Lang.text("limit_window.message.amulet"), artikul.dailyUseMax));
							out.put("header", Lang.text("amulet_window.header"));
							sendResult(new ActionCommandData(out), actionResult);
							return;
						}
					}
					// Daily limit on energy gained from the action's bonuses
					if (action.actionData.bonusId > 0 && ((artikul.flags & 2) != 0 || artikul.priceType != 2)) {
						// Only SKILL bonuses on ENERGY count, each checked on its own; limit_info
						// is overwritten by every check, so the later next_ok test sees the last
						// one made.
						for (BonusItemData bonus : Bonus.bonus_item_list(action.actionData.bonusId)) {
							if (bonus.type.equals("SKILL") && bonus.field.equals("ENERGY")) {
								// detect amount
								int energy_amount = 0;
								// A value that fails to parse leaves energy_amount at 0, so that
								// bonus skips the energy limit check.
								try {
									energy_amount = bonus.intV1();
								} catch (Exception ex) {
									Log.e("ActionCommant|execute", String.format("bonus.value1 wrong value : %s", ex.toString()));
								}
								if (energy_amount > 0) {
									limit_info = DailyLimit.daily_limit_check(1, 0, SettingStorage.DAILY_LIMIT_EAT_ENERGY, energy_amount);
									if (!(Boolean) limit_info.get("ok")) {
										Log.e("ActionCommant|execute", String.format("Constant.DATA_ERROR_LIMIT. action %d object %s.%d fields", actionId, objectClass, objectId));
										HashMap<String, Object> out = errorResult(10, "limit_info", limit_info);
										out.put("error", String.format(Lang.text("limit_window.message.energy"), SettingStorage.DAILY_LIMIT_EAT_ENERGY));
										out.put("header", Lang.text("amulet_window.header"));
										sendResult(new ActionCommandData(out), actionResult);
										return;
									}
								}
							}
						}
					}
					// Executing action
					HashMap<String, Object> outAction = Action.action_do(action, object, params, true);
					// Any status other than ACTION_STATUS_OK fails with code 7 and forwards the
					// action's own "error" value.
					if ((Integer) outAction.get("result") != Action.ACTION_STATUS_OK) {
						Log.e("ActionCommant|execute", String.format("Constant.DATA_ERROR_COMMON_ACTION_ERROR. action %d object %s.%d fields", actionId, objectClass, objectId));
						sendResult(new ActionCommandData(errorResult(7, "error", outAction.get("error"))), actionResult);
						return;
					}
					// Check user quests
					Quest.QuestUpdateGoalData quest_update_goals = new Quest.QuestUpdateGoalData();
					// count the artifact use unless the action reports "no_rooms"
					if (!outAction.containsKey("no_rooms")) {
						// Records one ARTIFACT_USE goal step for this artikul id, which
						// check_quest_fin then evaluates.
						quest_update_goals.add("ARTIFACT_USE", artikul.id, 1);
					}
					// Sending
					HashMap<String, Object> out = new HashMap<String, Object>();
					
					// Applies the item changes listed in outAction to the local inventory before
					// the result is built.
					new InventoryCollection(outAction).addToInventory(false);
					
					// Stored under "fin_quests", the key BaseCommand.success reads when sendResult
					// handles a result of 1.
					out.put("fin_quests", Quest.check_quest_fin(0, quest_update_goals));
					out.put("result", 1);
					out.put("action_result", outAction);
					out.put("quest_update_goals", quest_update_goals);

					// limit_info is attached only when a limit check ran and reported next_ok
					// false.
					if (limit_info != null && ! (Boolean) limit_info.get("next_ok"))
						out.put("limit_info", limit_info);

					sendResult(new ActionCommandData(out), actionResult);

				}

			}
		});
	}
	
	/**
	 * Nothing is posted when callback is null, so neither BaseCommand.success nor commitEvents
	 * runs for that result. The map's "result" decides the branch: 1 applies the side effects
	 * through BaseCommand.success before the callback sees the data, while anything else stops the
	 * executor.
	 */
	private void sendResult(final ActionCommandData data, final ActionResult callback) {
		if (callback != null) {
			LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (data.result.containsKey("result") && (Integer) data.result.get("result") == 1) {
						BaseCommand.success(data.result);
					} else {
						// Stop feeding queue
						executor.shutdownNow();
						executor = Executors.newSingleThreadExecutor();
						Log.e("ActionCommant|execute", "Executor actions queue break.");
					}
					
					// The callback always runs after success handling, so it sees storages already
					// updated.
					callback.actionResult(data);
					
					GameEvents.commitEvents();
				}
			});
		}

	}

	public interface ActionResult {
		public void actionResult(ActionCommandData data);
	}

	/**
	 * Non-static inner class, so each instance keeps a reference to the ActionCommand that made
	 * it.
	 */
	public class ActionCommandData {
		public final HashMap<String, Object> result;

		public ActionCommandData(HashMap<String, Object> hash) {
			this.result = hash;
		}

		/**
		 * Maps built by the header/message overload carry "message"; the rest carry their text
		 * under "error".
		 */
		public void showErrorMessage() {
			if (result.containsKey("message")) {
				MessageBox.showMessage((String) result.get("message"), (String) result.get("header"));
			} else {
				MessageBox.showMessage((String) result.get("error"), (String) result.get("header"));
			}
		}

	}
}
