/*
 * Builds a settings screen once and wires its rows to actions. It shows the app version, deletes
 * an image cache directory, opens an email chooser for feedback, shows a bundled privacy page in a
 * dialog, and resets the system ringtone, notification and alarm sounds. The inflated root is
 * cached in rootView, so views and click listeners are set up only on the first onCreateView.
 * onDestroyView detaches that root so it can be returned again.
 */
package com.elbetec.ringtone.instrumental3.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.elbetec.ringtone.instrumental3.MyApplication;
import com.elbetec.ringtone.instrumental3.R;
import com.elbetec.ringtone.instrumental3.utils.MyPermissionsHelper;
import com.elbetec.ringtone.instrumental3.utils.MyTools;

import java.io.File;

public class SettingsFragment extends Fragment {

    private TextView versionNameTextView;
    private TextView clearCacheTextView;
    private LinearLayout feedBackLayout;
    private TextView privacyTextView, resetRingtonesTextView;
    private SharedPreferences sharedPreferences;
    private View rootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_settings, container, false);
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
            versionNameTextView = rootView.findViewById(R.id.versionNameTextView);

            // This fallback is shown only when the package lookup throws NameNotFoundException;
            // otherwise the installed package's versionName replaces it.
            String versionName = "1.0";

            try {
                versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }
            versionNameTextView.setText(versionName);

            clearCacheTextView = rootView.findViewById(R.id.clearCacheTextView);

            feedBackLayout = rootView.findViewById(R.id.feedbackLayout);

            privacyTextView = rootView.findViewById(R.id.privacyTextView);

            resetRingtonesTextView = rootView.findViewById(R.id.resetRingtone);

            // Must run after all four clickable views are looked up, because setupActions attaches
            // a listener to each of them directly.
            setupActions();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
            if (parentViewGroup != null) {
                // Detaching the cached root lets the next onCreateView return the same view
                // without it already having a parent.
                parentViewGroup.removeAllViews();
            }
        }
    }

    private void setupActions() {

        clearCacheTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearCache();
            }
        });

        feedBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFeedBack();
            }
        });

        privacyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPrivacy();
            }
        });

        resetRingtonesTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    FragmentActivity activity = getActivity();
                    // The writes happen only when the permission helper reports the needed
                    // permissions are present; otherwise nothing changes and this handler shows no
                    // message.
                    if (MyPermissionsHelper.hasPermissionsForSystemWideRingtone(activity, 50)) {
                        // Each of the three sound types is set to the platform's default URI for
                        // that same type, one call per type.
                        RingtoneManager.setActualDefaultRingtoneUri(activity,
                                RingtoneManager.TYPE_RINGTONE,
                                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                        RingtoneManager.setActualDefaultRingtoneUri(activity,
                                RingtoneManager.TYPE_NOTIFICATION,
                                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        RingtoneManager.setActualDefaultRingtoneUri(activity,
                                RingtoneManager.TYPE_ALARM,
                                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));

                        Snackbar.make(resetRingtonesTextView, "All ringtones reverted to defaults", Snackbar.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Snackbar.make(resetRingtonesTextView,
                            "Reverting to default ringtone failed. Please allow all permissions and then try again",
                            Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Recursively deletes the picasso-cache subdirectory of the app cache. When that directory is
     * missing, nothing happens and no toast appears.
     */
    public void clearCache() {
        File cacheDir = new File(MyApplication.getInstance().getCacheDir(), "picasso-cache");

        if (cacheDir.exists() && cacheDir.isDirectory()) {
            MyTools.deleteDirectoryTree(cacheDir);
            Toast.makeText(getActivity(), "Cache Deleted", Toast.LENGTH_SHORT).show();
        }
    }

    public void sendFeedBack() {

        String appName = getString(R.string.app_name);
        String subject = "FEED_BACK_" + appName;
        String emailId = "feedback@mail.example";
        // ACTION_SENDTO with a mailto URI matches only apps that handle mailto links. The subject
        // is the fixed FEED_BACK_ prefix followed by the app_name string.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emailId));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "please write your valuable feedback here!\n");
        // Wrapping the intent in a chooser asks the user to pick a mail app each time instead of
        // using a remembered default.
        startActivity(Intent.createChooser(emailIntent, "Send email via.."));
    }

    public void showPrivacy() {

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity(), R.style.MyCustomDialog);

        adb.setTitle(getString(R.string.privacy_policy));

        // The WebView is created in code, loads an HTML file packaged in the app's raw resources,
        // and serves as the dialog body.
        WebView wv = new WebView(getActivity());
        wv.loadUrl("file:///android_res/raw/privacy.html");
        adb.setView(wv);

        // The single button only dismisses the dialog; there is no other outcome to handle.
        adb.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        adb.show();
    }

}
