/*
 * Lists every badge the badge manager holds as badge views, then, once the requested badges
 * arrive, moves the ones the current user owns to the front. The constructor shows the manager's
 * current badges at once and asks for badges by the owned ids. The reordering runs in the
 * callback, and the list is redrawn after each move.
 */
package com.jallafen.android.common.adapters.profile;

import com.activeandroid.interfaces.CollectionReceiver;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.database.BadgeManager;
import com.jallafen.android.common.objects.user.BadgeObject;
import com.jallafen.android.common.views.profile.BadgeView;
import com.lorretor.android.poweradapter.view.PowerObjectViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class BadgeAdapter extends PowerObjectViewAdapter<List<BadgeObject>, BadgeObject,
		BadgeView> {

	public BadgeAdapter() {
		super(BadgeView.class, BadgeManager.getSharedInstance().getAll());
		BadgeManager.getSharedInstance().requestBadges(new CollectionReceiver<BadgeObject>() {
			@Override
			public void onCollectionReceived(List<BadgeObject> badges) {
				// Badges the user owns are moved to the front of the list
				for (BadgeObject badgeObject : badges)
					if (ownedBadgeIds().contains(Integer.valueOf(badgeObject.getId()))) {
						// Removing an equal entry before inserting keeps each badge listed once.
						// Because each owned badge goes to index 0 in turn, owned badges received
						// as A then B end up at the front as B, A.
						if (mObjects.contains(badgeObject))
							mObjects.remove(badgeObject);
						mObjects.add(0, badgeObject);
						notifyDataSetChanged();
					}
			}
		}, ownedBadgeIds().toArray());
	}

	/** A user info without a badges list, such as the guest stand-in, owns none. */
	private static List<Integer> ownedBadgeIds() {
		List<Integer> owned = UserInfoCache.getSharedInstance().getData().getBadges();
		return owned != null ? owned : new ArrayList<Integer>();
	}
}
