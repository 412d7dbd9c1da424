/*
 * Shows the signed-in broadband session: a running session clock, a 16:9 advert slot, an hourly
 * news check and a disconnect button. Config.vpn_pppoe_flag picks the backend. When it is false,
 * the backend is the strongSwan VPN reached through TabActivity.mService, and its changes arrive
 * through stateChanged. When it is true, the backend is PortalAndroidClient, and its disconnect
 * result comes back through callback. Both paths post LOGOUT_END to myHandler. On error code 0
 * that handler stops the clock, clears the saved start time and replaces this fragment with
 * LoginFragment; otherwise it shows an error dialog. Timer threads never touch views directly;
 * they post messages to Handlers instead.
 */
package com.seltevo.netkeeper.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltevo.netkeeper.Config;
import com.seltevo.netkeeper.HeartBeatService;
import com.seltevo.netkeeper.PortalAndroidClient;
import com.seltevo.netkeeper.R;
import com.seltevo.netkeeper.activitys.HelpActivity;
import com.seltevo.netkeeper.activitys.NewsActivity;
import com.seltevo.netkeeper.activitys.TabActivity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.strongswan.android.logic.VpnStateService;

/**
 * Implements VpnStateListener so that, while registered, the VPN service can call stateChanged on
 * this fragment.
 */
