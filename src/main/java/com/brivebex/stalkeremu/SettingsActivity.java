package com.brivebex.stalkeremu;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.brivebex.stalkeremu.Adapters.ServerListAdapter;
import com.brivebex.stalkeremu.Database.ServerDatabase;

/**
 * The servers screen: the portals on the left (the active one ticked), a form to add one on the
 * right. Picking a portal makes it the only active one and connects to it from the home screen.
 */
public class SettingsActivity extends AppCompatActivity {

    ServerListAdapter adapter;
    EditText nameEt, urlEt, macEt, userEt, passEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        HomeActivity.hideActionBar(this);

        nameEt = findViewById(R.id.server_name_et);
        urlEt = findViewById(R.id.server_url_et);
        macEt = findViewById(R.id.server_mac_et);
        userEt = findViewById(R.id.server_user_et);
        passEt = findViewById(R.id.server_pass_et);
        // getMacAddresses never returns an empty array, so [0] exists. It is the saved "Change
        // MAC" address when one is set.
        macEt.setText(NetworkUtility.getMacAddresses(this)[0]);

        ListView list = findViewById(R.id.server_list);
        adapter = new ServerListAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Server.getServer reads the id-ordered table, so the list's positions must follow
                // that order. The server is marked active before the connection starts.
                ServerDatabase.getInstance().setActiveServer(Server.getServer(position));
                // Connecting happens on the home screen, and this screen closes right after.
                HomeActivity.getInstance().onConnecting(Server.getServer(position));
                finish();
            }
        });

        findViewById(R.id.add_server_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = urlEt.getText().toString().trim();
                // Only the URL is required; name, MAC and login may be empty.
                if (url.isEmpty()) {
                    Toast.makeText(SettingsActivity.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The password is not trimmed, so leading and trailing spaces are kept.
                ServerDatabase.getInstance().addServer(nameEt.getText().toString().trim(), url,
                        macEt.getText().toString().trim(), userEt.getText().toString().trim(), passEt.getText().toString());
                // The MAC field is not cleared, so the next portal gets the same MAC unless it is
                // edited.
                nameEt.setText("");
                urlEt.setText("");
                userEt.setText("");
                passEt.setText("");
                // Refreshes the list so the new portal appears.
                adapter.notifyDataSetChanged();
                Toast.makeText(SettingsActivity.this, "Portal added.", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
