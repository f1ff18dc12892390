package com.rrtong;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
	@Test
	public void listsContactsAfterTheServiceEntries() throws Exception {
		addContact("张三", "138-0013-8000", "ZHANG 张 SAN 三");
		addContact("Alice", "+86 21 6234 5678", "Alice");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) main.findViewById(R.id.contact_list);
		waitFor(() -> list.getAdapter().getCount() == 4);
		View row = list.getAdapter().getView(3, null, list);
		assertEquals("张三", ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
	}
}
