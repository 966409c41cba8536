/*
 * A bar inflated into the activity's content view, with an alert or a plain background. show fills
 * in its text and action and makes it visible. Tapping the action hides the bar before the
 * listener is called. The constructor and show both post to the UI thread, so either can be called
 * from a worker thread.
 */
package gml.guardian.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gml.guardian.R;

/*
 * Message bar shown over the bottom of the activity, with one action
 */
public class MessageBar {

    public interface OnMessageClickListener {

        public void onMessageClick();
    }

    private final Activity activity;
    /**
     * Set by the constructor's posted runnable. show posts to the same queue later, so its
     * runnable finds the bar already set.
     */
    private View bar;

    public MessageBar(final Activity activity, final boolean alert) {
        this.activity = activity;
        // The bar can be made from a worker thread, so every view change is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
                bar = activity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
                bar.setBackgroundColor(alert ? 0xFFC62828 : 0xFF333333);
                // Each instance adds its own view, so a second MessageBar on the same activity
                // adds another bar instead of reusing the first.
                content.addView(bar);
            }
        });
    }

    public void show(final String message, final String actionText, final int actionIcon, final OnMessageClickListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) bar.findViewById(R.id.mbMessage)).setText(message);
                TextView button = (TextView) bar.findViewById(R.id.mbButton);
                button.setText(actionText);
                // Zero or a negative value means no icon, and every caller here passes -1.
                if (actionIcon > 0) {
                    button.setCompoundDrawablesWithIntrinsicBounds(actionIcon, 0, 0, 0);
                }
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bar.setVisibility(View.GONE);
                        if (listener != null) {
                            listener.onMessageClick();
                        }
                    }
                });
                bar.setVisibility(View.VISIBLE);
            }
        });
    }
}
