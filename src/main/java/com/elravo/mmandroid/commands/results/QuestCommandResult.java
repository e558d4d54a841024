package com.elravo.mmandroid.commands.results;

// Quest command result
public class QuestCommandResult extends BaseCommandResult
{
}
