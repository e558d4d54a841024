package com.elravo.mmandroid.commands.results;

// Fenom command result
public class FenomenCommandResult extends BaseCommandResult
{
}
