package com.jallafen.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.services.Resource;
import com.jallafen.android.common.services.UrlDiskCache;
import com.jallafen.android.common.utils.FileUtils;
import com.lorretor.android.fonts.FontManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    /** The font names the views pass to FontManager resolve to the bundled font files. */
    @Test
    public void fontStringsNameBundledFonts() {
        Context ctx = RuntimeEnvironment.getApplication();
        FontManager fonts = FontManager.getSharedInstance();
        assertNotNull(fonts.getTypeface(ctx, ctx.getString(R.string.font_roboto_light)));
        assertNotNull(fonts.getTypeface(ctx, ctx.getString(R.string.font_roboto_regular)));
        assertNull(fonts.getTypeface(ctx, "Missing-Font.ttf"));
    }

    /**
     * Once a user is signed in, Resource copies the bundled seed into the disk cache, where the
     * exercise screens find it offline; db.dsl gives the first sync time.
     */
    @Test
    public void seedFillsTheCacheAndDbDslGivesTheSyncTime() {
        UrlDiskCache.getInstance().reset();
        assertNull(Exercise.getCachedExercise(1L));
        UserInfoCache.getSharedInstance().setData(new UserInfoObject(
                JSONObject.parseObject("{\"email\":\"a@example.com\",\"auth_token\":\"t\"}")));
        Resource.getInstance().run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Push-Up", Exercise.getCachedExercise(1L).getName());
        assertEquals(1700000000000L, (long) FileUtils.readDBModified());
    }

    /** LoginSignupFragment binds its forgot-password, login/sign-up and Facebook views by number. */
    @Test
    public void loginIdsKeepTheirNumbers() {
        assertEquals(2131558683, R.id.forgotPassword);
        assertEquals(2131558684, R.id.loginsignup);
        assertEquals(2131558687, R.id.fbLoginButton);
    }
}
