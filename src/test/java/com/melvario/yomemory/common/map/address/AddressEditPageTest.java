/*
 * Opens the address editor by deep link with a target object URI and a Position3D serialized by
 * Gson, then reads the screen and drives the region picker dialog. The result intent's JSON is
 * decoded back into a Position3D to check what the editor hands back. open builds one fixed
 * position in Hangzhou; done taps Done and decodes the result; collect flattens the dialog's view
 * tree so the wheels and the confirm button can be found without ids. One test swaps the district
 * through the picker and keeps street and house number; the other taps the city and clears city
 * and district but keeps province.
 */
package com.melvario.yomemory.common.map.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.SharedScreens;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.location.AddressInfo;
import org.melvario.location.Position3D;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The address editor (address_edit): the region picker opens on the position's province, city and
 * district from the bundled district table, and Done hands the edited position back.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressEditPageTest {

    private static Activity open() throws Exception {
        // The address gives country, province, city, district, street and house number in that
        // order, as the field checks in the tests bear out.
        final Position3D position = new Position3D(30.25, 120.15, 0, "杭州西湖",
                new AddressInfo("中国", "浙江省", "杭州市", "西湖区", "龙井路", "1号"));
        // Both values are Uri.encode'd so the nested URI's own ? and = and the JSON's characters
        // do not split the outer query string.
        return SharedScreens.launch("yomemory://ui/address_edit?target=" + Uri.encode("yomemory://object/photo?id=3")
                + "&position=" + Uri.encode(new Gson().toJson(position)));
    }

    /**
     * Taps Done in the toolbar menu and decodes the position stored as JSON under the new_value
     * extra.
     */
    private static Position3D done(Activity screen) {
        ((Toolbar) screen.findViewById(R.id.activity_toolbar)).getMenu()
                .performIdentifierAction(R.id.menu_done, 0);
        // The result code is checked first, so a screen that did not finish with RESULT_OK fails
        // here rather than while decoding.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return new Gson().fromJson(shadowOf(screen).getResultIntent().getStringExtra("new_value"), Position3D.class);
    }

    @Test
    public void regionPickerStartsOnTheAddressAndReplacesOnlyTheArea() throws Exception {
        final Activity screen = open();
        assertEquals("西湖区", ((TextView) screen.findViewById(R.id.address_attribute_district)).getText().toString());

        screen.findViewById(R.id.address_region_box).performClick();
        // getLatestDialog returns the dialog most recently shown, here the picker opened by the
        // tap above.
        final Dialog picker = ShadowDialog.getLatestDialog();
        final List<View> views = new ArrayList<>();
        // Gathers every view of the dialog window so the wheels can be picked out by type; they
        // come out in tree order, which the indexes below take as province, city and district.
        collect(picker.getWindow().getDecorView(), views);
        final List<NumberPicker> wheels = new ArrayList<>();
        View submit = null;
        for (View v : views) {
            if (v instanceof NumberPicker) {
                wheels.add((NumberPicker) v);
            } else if (v instanceof TextView && "确定".contentEquals(((TextView) v).getText())) {
                // The confirm button is the text view whose text reads 确定.
                submit = v;
            }
        }
        // 浙江省 is the 11th province of china_district.json, 杭州市 its first city, 西湖区 its 3rd district
        assertEquals(10, wheels.get(0).getValue());
        assertEquals(0, wheels.get(1).getValue());
        assertEquals(2, wheels.get(2).getValue());
        // Index 3 of the district wheel is 滨江区, so setting the value to 3 selects it.
        assertEquals("滨江区", wheels.get(2).getDisplayedValues()[3]);
        wheels.get(2).setValue(3);
        submit.performClick();
        // Settling lets the confirm's change reach the district label before it is read.
        SharedScreens.settle(screen);
        assertEquals("滨江区", ((TextView) screen.findViewById(R.id.address_attribute_district)).getText().toString());

        final AddressInfo address = done(screen).getAddressDetail();
        assertEquals("浙江省", address.province);
        assertEquals("杭州市", address.city);
        assertEquals("滨江区", address.district);
        // Street and house number survive a change of region: only the area fields are replaced.
        assertEquals("龙井路", address.street);
        assertEquals("1号", address.houseNumber);
    }

    @Test
    public void tappingTheCityClearsCityAndDistrict() throws Exception {
        final Activity screen = open();
        // Tapping the city label clears the city and with it the district, whose label is read
        // next.
        screen.findViewById(R.id.address_attribute_city).performClick();
        SharedScreens.settle(screen);
        assertEquals("", ((TextView) screen.findViewById(R.id.address_attribute_district)).getText().toString());
        final AddressInfo address = done(screen).getAddressDetail();
        assertEquals("浙江省", address.province);
        // The cleared fields come back as null in the decoded result, not as empty strings.
        assertNull(address.city);
        assertNull(address.district);
    }

    /**
     * Adds the view before its children, depth first, so the list follows the order of the layout
     * tree.
     */
    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
