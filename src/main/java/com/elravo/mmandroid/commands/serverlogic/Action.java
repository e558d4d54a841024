/*
 * Finds actions attached to inventory items or item kinds and runs them on the client.
 * action_object_get turns an item into its artikul, loads the artikul's action record and attaches
 * the generic ActionData. action_do then runs any client-side handler for the action's code,
 * applies its bonus through Bonus.bonus_apply and removes used-up items through
 * Artifact.artifact_remove. Each step writes to one out map whose "result" key holds
 * ACTION_STATUS_OK or ACTION_STATUS_ERROR, and most failures return that map at once.
 */
package com.elravo.mmandroid.commands.serverlogic;

import android.util.Log;

import com.elravo.mmandroid.commands.BaseCommandNew;
import com.elravo.mmandroid.commands.results.FenomenCommandResult;
import com.elravo.mmandroid.commands.serverlogic.action.PhenomenonDel;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.dataex.ActionData;
import com.elravo.mmandroid.dataex.ArtifactArtikulActionData;

import java.util.HashMap;

public class Action
{
	// классы объектов применения.
	public static final String OBJECT_CLASS_ARTIFACT		 = "ARTIFACT";
	/**
	 * Both methods compare object classes with ==, so callers must pass these same constant
	 * objects.
	 */
	public static final String OBJECT_CLASS_ARTIFACT_ARTIKUL = "ARTIFACT_ARTIKUL";

	// -1 - получена ошибка при выполнении. 0- сделано успешно
	public static final int ACTION_STATUS_ERROR = -1;
	/**
	 * Values stored under the "result" key of action_do's output map.
	 */
	public static final int ACTION_STATUS_OK	= 0;

	// clientside support actions.
	public static String ACTION_CODE_PHENOM_DELETE		 = "PHENOMENON_DEL";
	public static String ACTION_CODE_FAKE_AMULET		 = "FAKE_AMULET";
	public static String ACTION_CODE_APPLY_PHENOMENON = "APPLY_PHENOMENON";

	static public ActionData action_get(int id)
	{
		// Generic action record looked up by id in the shared ActionStorage.
		return ActionData.ActionStorage.get().getData(id);
	}

	/** Получить действие объекта.*/
	static public ArtifactArtikulActionData action_object_get(String object_class, int object_id, int action_id)
	{
		ArtifactArtikulActionData res = null;

		// For an item, the artikul action is loaded and then stamped with the item's class and id.
		// For example, item 500 of artikul 12 looks up (ARTIFACT_ARTIKUL, 12, action_id) and comes
		// back marked ARTIFACT, 500, so action_do later reads the item itself.
		if (object_class == OBJECT_CLASS_ARTIFACT)
		{
			InventoryData inv_arftifact = InventoryStorage.getItem(object_id);

			// An unknown item, or one with no artikul, has no action.
			if (inv_arftifact == null || inv_arftifact.getArtikul() == null)
			{
				return null;
			}

			int artikul_id = inv_arftifact.getArtikul().id;

			res = action_object_get(OBJECT_CLASS_ARTIFACT_ARTIKUL, artikul_id, action_id);
			if (res != null)
			{
				res.objectClass = object_class;
				res.objectId = object_id;
			}
		}
		else if (object_class == OBJECT_CLASS_ARTIFACT || object_class == OBJECT_CLASS_ARTIFACT_ARTIKUL)
		{
			// The record is keyed by action_id alone; object_id is only copied onto it. A record
			// whose actionId is 0 counts as missing and yields null.
			res = ArtifactArtikulActionData.ArtifactArtikulActionsStorage.get().getData(action_id);

			if (res != null && res.actionId != 0)
			{
				res.objectClass = object_class;
				res.objectId = object_id;
				res.actionData = action_get(res.actionId);
			}
			else
				res = null;
		}
		else
		{
			// Any other class aborts with an Error rather than returning null.
			throw new Error("Action.action_object_get: unsupported object class " + object_class);
		}

		return res;
	}

	/* Применить действие на объект
	*/
	static public HashMap<String, Object> action_do(ArtifactArtikulActionData action, Object object)
	{
		return action_do(action, object, null, false);
	}

