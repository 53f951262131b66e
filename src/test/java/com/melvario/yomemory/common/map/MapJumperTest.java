/*
 * Builds a bare activity and two addressed points in one city, then calls MapJumper.startMapJump
 * under four setups: no app taking baidumap links, a Baidu activity registered for them, a
 * provider it does not support, and a null activity provider. Each setup yields a different
 * JumpResult. In the success case the URI of the started intent is taken apart, and its scheme,
 * path and query parameters are checked.
 */
package com.melvario.yomemory.common.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.melvario.yomemory.common.map.MapJumper.JumpResult;
import com.melvario.yomemory.common.map.jump.MapMoveType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.location.AddressInfo;
import org.melvario.location.ProviderLocation;
import org.melvario.ui.ActivityProvider;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jumps to an outer map app start a VIEW intent for that app, or say why they can't. */
@RunWith(RobolectricTestRunner.class)
public class MapJumperTest {

    @Test
    public void baiduJumpStartsItsDirectionIntentWhenTheAppIsThere() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity provider is a lambda that returns the built activity; passing null instead
        // is the last case checked.
        final ActivityProvider provider = () -> activity;
        final ProviderLocation from = new ProviderLocation(0L, 30.25, 120.15, 0);
        // Both points get the same province and city with different districts, which is what makes
        // the region parameter below appear.
        from.setAddress(null, new AddressInfo("浙江省", "杭州市", "西湖区"));
        final ProviderLocation to = new ProviderLocation(0L, 30.28, 120.16, 0);
        to.setAddress(null, new AddressInfo("浙江省", "杭州市", "拱墅区"));

        // no map app installed
        assertEquals(JumpResult.APP_MISSING,
                MapJumper.startMapJump(provider, MapProvider.BAIDU, from, to, MapMoveType.WALK));

        // the Baidu map app takes baidumap: links
        final ComponentName app = new ComponentName("com.baidu.BaiduMap", "com.baidu.BaiduMap.Main");
        // The intent filter (VIEW, DEFAULT, baidumap scheme) lets the shadow package manager
        // resolve the jump intent to the registered activity; with no filter, the app counts as
        // missing.
        final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("baidumap");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
        assertEquals(JumpResult.SUCCESS,
                MapJumper.startMapJump(provider, MapProvider.BAIDU, from, to, MapMoveType.WALK));
        final Uri uri = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("baidumap", uri.getScheme());
        assertEquals("/direction", uri.getPath());
        // The link names its coordinate type as wgs84, and the WALK move type maps to mode
        // walking.
        assertEquals("wgs84", uri.getQueryParameter("coord_type"));
        assertEquals("walking", uri.getQueryParameter("mode"));
        // both ends in one city: the region is named
        assertEquals("杭州市", uri.getQueryParameter("region"));
        // The first part of destination is the 30.28 given for the target; both sides are parsed
        // so the numbers are compared rather than their text.
        assertEquals(Double.parseDouble("30.28"), Double.parseDouble(uri.getQueryParameter("destination").split(",")[0]), 1e-6);

        // OSM gives UNKNOWN_MAP even though a map app is now installed.
        assertEquals(JumpResult.UNKNOWN_MAP,
                MapJumper.startMapJump(provider, MapProvider.OSM, from, to, MapMoveType.CAR));
        // A null activity provider gives ACTIVITY_INVALID.
        assertEquals(JumpResult.ACTIVITY_INVALID,
                MapJumper.startMapJump(null, MapProvider.BAIDU, from, to, MapMoveType.CAR));
    }
}
