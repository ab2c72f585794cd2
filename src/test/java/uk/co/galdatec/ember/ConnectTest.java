package uk.co.galdatec.ember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
  @Test public void connectScreenRefusesAPublicHttpAddress() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    TextView title = (TextView) ((android.widget.LinearLayout) activity.root.getChildAt(0)).getChildAt(2);
    assertEquals("Connect to Silo", title.getText().toString());
    EditText address = (EditText) ((android.widget.LinearLayout) activity.root.getChildAt(0)).getChildAt(6);
    address.setText("http://8.8.8.8:8090");
    activity.openServer(address, false);
    assertEquals("Use HTTPS or a trusted private IPv4 address over HTTP.", ShadowToast.getTextOfLatestToast());
    assertTrue(activity.pages.size() == 1);
  }
}