	@SuppressWarnings("unchecked")
	static public HashMap<String, Object> action_do(final ArtifactArtikulActionData action, Object object, HashMap<String, Object> params, boolean withArray)
	{
		HashMap<String, Object> out = new HashMap<String, Object>();

		// A null code skips all handlers and counts as success.
		if (action.actionData.code != null)
		{
			try
			{
				// A non-null code that matches no branch leaves "result" unset. The bonus step may
				// set it later; otherwise the dispose step is skipped because it needs a non-null
				// OK result.
				if (action.actionData.code.equals(ACTION_CODE_PHENOM_DELETE))
				{
					PhenomenonDel.process(action, out, params);
				}
				else if (action.actionData.code.equals(ACTION_CODE_FAKE_AMULET))
				{
					// The message box must be built on the UI thread; the action itself reports OK
					// immediately.
					LiquidStorage.getMapActivity().runOnUiThread
					(
						new Runnable()
						{
							@Override
							public void run()
							{
								MessageBox.showMessage(Lang.text(action.actionData.descr), Lang.text("fake_item.header"), android.R.color.black);
							}
						}
					);

					out.put("result", ACTION_STATUS_OK);
				}
				else if (action.actionData.code.equals(ACTION_CODE_APPLY_PHENOMENON))
				{
					InventoryData inv_artikul = (InventoryData)object;

					int room_id = Phenomenon.processPhenomenApply(inv_artikul);

					// A room id of 0 means the phenomenon could not be applied.
					if (room_id == 0)
					{
						out.put("result", ACTION_STATUS_ERROR);
						out.put("error", Lang.text("phenomenon.apply.text"));
						return out;
					}

					FenomenCommandResult result = new FenomenCommandResult();
					result.phenomenon_apply = room_id;
					// The applied room id is reported through the normal command-success path.
					BaseCommandNew.success(result);

					out.put("result", ACTION_STATUS_OK);
				}

			} catch (Exception e)
			{
				// An exception in any handler ends the action with an error before the bonus and
				// dispose steps.
				Log.e(String.format("Action.%s", "action_do"), "Error processing action by code. Code = " + e.toString());
				out.put("result", ACTION_STATUS_ERROR);
				return out;
			}
		}
		else
		{
			out.put("result", ACTION_STATUS_OK);
		}

		int bonus_id = 0;
		int dispose = 0;
		int a_object_id = 0;
		int a_object_cnt = 0;
		int a_object_artikul_id = 0;

		try
		{
			bonus_id = action.actionData.bonusId;
			dispose = action.dispose;

			// Item fields are read only for artifact-class actions; artikul-class actions keep all
			// ids at 0. A failed cast is caught below.
			if (action.objectClass == OBJECT_CLASS_ARTIFACT)
			{
				a_object_id = ((InventoryData)object).id;
				a_object_cnt = ((InventoryData)object).getCnt();
				a_object_artikul_id = ((InventoryData)object).artikulId;
			}
		} catch (Exception e)
		{
			Log.e(String.format("Action.%s", "action_do"), "Bad in params : " + e.toString());

			out.put("result", ACTION_STATUS_ERROR);
			return out;
		}

		if (bonus_id != 0)
		{
			Log.d("Action", String.format("making bonus %d with object %d", bonus_id, a_object_id));

			HashMap<String, Integer>	params_upgrading_target = new HashMap<String, Integer>();
			HashMap<String, Object> bonus_out = Bonus.bonus_apply(bonus_id, params_upgrading_target, withArray);

			if ((Integer)bonus_out.get("result") != Bonus.BONUS_STATUS_OK)
			{
				// -3: bonus use limit reached
				if ((Integer)bonus_out.get("result") == Bonus.BONUS_STATUS_USE_LIMIT)
				{
					out.put("error", "Bonus use limit.(id=" + bonus_id + ")");
				}

				out.put("result", ACTION_STATUS_ERROR);
				return out;
			}
			else
			{
				// дописыаем все поля результата выполнения бонуса.
				out.putAll(bonus_out);
				// putAll copied the bonus's own status into "result", so it is replaced with the
				// action's status code.
				out.put("result", ACTION_STATUS_OK);
			}
		}

		if (dispose != 0 && out.get("result") != null && (Integer)out.get("result") == ACTION_STATUS_OK)
		{
			if (action.objectClass == OBJECT_CLASS_ARTIFACT)
			{
				// An item with a count of 0 is only logged, and nothing is removed.
				if (a_object_cnt > 0)
				{
					// Any "artifacts_del" map that the bonus output already holds is reused, so
					// both sets of removals are returned together.
					HashMap<Integer, InventoryData> action_artifacts_del = (HashMap<Integer, InventoryData>)out.get("artifacts_del");

					if (action_artifacts_del == null)
					{
						action_artifacts_del = new HashMap<Integer, InventoryData>();
					}

					// Removal goes by artikul, not item id. For example, dispose 1 on an item of
					// artikul 12 calls artifact_remove(12, 1, 0).
					action_artifacts_del.putAll(Artifact.artifact_remove(a_object_artikul_id, dispose, 0));
					out.put("artifacts_del", action_artifacts_del);
				}
				else
				{
					Log.e("Action.action_do", String.format("Wrong artifact %d count: %d", a_object_id, ((InventoryData)object).getCnt()));
				}
			}
		}

		return out;
	}
}
