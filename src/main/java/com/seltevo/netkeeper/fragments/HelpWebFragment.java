package com.seltevo.netkeeper.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.seltevo.netkeeper.R;

import java.util.HashMap;
import java.util.Map;

public class HelpWebFragment extends Fragment {
  private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    protected static final String TAG = "NK_HelpWebFragment";
    private EditText mHelp_edittext;
    private WebView mFh_webview;
    /**
     * The page name without its folder or ".html" extension.
     */
    String htmlpath;
    private static Map<String, String> helpmap = new HashMap<>();
    
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HelpWebFragment.
     */
    public static HelpWebFragment newInstance(String param1, String param2) {
        HelpWebFragment fragment = new HelpWebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public HelpWebFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);

        }


    }
   
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView=inflater.inflate(R.layout.fragment_helpweb,
                container, false);
        // Looked up in the host activity's view rather than this fragment's root, so it is null
        // when the activity layout lacks that id.
        mHelp_edittext =(EditText) getActivity().findViewById(R.id.mHelp_edittext);
        mFh_webview=(WebView) rootView.findViewById(R.id.mFh_webview);
         Log.i(TAG,"mParam1--->"+mParam1);
       // Both null and an empty argument fall back to the default page.
       if(mParam1!=null&&!mParam1.equals("")){
           htmlpath=mParam1;
        }else{
           htmlpath="help";
        }
        String xmlpath = "file:///android_asset/helps/"+ htmlpath +".html";
        Log.i(TAG,"xmlpath--->"+xmlpath);
        mFh_webview.loadUrl(xmlpath);
        return rootView;  

    }

  

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
             }
    
}
