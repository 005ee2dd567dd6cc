/*
 * Shows the app license and third-party notices, joined in that order, in a selectable scrolling
 * text view padded for system bars and cutouts.
 */
package net.renvezo.simejiclean;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class LicensesActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        EdgeToEdge.enable(this);
        ScrollView root = new ScrollView(this);
        TextView text = new TextView(this);
        text.setTextIsSelectable(true);
        // Fixed 32-pixel inner padding, separate from the inset padding set on the root.
        text.setPadding(32, 32, 32, 32);
        root.addView(text);
        setContentView(root);
        // Because the window is edge-to-edge, the root is padded by the bar and cutout insets; the
        // insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, bars) -> {
            Insets insets = bars.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return bars;
        });
        try {
            StringBuilder licenses = new StringBuilder();
            for (String asset : new String[] {
                    "APP_LICENSE.txt",
                    "THIRD_PARTY_NOTICES.txt" }) {
                try (InputStream input = getAssets().open(asset)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) bytes.write(buffer, 0, read);
                    licenses.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8))
                            .append("\n\n");
                }
            }
            text.setText(licenses);
        } catch (Exception e) {
            // Any failure replaces the whole text with only the exception's simple name,
            // discarding text already read.
            text.setText(e.getClass().getSimpleName());
        }
    }
}
