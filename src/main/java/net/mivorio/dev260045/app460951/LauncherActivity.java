/*
 * Builds a plain list from the class names in R.array.launcher_screens and looks up each title
 * resource by the class's simple name. It starts the activity of the tapped row by that class
 * name. Rows keep the array's order, so a row's position indexes screens directly.
 */
package net.mivorio.dev260045.app460951;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start and the screens' parent: lists the screens of R.array.launcher_screens by their
 * titles (R.string.Radio<N>_activity_title) and opens the one chosen.
 */
public class LauncherActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private String[] screens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screens = getResources().getStringArray(R.array.launcher_screens);
        String[] titles = new String[screens.length];
        for (int i = 0; i < screens.length; i++) {
            // For example, an entry ending in ".Radio3" gives "Radio3" and so the resource
            // Radio3_activity_title; a name without a dot is used whole.
            String name = screens[i].substring(screens[i].lastIndexOf('.') + 1);
            // getIdentifier returns 0 when no such string exists and getString then throws, so
            // every entry needs its title string.
            titles[i] = getString(getResources().getIdentifier(name + "_activity_title", "string", getPackageName()));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, screens[position]));
    }
}
