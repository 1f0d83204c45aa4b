package com.syviza.beerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void startsWithTheIntroRow() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.listv);
        // header + intro row
        assertEquals(2, list.getAdapter().getCount());
        TextView label = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.label);
        assertTrue(label.getText().toString().startsWith("Keep track of your tasting notes"));
    }
}
