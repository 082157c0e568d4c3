package kr.co.cyroza.gallery.droid.widget.transparent;

import static org.junit.Assert.*;
import android.view.LayoutInflater;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
	@Test
	public void inflates() {
		View v = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.widget_layout, null);
		assertNotNull(v.findViewById(R.id.image_list));
		assertNotNull(v.findViewById(R.id.month_title));
	}
}
