/*
 * Offline screen shown when the WebView fails to load, with two ways back. A button closes the
 * screen once NetworkHelper reports a network. A receiver for the connection-restored broadcast
 * reopens WebActivity on the stored URL. The URL defaults to the portal root and is replaced by
 * the launching intent's "URL" extra only when extras exist; CustomWebViewClient starts this
 * screen with no extras, so the default is used then. onResume and onPause register and clear this
 * screen as CustomApplication's current activity.
 */
package com.sylebex.mydeals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.access.mbdeals.R;
import com.sylebex.mydeals.application.CustomApplication;
import com.sylebex.mydeals.network.NetworkHelper;

public class ConnectivityActivity extends AppCompatActivity {
    String url = "https://app.portal.example";

    /**
     * Fires for the action registered at the end of onCreate; finish() removes this screen so Back
     * from the reopened web screen does not return here.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent launchIntent = new Intent(ConnectivityActivity.this, WebActivity.class);
            launchIntent.putExtra("URL",url);
            startActivity(launchIntent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString("URL");
        }

        setContentView(R.layout.activity_connectivity);
        final Button  button = findViewById(R.id.mybutton);
        final ImageView statusImageView = findViewById(R.id.networkStatusImageView);

        if(button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Code here executes on main thread after user presses button
                    if (NetworkHelper.isNetworkAvailable(getApplicationContext())) {
                        if(statusImageView != null) {
                            statusImageView.setBackgroundResource(R.drawable.network_on);
                        }
                        // Without a network nothing happens, so the user stays on this screen and
                        // can press again.
                        finish();
                    }
                }
            });
        }

        // Registered with the Context broadcast registry, not LocalBroadcastManager, so the
        // restore broadcast must be sent through a Context to reach this receiver.
        registerReceiver(connectionReceiver, new IntentFilter("com.sylebex.mydeals.CONNECTION_RESTORED"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        CustomApplication.attachActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CustomApplication.detachActivity();
    }
}
