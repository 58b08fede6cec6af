/*
 * Shows every profile from ProfileManager in a plain list, and a tap opens a dialog to rename,
 * delete or cancel. fillList copies the profiles into mProfiles and their names into the adapter
 * in the same order, so a row position indexes the matching profile. Each edit saves through
 * ProfileManager and then rebuilds both lists.
 */
package com.zaltedor.openvpn.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.zaltedor.openvpn.R;
import com.zaltedor.openvpn.VpnProfile;
import com.zaltedor.openvpn.core.ProfileManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The profile editor: lists the saved profiles by name; a tap renames or deletes one.
 */
public class MainActivity extends BaseActivity {

    /**
     * Snapshot of the manager's profiles in row order; the manager hands out a live view with no
     * fixed order, so positions are taken from this copy.
     */
    private final List<VpnProfile> mProfiles = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editProfile(mProfiles.get(position));
            }
        });
        setContentView(list);
        fillList();
    }

    /**
     * Clears both lists before refilling, so a deleted profile's row disappears and a renamed one
     * shows its new name.
     */
    private void fillList() {
        mProfiles.clear();
        mProfiles.addAll(getPM().getProfiles());
        mAdapter.clear();
        for (VpnProfile profile : mProfiles)
            mAdapter.add(profile.getName());
        mAdapter.notifyDataSetChanged();
    }

    private void editProfile(final VpnProfile profile) {
        final EditText name = new EditText(this);
        name.setText(profile.getName());
        new AlertDialog.Builder(this)
                .setView(name)
                .setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The profile keeps its UUID, so saving writes over its own .vp file
                        // instead of creating a second one.
                        profile.mName = name.getText().toString();
                        getPM().saveProfile(MainActivity.this, profile);
                        fillList();
                    }
                })
                .setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getPM().removeProfile(MainActivity.this, profile);
                        fillList();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private ProfileManager getPM() {
        return ProfileManager.getInstance(this);
    }
}