public class BroadbandFragment extends Fragment implements VpnStateService.VpnStateListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private Button bt_breakoff;
    private final Logger logger = LoggerFactory.getLogger(BroadbandFragment.class);

    private ImageView iv_guanggao;
    private ImageView mTab_Ivinform;
    private LinearLayout mTab_Llinform;
    private String areaCode;
    /**
     * Static, so it is shared by every instance; it holds the news id last read from the "NewsId"
     * preferences and is passed to each news fetch.
     */
    private static int newsid=0;

    /**
     * Session length in seconds. In VPN mode it is counted up locally; in portal mode it is
     * replaced from the client on every tick.
     */
    private long loginTime=0;
    private TimerTask loginTimerTask=null;
    private TimerTask newsTimerTask=null;
    /**
     * One-second clock timer. It is set to null once cancelled, in onDestroyView or after a
     * successful logout, so both places check for null first.
     */
    private Timer mLoginTimer=null;

    TextView mTextViewLoginTime;
    protected final int UPDATE_LOGINTIME_MSG=0;

    /**
     * The dialog most recently built by disconnectFailure; its two buttons close it through this
     * field.
     */
    AlertDialog alertDialog_loginfailuer;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment BroadbandFragment.
     */
    public static BroadbandFragment newInstance(String param1, String param2) {
        BroadbandFragment fragment = new BroadbandFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    public BroadbandFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview=inflater.inflate(R.layout.fragment_broadband,container, false);
        logger.error("into BroadbandFragment oncreateview");
        // The fragment relies on a TabActivity host for the intent extra, mService and the saved
        // VPN start time.
        TabActivity tabActivity=(TabActivity)getActivity();
        String extra_isonline = tabActivity.getIntent().getStringExtra("EXTRA_ISONLINE");
        // Only the presence of EXTRA_ISONLINE is checked, not its value. When it is present in
        // portal mode, HeartBeatService is started.
        if (extra_isonline == null) {
            logger.error("extra_isonline is invalid&&&&&&&&&&&&&&&&&__ " + extra_isonline);
        } else {
            if (Config.vpn_pppoe_flag) {
                Intent intentService = new Intent(tabActivity, HeartBeatService.class);
                tabActivity.startService(intentService);
            }
        }
        bt_breakoff=(Button) rootview.findViewById(R.id.bt_breakoff);
        iv_guanggao=(ImageView)rootview.findViewById(R.id.iv_guanggao);
        
        // The inform icon and row belong to the activity layout, not this fragment's, so they are
        // looked up on the activity. They stay hidden and disabled until mHandler receives
        // HAS_NEWS.
        mTab_Ivinform =(ImageView) getActivity().findViewById(R.id.mTab_Ivinform);
        mTab_Llinform=(LinearLayout) getActivity().findViewById(R.id.mTab_Llinform);
        setAdSize();
        mTab_Ivinform.setVisibility(View.GONE);
        mTab_Llinform.setEnabled(false);
        SharedPreferences pref = getActivity().getSharedPreferences("AREACODE", Context.MODE_PRIVATE);
        SharedPreferences newspref = getActivity().getSharedPreferences("NewsId", Context.MODE_PRIVATE);
        areaCode = pref.getString("areaCode", "");
        newsid = newspref.getInt("id", 0);
        logger.error("areaCode = " + areaCode);
        logger.error("newsid = " + newsid);
        // The news check is scheduled only when an area code was saved. The task checks areaCode
        // again on each run because onStart may reload it as null.
        if (areaCode != null && !areaCode.equals("")) {
            newsTimerTask = new TimerTask() {
                public void run() {
                    if (areaCode != null && !areaCode.equals("")) {
                        new NewsActivity.GetNewsAsyncTask(mHandler, areaCode, newsid).execute();
                    }

                }
            };
            Timer timer = new Timer();
            // The first run happens at once (delay 0), then every 3,600,000 ms, which is hourly.
            // Only the task is kept in a field, and cancelling it in onDestroyView stops its
            // further runs.
            timer.schedule(newsTimerTask, 0, 3600000);
        }
        mTab_Llinform.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NewsActivity.class);
                intent.putExtra("areaCode", areaCode);
                startActivity(intent);
            }
        });
        
        bt_breakoff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // In VPN mode the outcome of disconnecting comes back through stateChanged. In
                // portal mode, callback forwards the result to myHandler.
                if(!Config.vpn_pppoe_flag){
                    TabActivity tabActivity=(TabActivity)getActivity();
                    // getActivity returns null once the fragment is detached, so a late click only
                    // logs and returns.
                    if(tabActivity==null)
                    {
                        Log.e("BroadbandFragment","tabActivity is null--->"+tabActivity);
                        return;
                    }
                    tabActivity.mService.disconnect();                     
                } else {
                    client.disconnect( callback);
                }
            }
        });

        // The start time kept by TabActivity lets the VPN clock survive recreation of the
        // fragment. A start saved 10,000 ms ago gives loginTime 10. With no saved start (0 or
        // less), counting starts at 0 and now is saved as the start.
        if(!Config.vpn_pppoe_flag){
            long savedStarttime = tabActivity.getVpnstarttime();
            long curTime = System.currentTimeMillis();
            if(savedStarttime > 0){
                loginTime = (curTime - savedStarttime) / 1000;
            }
            else{
                //no saved start time: start counting from now
                loginTime = 0;
                tabActivity.saveVpnstarttime(curTime);
            }
        }
        mTextViewLoginTime=(TextView)rootview.findViewById(R.id.tv_time);
        loginTimerTask = new TimerTask() {
            public void run() {
                mLogintTimeHandler.sendEmptyMessage(UPDATE_LOGINTIME_MSG);
            }
        };
        mLoginTimer=new Timer();
        // The first tick comes after 1 s, and the message on the next line redraws at once. In VPN
        // mode every message adds a second, including this immediate one, so a restored 10 s shows
        // as 00:00:11.
        mLoginTimer.schedule(loginTimerTask, 1000, 1000);// 1s
        mLogintTimeHandler.sendEmptyMessage(UPDATE_LOGINTIME_MSG);

        //if not vpn_pppoe register listener
        if(!Config.vpn_pppoe_flag && tabActivity.mService != null){
            logger.error("mService.registerListener*****************");
            tabActivity.mService.registerListener(this);
            stateChanged();
        }
        return rootview;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The inform row is enabled again only by a later HAS_NEWS answer.
        mTab_Llinform.setEnabled(false);
    }

    // The clock and the news check belong to this view; onCreateView starts them again.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mLoginTimer != null) {
            mLoginTimer.cancel();
            mLoginTimer = null;
        }
        if (newsTimerTask != null) {
            newsTimerTask.cancel();
            newsTimerTask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // In VPN mode the listener is removed here, so the service stops calling stateChanged on a
        // destroyed fragment.
        if(!Config.vpn_pppoe_flag){
            Log.e("onDestroy", "into on destroy");
            //if not vpn_pppoe unregister listener
            stopVpnService();
        }

    }

    @Override
    public void onStart() {
        SharedPreferences pref = getActivity().getSharedPreferences("AREACODE", Context.MODE_PRIVATE);
        SharedPreferences newspref = getActivity().getSharedPreferences("NewsId", Context.MODE_PRIVATE);
        // The default here is null, not the "" used in onCreateView. The news task rejects both
        // values. Because onStart runs after onCreateView, these reads overwrite the earlier ones.
        areaCode = pref.getString("areaCode", null);
        newsid = newspref.getInt("id", 0);
        super.onStart();
    }

    private void setAdSize(){

        WindowManager wm = (WindowManager)
                getActivity().getSystemService(getActivity().WINDOW_SERVICE);

        // 获取屏幕的宽和高
        int width = wm.getDefaultDisplay().getWidth();
        // The height keeps a 16:9 ratio using integer division. A width of 1080 gives 1080/16 =
        // 67, then 67 * 9 = 603, rather than 607.5.
        int height = width / 16 * 9;
        ViewGroup.LayoutParams lp=iv_guanggao.getLayoutParams();
        lp.width=width;
        lp.height=height;
        iv_guanggao.setLayoutParams(lp);
        iv_guanggao.setMaxWidth(width);
        iv_guanggao.setMaxHeight(height);

    }

     /**
      * Pairs with registerListener in onCreateView; it is called from onDestroy and after a
      * successful logout.
      */
     private void stopVpnService(){
        logger.error("mService.unregisterListener*****************");
         TabActivity tabActivity=(TabActivity)getActivity();
         tabActivity.mService.unregisterListener(this);
     }
     /**
      * Each message either advances or reloads loginTime, then redraws the clock text.
      */
     private Handler mLogintTimeHandler = new Handler() {
         public void handleMessage(Message msg) {
             switch (msg.what) {
                 case UPDATE_LOGINTIME_MSG:
                     if(!Config.vpn_pppoe_flag){
                         loginTime=loginTime+1;
                     } else {
                         loginTime= client.getLoginTime();
                     }
                     // For example, 3725 s gives 1 hour, 125 % 3600 / 60 = 2 minutes and 125 % 60
                     // = 5 seconds, shown as 01:02:05. Hours are not capped at 24, so 90000 s
                     // shows as 25:00:00.
                     long hours = loginTime / 3600;
                     long minutes = (loginTime % 3600) / 60;
                     long seconds = (loginTime % 3600) % 60;
                     String textString = String.format("%02d",hours) +":"+String.format("%02d",minutes)+":"+String.format("%02d",seconds);
                     mTextViewLoginTime.setText(textString);
                     break;
                 default:
                     break;
             }
         }
    };

    /**
     * Answers of NewsActivity.GetNewsAsyncTask. Only HAS_NEWS does work: it keeps the id of the
     * first parsed entry under "NewsId"/"id" and shows the inform entry.
     */
    Handler mHandler=new Handler(){

        @Override
        public void handleMessage(Message msg){
            if(msg.what==NewsActivity.NO_JSON){
                logger.error("msg.what == NewsActivity.NO_JSON");
            }else if(msg.what==NewsActivity.NO_NEWS){
                logger.error("msg.what == NewsActivity.NO_NEWS");
            }else if(msg.what==NewsActivity.HAS_NEWS){
                logger.error("msg.what == NewsActivity.HAS_NEWS");
                Bundle data=msg.getData();
                String json=data.getString("json");
                logger.error("BroadbandFragment handler's json");
                NewsActivity newsActivity = new NewsActivity();
                List<NewsActivity.News> list= newsActivity.jsonAnalysis(json);
                logger.error("BroadbandFragment list");
                int id=list.get(0).getId();
                SharedPreferences newspref = getActivity().getSharedPreferences("NewsId", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = newspref.edit();
                editor.putInt("id", id);
                // commit writes synchronously. newsid itself is not updated here; it picks up the
                // stored id on the next onCreateView or onStart, and later fetches then use it.
                editor.commit();
                mTab_Ivinform.setVisibility(View.VISIBLE);
                mTab_Llinform.setEnabled(true);

            }

        }
    };

    PortalAndroidClient client = PortalAndroidClient.getInstance();
    /**
     * Packs a portal result into a Message, with the enum ordinal as what and the code and text in
     * a Bundle, so it is handled on myHandler's thread.
     */
    PortalAndroidClient.ResultCallBack callback = new PortalAndroidClient.ResultCallBack()
    {
        public void call( PortalAndroidClient.LoginResult result, int errcode, String errMsg )
        {
            Message message = new Message();
            message.what = result.ordinal();

            Bundle b = new Bundle();
            b.putInt("errcode", errcode);
            b.putString("description", errMsg);
            message.setData(b);

            myHandler.sendMessage( message );
        }
    };
    Handler myHandler = new Handler()
    {
        @Override
        public void handleMessage( Message msg )
        {
            // Reverses the ordinal encoding used by callback and stateChanged. Only LOGOUT_END is
            // handled; any other result falls through the switch with no effect.
            PortalAndroidClient.LoginResult result = PortalAndroidClient.LoginResult.values()[msg.what];
            int errcode = msg.getData().getInt( "errcode" );
            switch( result )
            {
                case LOGOUT_END:
                    final TabActivity tabActivity=(TabActivity)getActivity();
                    // In portal mode the heartbeat service is stopped whatever the error code is.
                    if(Config.vpn_pppoe_flag){
                        Intent intentService = new Intent(getActivity(),HeartBeatService.class);
                        getActivity().stopService(intentService);
                    }
                    if( errcode == 0 )
                    {
                        // Both the timer and its task are cancelled, so no further clock ticks are
                        // posted after logout.
                        if( mLoginTimer != null )
                        {
                            mLoginTimer.cancel();
                            mLoginTimer = null;
                        }
                        if( loginTimerTask != null )
                        {
                            loginTimerTask.cancel();
                            loginTimerTask = null;
                        }

                        try {
                            if( !Config.vpn_pppoe_flag ){
                                //reset the in login flag
                                tabActivity.saveVpnstarttime(0);

                                stopVpnService();
                            }
                            tabActivity.getIntent().putExtra("EXTRA_ISONLINE", "false");
                            FragmentManager fm= tabActivity.getSupportFragmentManager();
                            // commitAllowingStateLoss lets the swap go ahead even after the
                            // activity has saved its state; the change is then absent from that
                            // saved state.
                            fm.beginTransaction().replace(R.id.fg_broadband,LoginFragment.newInstance(null, null)).commitAllowingStateLoss();


                            bt_breakoff.setEnabled(false);
                            mTab_Llinform.setEnabled(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("LOGOUT_END", "into try catch");
                        }

                    }
                    else{
                        disconnectFailure( errcode );
                    }
                    break;
            }
        }
    };

    private void disconnectFailure(int err){
        String errorstr = "" + err;
        String errString = null;
        // The text is looked up by the code as a string, so error 12 uses key "12". When no text
        // is found, the dialog keeps its layout's default titles.
        if( LoginFragment.errortext_map != null && LoginFragment.errortext_map.size() > 0  ){
            errString = LoginFragment.errortext_map.get(String.valueOf(err));
            if (errString == null || errString.isEmpty()){
                logger.error("errString is invalid__" + err);
            }
        }else{
            logger.error("errortext_map is invalid");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.loginfailuretitle, null);
        TextView title2 = (TextView) view.findViewById(R.id.failure_title2);
        if (errString == null || errString.isEmpty()){

        }else{
            TextView title3 = (TextView) view.findViewById(R.id.failure_title3);
            title2.setText("错误号：" + errorstr);
            title3.setText(errString);
        }
        view.findViewById(R.id.failure_item2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog_loginfailuer.cancel();
            }
        });
        view.findViewById(R.id.failure_item3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog_loginfailuer.cancel();
                try {
                    final TabActivity tabActivity = (TabActivity)getActivity();
                    Intent intent =new Intent();
                    intent.setClass(tabActivity,HelpActivity.class);
                    // The help screen receives the same error code as a string.
                    intent.putExtra("EXTRA_HELPCODE",String.valueOf(err));
                    startActivity(intent);
                }catch(Exception e ){
                    e.printStackTrace();
                }
            }
        });
        builder.setView(view);
        // Not cancelable, so the back key does not close the dialog; only the two buttons call
        // cancel.
        builder.setCancelable(false);
        alertDialog_loginfailuer = builder.create();
        alertDialog_loginfailuer.show();
    }

    @Override
    public void stateChanged() {
        VpnStateService.State state = VpnStateService.getState();
        VpnStateService.ErrorState error = VpnStateService.getErrorState();
        logger.error("stateChanged, state is" + state + ",errorstate is " + error);
        // Only DISABLED acts: it is posted as LOGOUT_END with error code 0 and shares the portal's
        // logout path. Every other state, and any error state, is only logged.
        if( state == VpnStateService.State.DISABLED ){
            Message message = new Message();
            message.what = PortalAndroidClient.LoginResult.LOGOUT_END.ordinal();
            Bundle b = new Bundle();
            b.putInt("errcode", 0);
            message.setData(b);
            myHandler.sendMessage( message );

        }
    }
}
