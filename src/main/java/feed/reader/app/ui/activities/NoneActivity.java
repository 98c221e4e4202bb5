/*
 * Blocking screen that runs install checks each time the window focus changes and on every resume,
 * and shows a non-cancelable dialog for the first check that fails, in the order installer,
 * emulator, root, VPN. Each dialog's exit button leaves through onBackPressed and finishAffinity;
 * the install dialog instead offers an update URL or a store page. FLAG_SECURE keeps the screen
 * out of screenshots and the recents preview.
 */
package feed.reader.app.ui.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import feed.reader.app.R;
import feed.reader.app.model.AppUpdate;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.NetworkUtils;
import feed.reader.app.util.RemoteConfig;
import feed.reader.app.util.SafetyUtils;

public class NoneActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_none);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // hasFocus is not checked, so the checks run when focus is lost as well as when it is
        // gained.
        safetyCheck();
    }

    @Override
    protected void onResume() {
        super.onResume();
        safetyCheck();
    }

    @Override
    public void onBackPressed() {
        try {
            // Closes this activity and the ones below it in the task that share its affinity; if
            // that throws, the default back handling runs instead.
            finishAffinity();
        } catch (Exception er) {
            super.onBackPressed();
        }
        AppUtils.onActivityEnterExit(this);
    }

    /**
     * Only the first failing check shows a dialog; an exception from any check is swallowed and no
     * dialog appears.
     */
    private void safetyCheck() {
        try {
            if (!SafetyUtils.isValidInstall(this)) {
                showPackageInstallerDialog();
            } else if (SafetyUtils.isEmulator()) {
                showNoEmulatorDialog();
            } else if (SafetyUtils.isRooted()) {
                showNoRootDialog();
            } else if (NetworkUtils.isVPN(this)) {
                showNoVPNDialog();
            }
        } catch (Exception ignored) {
        }
    }

    private void showPackageInstallerDialog() {
        AppUpdate appUpdate;
        String jsonString;

        jsonString = RemoteConfig.getAppNewUpdateDialogJson();
        if (TextUtils.isEmpty(jsonString)) {
            return;
        }

        Gson gson = new Gson();
        appUpdate = gson.fromJson(jsonString, AppUpdate.class);

        boolean isValidInstall = SafetyUtils.isValidInstall(this);
        if (isValidInstall) {
            return;
        }

        String title, message, cta, url;
        title = getString(R.string.dialog_install_play_version_title);
        message = getString(R.string.dialog_install_play_version_message);
        cta = getString(R.string.dialog_button_install);
        if (!TextUtils.isEmpty(appUpdate.url)) {
            url = appUpdate.url;
        } else {
            url = String.format("market://details?id=%s", RemoteConfig.getAppPackageName());
        }

        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_app_update);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        TextView titleTV = dialog.findViewById(R.id.dialogTitle);
        TextView messageTV = dialog.findViewById(R.id.dialogMessage);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        Button btnCta = dialog.findViewById(R.id.btnCta);

        titleTV.setText(title);
        messageTV.setText(message);
        btnCta.setText(cta);

        btnCancel.setOnClickListener(view -> {
            dialog.dismiss();
            try {
                finishAffinity();
            } catch (Exception e) {
                finish();
            }
        });

        // Long-pressing either button shows its label as a toast; returning false leaves the long
        // press unconsumed.
        btnCancel.setOnLongClickListener(view -> {
            Toast.makeText(this, btnCancel.getText(), Toast.LENGTH_SHORT).show();
            return false;
        });

        btnCta.setOnLongClickListener(view -> {
            Toast.makeText(this, btnCta.getText(), Toast.LENGTH_SHORT).show();
            return false;
        });

        // Copied into an effectively final local so the click lambda can capture it.
        String finalUrl = url;
        btnCta.setOnClickListener(view -> {
            dialog.dismiss();
            AppUtils.openExternalBrowser(this, finalUrl);
        });

        dialog.show();
    }

    private void showNoEmulatorDialog() {
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_emulator);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        Button btnExit = dialog.findViewById(R.id.btnExit);

        btnExit.setOnClickListener(view -> {
            dialog.dismiss();
            // Exits through onBackPressed, so the same finishAffinity path closes the app.
            onBackPressed();
        });

        dialog.show();
    }

    private void showNoRootDialog() {
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_root);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        Button btnExit = dialog.findViewById(R.id.btnExit);

        btnExit.setOnClickListener(view -> {
            dialog.dismiss();
            onBackPressed();
        });

        dialog.show();
    }

    private void showNoVPNDialog() {
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_vpn);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        Button btnExit = dialog.findViewById(R.id.btnExit);

        btnExit.setOnClickListener(view -> {
            dialog.dismiss();
            onBackPressed();
        });

        dialog.show();
    }

}
