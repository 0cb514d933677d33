/*
 * Builds the incoming-call screen in code as one centered vertical column. The column holds a
 * brand image, a title, the caller name taken from NexusCallService.callerName, and Answer and
 * Decline buttons. Answer hands the call to NexusCallService.answer and Decline sends the service
 * the "decline" command; either way the screen then finishes.
 */
package tech.tormevex.nexus;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The full-screen incoming call screen; the manifest shows it over the lock screen. */
public class IncomingCallActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER);
        ImageView brand = new ImageView(this); brand.setImageResource(R.drawable.ic_brand); root.addView(brand);
        TextView title = new TextView(this); title.setText(R.string.incoming_call); root.addView(title);
        // callerName is read once here, so the name shown does not follow later changes to that
        // field.
        TextView name = new TextView(this); name.setText(NexusCallService.callerName); name.setTextSize(28); root.addView(name);
        Button answer = new Button(this); answer.setText(R.string.answer_voice); root.addView(answer);
        answer.setOnClickListener(v -> { NexusCallService.answer(this); finish(); });
        Button decline = new Button(this); decline.setText(R.string.decline_call); root.addView(decline);
        decline.setOnClickListener(v -> { NexusCallService.command(this, "decline"); finish(); });
        setContentView(root);
    }
}
