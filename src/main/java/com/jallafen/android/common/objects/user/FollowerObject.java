package com.jallafen.android.common.objects.user;

import com.jallafen.android.common.objects.AppObject;

/**
 * A user who follows the signed-in user (uid and name). Stored as a user table, so it is kept
 * when the bundled database is merged.
 */
public class FollowerObject extends AppObject {

    public FollowerObject() {
        super();
    }
}
