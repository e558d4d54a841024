// Stands in for the Play Games entry point: the achievements screen is asked for with a plain intent.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {
	private static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

	public static final com.google.android.gms.games.achievement.Achievements Achievements =
		new com.google.android.gms.games.achievement.Achievements() {
			@Override
			public Intent getAchievementsIntent(GoogleApiClient apiClient) {
				return new Intent(ACTION_VIEW_ACHIEVEMENTS);
			}
		};

	private Games() {
	}
}
