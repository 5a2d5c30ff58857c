/*
 * Broadcast receiver that shows a long "Updated!" toast for any broadcast it receives, without
 * reading the intent.
 */
package fenrinix.fastchat.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class UpdateCount extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, "Updated!", Toast.LENGTH_LONG).show();
    }
}
