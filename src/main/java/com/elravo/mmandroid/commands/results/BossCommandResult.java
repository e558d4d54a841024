/*
 * Adds a map object id and a boss bonus map to the shared result fields.
 */
package com.elravo.mmandroid.commands.results;

import java.util.HashMap;

public class BossCommandResult extends BaseCommandResult
{
    public int					 mapObjectId   = 0;
    public HashMap<String, Object> createBossBonus = null;
}
