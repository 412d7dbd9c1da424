/*
 * Builds a single-choice list from the areas that LoginFragment.readXml returns. It keeps two
 * parallel lists, the codes to save and the names to show, at the same indexes, so a list position
 * maps straight to its code. The saved code is checked when the page opens, and each tap saves the
 * new code at once.
 */
package com.seltevo.netkeeper.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.seltevo.netkeeper.R;
import com.seltevo.netkeeper.vpnservice.vpnServiceseting;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The settings page: lists the school areas of assets/vpnschool.xml. The chosen one is saved as
 * "areaCode" (province:city:school, plus :village where it has one) in the "AREACODE"
 * preferences, which the VPN gateway choice and the news read.
 */
public class SetFragment extends Fragment {
    private final Logger logger = LoggerFactory.getLogger(SetFragment.class);

    /**
     * Ignores both arguments; each call gives a fresh fragment with no arguments.
     */
    public static SetFragment newInstance(String param1, String param2) {
        return new SetFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView lv_area = (ListView) inflater.inflate(R.layout.fragment_set, container, false);
        final List<String> codes = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (vpnServiceseting area : LoginFragment.readXml(getActivity())) {
            // Code and name differ only in the separator. For example, province P, city C and
            // school S give code P:C:S and name "P C S"; a village V adds :V and " V".
            String code = area.getProvince() + ":" + area.getCity() + ":" + area.getSchool();
            String name = area.getProvince() + " " + area.getCity() + " " + area.getSchool();
            if (area.getVillage() != null) {
                code = code + ":" + area.getVillage();
                name = name + " " + area.getVillage();
            }
            codes.add(code);
            names.add(name);
        }
        lv_area.setAdapter(new ArrayAdapter<>(getActivity(),
            android.R.layout.simple_list_item_single_choice, names));
        final SharedPreferences pref = getActivity().getSharedPreferences("AREACODE", Context.MODE_PRIVATE);
        // A saved code that is missing or no longer in the list leaves nothing checked.
        if (codes.contains(pref.getString("areaCode", null))) {
            lv_area.setItemChecked(codes.indexOf(pref.getString("areaCode", null)), true);
        }
        lv_area.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // commit writes synchronously, so the new code is stored before the tap handler
                // returns.
                pref.edit().putString("areaCode", codes.get(position)).commit();
                logger.error("areaCode is " + codes.get(position));
            }
        });
        return lv_area;
    }
}
