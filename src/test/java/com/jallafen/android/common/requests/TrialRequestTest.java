/*
 * Signs in through the Backend rule, starts a trial with TrialRequest and waits for the receiver's
 * answer. The test checks that a refusal arrives as false, that the cached user info is still the
 * very same object, and that the user is not premium.
 */
package com.jallafen.android.common.requests;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.activeandroid.interfaces.ObjectReceiver;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.objects.user.UserInfoObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class TrialRequestTest {

    @Rule
    public final Backend backend = new Backend();

    /** The stand-in refuses the trial: the receiver hears false and nothing is set locally. */
    @Test
    public void refusedTrialIsReportedAsFalse() throws Exception {
        backend.signIn();
        // Kept so the later assertSame can show that the refused request did not replace the
        // cached object.
        UserInfoObject user = UserInfoCache.getSharedInstance().getData();
        // A one-slot array lets the anonymous receiver hand its answer to the test thread; null
        // means no answer has come yet.
        final Boolean[] result = new Boolean[1];
        TrialRequest.startUserOnTrial(new ObjectReceiver<Boolean>() {
            @Override
            public void onObjectReceived(Boolean started) {
                result[0] = started;
            }
        });
        // The answer may arrive on another pass of the event loop, so wait until the slot is
        // filled; the test fails if Backend.await returns false.
        assertTrue(Backend.await(() -> result[0] != null));
        assertFalse(result[0]);
        assertSame(user, UserInfoCache.getSharedInstance().getData());
        assertFalse(UserInfoCache.isPremium());
    }
}
