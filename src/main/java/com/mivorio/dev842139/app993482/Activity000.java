/*
 * Shows a list of screen titles from one string array and, on a tap, starts the screen whose class
 * name sits at the same position in a second array.
 */
package com.mivorio.dev842139.app993482;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen, "activity 000": lists the app's screens by their titles and opens the tapped
 * one. Every screen names it as its parent.
 */
public class Activity000 extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        String[] screens = getResources().getStringArray(R.array.activity_000_screens);
        // The tap position indexes the class-name array directly, so both arrays must keep the
        // same order and length; a titles array longer than the screens array throws
        // ArrayIndexOutOfBoundsException on a tap past the end.
        startActivity(new Intent().setClassName(this, screens[position]));
    }
}
