/*
 * Builds the settings screen, where three checkboxes are backed by the shared-preference keys
 * doubleClick (default false), appReminder (default true) and notificationIcon (default true).
 * Each change is committed immediately. A change to appReminder calls
 * MainActivity.updateAppReminder, and a change to notificationIcon calls
 * MainActivity.updateNotification. Tapping the row around a checkbox flips that checkbox, so the
 * change goes through the same listener. The fragment also installs the host's toolbar as the
 * action bar and passes its titles to the host through ToolbarTitleListener, which the host must
 * implement.
 */
package step.forward.volume.booster;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

public class SettingsFragment extends Fragment  {
    /**
     * Set in onAttach, which runs before onCreateView, so it is already assigned when the titles
     * are pushed.
     */
    private ToolbarTitleListener listener;


    /**
     * Android re-creates fragments through a public no-argument constructor, for example after a
     * configuration change.
     */
    public SettingsFragment(){}
    /**
     * Assigned at the start of onCreateView; the checkbox listeners read it when they fire.
     */
    private SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        preferences = getActivity().getSharedPreferences(
                MainActivity.PREFS_NAME, Context.MODE_PRIVATE);

        final View parent = inflater.inflate(step.forward.volume.booster.R.layout.fragment_settings,
                container, false);

        // double click switch
        final CheckBox doubleClickSwitch = (CheckBox) parent.findViewById(step.forward.volume.booster.R.id.doubleClickSwitch);
        // The checked state is restored before the listener is attached, so loading it does not
        // write the preference back.
        doubleClickSwitch.setChecked(preferences.getBoolean("doubleClick", false));
        doubleClickSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("doubleClick", isChecked);
                editor.commit();
            }
        });

        // double click switch layout
        RelativeLayout doubleClickLayout = (RelativeLayout) parent.findViewById(step.forward.volume.booster.R.id.doubleClickLayout);
        // The row's click handler only flips the checkbox; since the state changes,
        // onCheckedChanged then stores the new value.
        doubleClickLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                doubleClickSwitch.setChecked(!doubleClickSwitch.isChecked());
            }
        });

        // reminder switch
        final CheckBox appReminderSwitch = (CheckBox) parent.findViewById(R.id.appReminderSwitch);
        // Defaults to true when the key has never been written, unlike doubleClick, which defaults
        // to false.
        appReminderSwitch.setChecked(preferences.getBoolean("appReminder", true));
        appReminderSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The commit finishes before MainActivity.updateAppReminder is called, so
                        // the new value is already stored when that method runs.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("appReminder", isChecked);
                        editor.commit();
                        ((step.forward.volume.booster.MainActivity) getActivity()).updateAppReminder();
                    }
                });

        // reminder layout
        RelativeLayout appReminderLayout = (RelativeLayout) parent.findViewById(R.id.appReminderLayout);
        appReminderLayout
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        appReminderSwitch.setChecked(!appReminderSwitch
                                .isChecked());
                    }
                });

        // notification icon switch
        final CheckBox notificationIconSwitch = (CheckBox) parent.findViewById(R.id.notificationIconSwitch);
        // Defaults to true; the same restore-before-listener order as the other checkboxes keeps
        // loading from triggering a notification refresh.
        notificationIconSwitch.setChecked(preferences.getBoolean("notificationIcon", true));
        notificationIconSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The commit comes before updateNotification, so the stored flag is
                        // current when the notification is rebuilt.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("notificationIcon", isChecked);
                        editor.commit();
                        ((step.forward.volume.booster.MainActivity) getActivity()).updateNotification();
                    }
                });

        // notification icon layout
        RelativeLayout notificationLayout = (RelativeLayout) parent.findViewById(R.id.notificationLayout);
        notificationLayout
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        notificationIconSwitch.setChecked(!notificationIconSwitch
                                .isChecked());
                    }
                });

        // The host activity must be an android.support.v7.app.AppCompatActivity, or these casts throw
        // ClassCastException.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(step.forward.volume.booster.R.id.toolbar);
        ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Supplies the localized settings title and a second string as subtitle to the host
        // activity.
        if(listener != null)
            listener.setTitles(getResources().getString(step.forward.volume.booster.R.string.settings), getResources().getString(R.string.custFont1));

        return parent;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ToolbarTitleListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message that names the offending activity.
            throw new ClassCastException(activity.toString() + " must implement ToolbarTitleListener");
        }
    }

    /**
     * Implemented by the host activity to receive the toolbar title and subtitle strings.
     */
    public interface ToolbarTitleListener {
        public void setTitles(String title,String subtitle);
    }
}
