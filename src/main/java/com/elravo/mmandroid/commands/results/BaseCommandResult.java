/*
 * Fields shared by all command results: error text, status, method, map object and room ids,
 * phenomenon values, and optional bonus, quest and monster-update maps.
 */
package com.elravo.mmandroid.commands.results;

import com.elravo.mmandroid.data.UserQuestData;

import java.util.ArrayList;
import java.util.HashMap;

// Base command result
public abstract class BaseCommandResult
{
    public static final int RESULT_ERROR = 0;
    public static final int RESULT_OK = 1;

    public String error            = null;
    /**
     * Starts at -1, which is neither RESULT_ERROR nor RESULT_OK, until a status is assigned.
     */
    public int    result           = -1;
    public String method           = null;
    public int    map_object_id    = 0;
    public int    room_id          = 0;
    public int    phenomenon_drop  = 0;
    public int    phenomenon_apply = 0;

    public HashMap<String, Object>			   bonus          = null;
    public ArrayList<UserQuestData>			   new_quests     = null;
    public HashMap<String, ArrayList<Integer>> fin_quests     = null;
    public HashMap<String, Object>			   monsters_update = null;
}
