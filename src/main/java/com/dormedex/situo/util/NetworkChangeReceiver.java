/*
 * Shows a long, image-only toast each time a broadcast arrives, picking the image from the
 * connectivity status NetworkUtil reports. Wi-Fi and mobile share one image, and the not-connected
 * status uses another.
 */
package com.dormedex.situo.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormedex.situo.R;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        int conn = NetworkUtil.getConnectivityStatus(context);
        // Any status other than these three constants shows no toast.
        if (conn == NetworkUtil.TYPE_WIFI)
            showImageToast (context, R.drawable.netreceive);
        else if (conn == NetworkUtil.TYPE_MOBILE)
            showImageToast (context, R.drawable.netreceive);
        else if (conn == NetworkUtil.TYPE_NOT_CONNECTED)
            showImageToast (context, R.drawable.nonetreceive);
    }

    private void showImageToast (Context context, int resource)
    {
        // The toast gets a hand-built view instead of text, so the layout must be fully assembled
        // before show().
        final Toast imageToast = new Toast(context);
        final LinearLayout toastLayout = new LinearLayout(context);
        toastLayout.setOrientation(LinearLayout.HORIZONTAL);
        final TextView imageCaption = new TextView(context);
        imageCaption.setText("");
        final ImageView imageView = new ImageView(context);
        imageView.setImageResource(resource);
        // The image is added first, so it sits leftmost in the horizontal row.
        toastLayout.addView(imageView);
        toastLayout.addView(imageCaption);
        imageToast.setView(toastLayout);
        imageToast.setDuration(Toast.LENGTH_LONG);
        imageToast.show();
    }
}
