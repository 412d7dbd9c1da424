/*
 * Shows a login form and, after checking the username and password, connects in one of two ways
 * chosen by Config.vpn_pppoe_flag. When the flag is false, it builds an IKEv2 EAP VPN profile. It
 * picks the profile's gateway by matching a stored area code against entries read from
 * vpnschool.xml, saves the profile, and starts CharonVpnService once VPN permission is granted.
 * When the flag is true, it hands the credentials to the PortalAndroidClient singleton, whose
 * callback is moved to the main thread through myHandler. Both routes report through
 * connectSuccess, which swaps in BroadbandFragment and saves the credentials, or through
 * connectFailure, which shows an error dialog. The portal error texts come from errortext.xml,
 * parsed in onCreateView into the static errortext_map.
 */
package com.seltevo.netkeeper.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.security.KeyChain;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.seltevo.netkeeper.Config;
import com.seltevo.netkeeper.PortalAndroidClient;
import com.seltevo.netkeeper.R;
import com.seltevo.netkeeper.activitys.HelpActivity;
import com.seltevo.netkeeper.activitys.TabActivity;
import com.seltevo.netkeeper.log.LogActivity;
import com.seltevo.netkeeper.vpnservice.SAXXmlContentHandler;
import com.seltevo.netkeeper.vpnservice.vpnServiceseting;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.TrustedCertificateManager;
import org.strongswan.android.logic.VpnStateService;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A simple {@link Fragment} subclass.
 */
public class LoginFragment extends Fragment implements VpnStateService.VpnStateListener {
    private final Logger logger = LoggerFactory.getLogger(LoginFragment.class);
    String mParam1;
    String mParam2;
    ImageView mTab_Ivinform;
    Button bt_login;
    EditText et_username;
    EditText et_password;
    /**
     * Built in onCreateView, shown by connect, and cancelled by connectSuccess and connectFailure,
     * so it stays up for the whole length of one connection attempt.
     */
    private ProgressDialog progressDialog;
    /**
     * Refilled from vpnschool.xml on every VPN connect; each entry supplies the four area parts
     * and a gateway.
     */
    private ArrayList<vpnServiceseting> services;

    /**
     * Request code used for the permission activity and also passed straight to onActivityResult
     * when no permission screen is needed.
     */
    private static final int PREPARE_VPN_SERVICE = 0;
    /**
     * Key under which the profile name is put into mProfileInfo, whose contents become
     * CharonVpnService's start extras.
     */
    private static final String PROFILE_NAME = "org.strongswan.android.MainActivity.PROFILE_NAME";
    private static final String PROFILE_REQUIRES_PASSWORD = "org.strongswan.android.MainActivity.REQUIRES_PASSWORD";
    TextView tv_UserChoose;
    TabActivity tabActivity = (TabActivity) getActivity();

    // connect timeout
    final int connect_timeout = 10;
    // isonline timeout
    final int isonline_timeout = 10;

    // PortalAndroidClient
    PortalAndroidClient client = PortalAndroidClient.getInstance();
    /**
     * Source of the profile id drawn in connect.
     */
    Random random = new Random();

    /**
     * Static, so it is shared by every instance of this fragment and survives view recreation; it
     * maps a decimal error code string to its display text, and a later duplicate code overwrites
     * the earlier one.
     */
    public static Map<String, String> errortext_map = new HashMap<>();

    /**
     * Created here, so onActivityResult's null check always passes; connect overwrites its keys on
     * each VPN attempt.
     */
    private Bundle mProfileInfo;

    public LoginFragment() {
        // Required empty public constructor
        mProfileInfo = new Bundle();
    }


    /**
     * VpnStateService calls this on each state change, and connect also calls it once right after
     * registering. Only two cases act: CONNECTING with an error, and CONNECTED. Both unregister
     * the listener first, so one attempt is reported at most once. The error's ordinal is passed
     * as the code, and connectFailure maps it, for example ordinal 1 to code "101".
     */
    @Override
    public void stateChanged() {
        TabActivity tabActivity = (TabActivity) getActivity();
        // The callback can arrive while the fragment is detached; nothing is reported then.
        if (tabActivity == null) {
            logger.error("stateChanged, tabActivity is null ");
            return;
        }
        if (tabActivity.mService == null) {
            logger.error("stateChanged, mService is null ");
            return;
        }
        VpnStateService.State state = tabActivity.mService.getState();
        VpnStateService.ErrorState error = tabActivity.mService.getErrorState();

        logger.error("stateChanged, state is " + state.name() + " error is " + error);
        switch (state) {
            case CONNECTING:
                // Unregistering before disconnect keeps the states produced by the disconnect from
                // reaching this listener again.
                if (error != VpnStateService.ErrorState.NO_ERROR) {
                    logger.error("mService.unregisterListener*****************");
                    tabActivity.mService.unregisterListener(this);
                    // The code depends on the order of the ErrorState enum, because
                    // connectFailure's VPN messages are keyed on ordinals 1 to 5; remote text is
                    // empty on this path.
                    connectFailure(error.ordinal(), "");
                    tabActivity.mService.disconnect();
                }
                break;
            case CONNECTED:
                logger.error("mService.unregisterListener*****************");
                // 连接失败或者成功后需要反注册该监听器
                tabActivity.mService.unregisterListener(this);
                connectSuccess();
                break;
            case DISCONNECTING:
            // These states leave the listener registered, so a later CONNECTING error or CONNECTED
            // is still handled.
            case DISCONNECTED:
            default:
                break;
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment LoginFragment.
     */
    public static LoginFragment newInstance(String param1, String param2) {
        // Arguments are stored under "param1" and "param2", the keys onCreate reads back.
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.error("into LoginFragment onCreate");
        super.onCreate(savedInstanceState);
        // A fragment made with the plain constructor has no arguments, so both fields stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootview;
        // The flag picks the layout; tv_UserChoose is looked up only in the QR layout, and every
        // later use of it is guarded by the same flag.
        if (Config.QRCODE_SWITCH == true)
        {
            rootview = inflater.inflate(R.layout.fragment_login_qr, container, false);
            tv_UserChoose= (TextView) rootview.findViewById(R.id.tv_UserChoose);
        }else
        {
            rootview = inflater.inflate(R.layout.fragment_login, container, false);
        }

        TabActivity tabActivity = (TabActivity) getActivity();

        // connectSuccess writes "true" under this extra on the activity's intent, so a rebuilt
        // login view can skip straight to the connected page.
        final String isonline = tabActivity.getIntent().getStringExtra("EXTRA_ISONLINE");
        logger.error("into LoginFragment oncreateview, isOnline is " + isonline);

        // This icon belongs to the activity's layout, not to rootview, so it is found through
        // getActivity().
        mTab_Ivinform = (ImageView) getActivity().findViewById(R.id.mTab_Ivinform);
        mTab_Ivinform.setVisibility(View.GONE);

        bt_login = (Button) rootview.findViewById(R.id.bt_login);
        et_username = (EditText) rootview.findViewById(R.id.et_username);
        et_password = (EditText) rootview.findViewById(R.id.et_password);
        // Pre-fills the fields with the credentials the activity kept from an earlier success.
        et_username.setText(tabActivity.getUsername());
        et_password.setText(tabActivity.getPasswared());

        //读取错误代码对应的提示文本
        try {
            //创建工厂类
            SAXParserFactory factory = SAXParserFactory.newInstance();
            //实例化解析器类
            SAXParser saxParser = factory.newSAXParser();
            //创建解析类对象
            SAXerrortext saXerrortext = new SAXerrortext();
            //参数1为xml文件,通过IO流获取,获取assets目录下资源用Activity.getAssets().open("文件名")获取输入流
            //参数2为数据处理类对象
            saxParser.parse(getActivity().getAssets().open("errortext.xml"), saXerrortext);
            // Copies each parsed pair into the static map; because the map is static, building the
            // view again just puts the same keys again.
            List<ErrorText> list_errors = saXerrortext.getList_errors();
            for (int i = 0; i < list_errors.size();i++) {
                errortext_map.put(list_errors.get(i).getCode(),list_errors.get(i).getText());
            }

        } catch (ParserConfigurationException e) {
            // Parse failures are only printed; the map may then stay empty, which connectFailure
            // logs on the portal path.
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (Config.QRCODE_SWITCH == true) {
            // Swaps the QR container for QrcodeFragment and disables the form, so no login can
            // start while the QR screen is shown.
            tv_UserChoose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TabActivity tabActivity = (TabActivity) getActivity();
                    FragmentManager fm = tabActivity.getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.fg_login_qr, new QrcodeFragment(), null);
                    et_username.setEnabled(false);
                    et_password.setEnabled(false);
                    bt_login.setEnabled(false);
                    tv_UserChoose.setEnabled(false);
                    ft.commit();
                }
            });
        }
        // Checks run in a fixed order: empty username (with a combined message if the password is
        // empty too), a space in the username, an empty password, then a space in the password.
        // For example, username "a b" with an empty password shows only the invalid-username
        // toast. connect runs only after all four checks pass.
        bt_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = et_username.getText().toString();
                String password = et_password.getText().toString();
                if (username == null || username.isEmpty()) {
                    if (password == null || password.isEmpty()) {
                        Toast.makeText(getActivity(), "用户名、密码为空", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        Toast.makeText(getActivity(), "用户名为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                else if (username.contains(" ")) {
                    Toast.makeText(getActivity(), "用户名非法", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (password == null || password.isEmpty()) {
                    Toast.makeText(getActivity(), "密码为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                else if (password.contains(" ")) {
                    Toast.makeText(getActivity(), "密码非法", Toast.LENGTH_SHORT).show();
                    return;
                }
                connect();
            }
        });

        // Created once per view; tapping outside does not dismiss it, so it closes only through
        // the success or failure paths.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("加载中");
        progressDialog.setMessage("正在连接服务器，请稍后...");
        progressDialog.setCanceledOnTouchOutside(false);

        // 非本地连接且已在线时，直接进入已连接状态
        if (Config.vpn_pppoe_flag == false) {
            // Only on the VPN path: an "online" flag from the intent jumps straight to the
            // connected page without contacting any server.
            if(isonline != null &&  isonline.equals("true"))
                connectSuccess();
        }

        return rootview;
    }

    /**
     * Reads the credentials again from the fields and starts whichever connection type the flag
     * selects; the progress dialog is shown first on both paths.
     */
    private void connect() {
        String username = et_username.getText().toString();
        String password = et_password.getText().toString();
        TabActivity tabActivity = (TabActivity) getActivity();
        // 显示加载框
        if (progressDialog != null) {
            progressDialog.show();
        }

        if(Config.vpn_pppoe_flag == false) {
            // Without the activity's bound state service, the method returns before any profile is
            // built.
            if (tabActivity.mService == null)
                return;
            // 依赖于VpnStateService, 更新显示
            tabActivity.mService.registerListener(this);
            stateChanged();
            // 后台加载证书
            final Thread trustedCertificateManager_thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    //开始加载本地Vpn证书
                    TrustedCertificateManager.getInstance().load();
                    TrustedCertificateManager.getInstance().reset();
                }
            });
            trustedCertificateManager_thread.start();
            // Null MTU, port and split-tunneling values leave those settings unset on the profile.
            VpnProfile mProfile = new VpnProfile();
            mProfile.setPassword(password);
            mProfile.setUsername(username);
            mProfile.setName("NetKeeper");
            mProfile.setVpnType(VpnType.IKEV2_EAP);
            mProfile.setUserCertificateAlias(null);
            mProfile.setCertificateAlias(null);
            mProfile.setMTU(null);
            mProfile.setPort(null);
            mProfile.setSplitTunneling(null);
            // Each pass overwrites the id, so the profile keeps only the last draw, a value from 0
            // to 1999.
            for (int i = 0; i < 1000; i++) {
                int profile_id = random.nextInt(2000);
                mProfile.setId(profile_id);
            }
            //设置网关
            SharedPreferences pref = getActivity().getSharedPreferences("AREACODE", Context.MODE_PRIVATE);
            String areaCode = pref.getString("areaCode", null);
            if (areaCode != null && !areaCode.equals("")) {
                String[] split = areaCode.split(":");
                String paddedAreaCode = "";
                Log.d("zy", split.length + "");
                // This pads the stored code to four colon-separated parts
                // (province:city:school:village). For example, "GD:GZ" becomes "GD:GZ:null:null".
                // With more than four parts paddedAreaCode stays empty, no entry matches, and no
                // gateway is set.
                switch (split.length) {
                    case 1:
                        paddedAreaCode = areaCode + ":null" + ":null" + ":null";
                        break;
                    case 2:
                        paddedAreaCode = areaCode + ":null" + ":null";
                        break;
                    case 3:
                        paddedAreaCode = areaCode + ":null";
                        break;
                    case 4:
                        paddedAreaCode = areaCode;
                        break;
                }
                // Each entry's key is built with StringBuilder.append, which writes a null field
                // as "null". The padding above depends on this. For example, an entry with
                // province "GD", city "GZ" and no school or village gives "GD:GZ:null:null". That
                // matches a stored "GD:GZ". The first match wins; with no match the gateway is
                // left unset.
                services = readXml(getActivity());//获取所有 学校的 服务器 参数的集合
                for (vpnServiceseting vpnServiceseting : services) {
                    String province = vpnServiceseting.getProvince();
                    String city = vpnServiceseting.getCity();
                    String school = vpnServiceseting.getSchool();
                    String village = vpnServiceseting.getVillage();
                    String vpnServiceSetingAreacode = new StringBuilder().append(province).append(":").append(city).append(":").append(school).append(":").append(village).toString();
                    Log.d("zy", "code:" + paddedAreaCode);
                    Log.d("zy", "str:" + vpnServiceSetingAreacode);
                    if (vpnServiceSetingAreacode.equals(paddedAreaCode)) {
                        //匹配所在的学校区域
                        String SchoolGetway = vpnServiceseting.getGetway();//获取匹配区域所对应的网关
                        mProfile.setGateway(SchoolGetway);
                        Log.d("zy", SchoolGetway);
                        break;
                    }
                }
            } else {//设置默认的服务器
                // No stored area code: the fixed server address from Config is used.
                mProfile.setGateway(Config.vpnServerIp);
            }
            // 上面网关设置完成

            VpnProfileDataSource dataSource = new VpnProfileDataSource(tabActivity);
            dataSource.open();
            dataSource.insertProfile(mProfile);
            dataSource.close();
            // The id, credentials, password requirement and name travel as a Bundle;
            // onActivityResult attaches it as extras when starting CharonVpnService.
            mProfileInfo.putLong("_id", mProfile.getId());
            mProfileInfo.putString("username", mProfile.getUsername());
            mProfileInfo.putString("password", mProfile.getPassword());
            mProfileInfo.putBoolean(PROFILE_REQUIRES_PASSWORD,
                    mProfile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS));
            mProfileInfo.putString(PROFILE_NAME, mProfile.getName());
            // Asks for VPN permission; the service start happens in onActivityResult on both the
            // granted-earlier and the just-granted routes.
            prepareVpnService();
        }
        else
        {
            // 使用本地上网的portal协议连接
            client.setSaveCallBack(tabActivity.saveCallBack);
            client.setStateCallBack(tabActivity.callback);
            client.setIp(tabActivity.getLocalIpAddress());
            client.setMac(tabActivity.getWifiMacAddress());
            client.setcredentials(username, password);
            client.connect(connect_timeout, callback);
        }
    }

    // Portal 连接回调
    PortalAndroidClient.ResultCallBack callback = new PortalAndroidClient.ResultCallBack() {
        /**
         * @param result 操作成功或失败
         * @param errcode 错误代码，可供UI直接映射成具体错误描述返回给用户
         *                如果是操作结果成功，该参数值为0
         * @param description  错误描述
         */
        @Override
        public void call(PortalAndroidClient.LoginResult result, int errcode, String description) {
            // 转交给主线程的Handler处理
            Message message = new Message();
            // The result enum travels as its ordinal, and handleMessage turns it back with
            // values()[what], so both sides rely on the same enum order.
            message.what = result.ordinal();
            Bundle bundle = new Bundle();
            bundle.putInt("errcode", errcode);
            bundle.putString("description", description);
            message.setData(bundle);
            myHandler.sendMessage(message);
        }
    };

    /**
     * Created with the no-argument Handler, so it is bound to the looper of the thread that builds
     * the fragment. Only LOGIN_END acts: errcode 0 means success and any other code goes to
     * connectFailure with the server's description.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            PortalAndroidClient.LoginResult result = PortalAndroidClient.LoginResult.values()[msg.what];
            int errCode = msg.getData().getInt("errcode");
            // A missing description arrives as null and is passed to connectFailure as the remote
            // message.
            String errText = msg.getData().getString("description", null);
            logger.error("msg get errCode is {}. description is {}", errCode, errText);
            switch (result) {
                case LOGIN_END: // 登录结束
                    if (errCode == 0) {
                        connectSuccess();
                    } else {
                        // 显示连接失败的原因
                        connectFailure(errCode, errText);
                    }
                    break;
                case FAIL:
                    break;
                case SUCCESS:
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs from the VPN state listener, the portal handler or onCreateView. It closes the dialog,
     * marks the activity intent as online, replaces this form with BroadbandFragment in whichever
     * container the current layout uses, then saves the credentials and disables the form.
     */
    private void connectSuccess() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        // 状态为连接成功后，重新加载broadband页面
        TabActivity tabActivity = (TabActivity) getActivity();
        // 如果连接成功了，更改页面信息
        Intent intent_temp = tabActivity.getIntent();
        intent_temp.putExtra("EXTRA_ISONLINE", "true");

        FragmentManager fm = tabActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (Config.QRCODE_SWITCH == true) {
            ft.replace(R.id.fg_login_qr, new BroadbandFragment(), null);
        }
        else {
            ft.replace(R.id.fg_login, new BroadbandFragment(), null);
        }
        // commitAllowingStateLoss lets the swap go ahead even when the result arrives after the
        // activity has saved its state, where a plain commit would throw.
        ft.commitAllowingStateLoss();

        // 保存用户名密码
        String username = et_username.getText().toString();
        String password = et_password.getText().toString();
        tabActivity.saveCredentials(username, password);
        et_username.setEnabled(false);
        et_password.setEnabled(false);
        if (Config.QRCODE_SWITCH == true)
            tv_UserChoose.setEnabled(false);
        bt_login.setEnabled(false);
    }

    /**
     * Kept in a field so the click listeners built inside connectFailure can dismiss the dialog
     * they belong to.
     */
    AlertDialog alertDialog_loginfailuer;
    /**
     * Builds and shows the failure dialog. It takes an error code (a VPN ErrorState ordinal or a
     * portal errcode) and the server's message. If log saving is on, it first copies the app's
     * private log to external storage.
     */
    private void connectFailure(final int err, String remoteErrorMessage)
     {

        try {
            // 对错误日志的处理
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            // The copy goes from the private "netkeeper.log" to "netkeep.log" at the external
            // storage root, line by line. It overwrites any earlier copy because the output stream
            // is not opened for appending.
            if (Config.LOGSAVE_SWITCH == true) {
                String logfile = getLogFilePath();
                logger.error("logfile path is " + logfile);
                // getLogFilePath returns null when no external storage is mounted, and the copy is
                // then skipped.
                if (logfile != null) {// 用于保存新文件中
                    logfile = logfile +"/netkeep" + ".log";
                    BufferedReader bufferedReader = null;
                    BufferedWriter bufferedWriter = null;
                    //打开一个随应用程序的存在而存在的输入流对象
                    try {
                        //读取应用私有目录下的日志文件
                        FileInputStream in = getActivity().openFileInput("netkeeper.log");
                        bufferedReader = new BufferedReader(new InputStreamReader(in));
                        //创建要写入的文件和FileOutputStream输出流对象
                        File logFile = new File(logfile);
                        FileOutputStream outputStream = new FileOutputStream(logFile);
                        //创建BufferedWriter对象，BufferedReader对象，帮助输入输出流的读取
                        bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream));
                        //开始一行行读取和写入
                        String res = "";
                        while ((res = bufferedReader.readLine()) != null ) {
                            bufferedWriter.write(res);
                            bufferedWriter.newLine();
                        }
                    } catch (IOException e) {
                        logger.error("IOException-->" + e.toString());
                    } finally {
                        try {
                            //如果打开了输入流就要进行关闭操作
                            if (bufferedReader != null) {
                                bufferedReader.close();
                            }
                            //如果FileOutputStream输出流对象不为空
                            if (bufferedWriter != null) {
                                bufferedWriter.close();
                            }
                        } catch (IOException e) {
                            logger.error("关闭流 IOException-->" + e.toString());
                        }
                    }
                }
            }
            // 文件复制完成
            String errorText = err + "";
            logger.error("errorText is {}", errorText);
            String errString = null;
            if (Config.vpn_pppoe_flag == false){
                if (err ==1) {
                    errorText = "101";
                    errString = "登录认证失败";
                } else if (err == 5) {
                    errorText = "105";
                    errString = "虚拟网卡设备没有设置DNS";
                }
                else if (err == 2) {
                   errString = "使用本客户端需要安装数字证书，安装完成后验证手机锁屏密码以确保程序能够正常运行。";
                }
                else if (err == 3)
                {
                    errorText = "103";
                    errString = "未找到匹配的地址，参数解析异常";
                }
                else if (err == 4)
                {
                    errorText = "104";
                    errString = "网络无法到达";
                }
            }
            else {
                // Portal codes are looked up by their decimal string, so errcode 1030 reads the
                // entry whose key is "1030".
                if (errortext_map != null && errortext_map.size() > 0) {
                    errString = errortext_map.get(String.valueOf(err));
                    logger.error("errString is {},it's err is {}", errString, err);
                    if (errString == null || errString.isEmpty())
                        logger.error("errString is invalid__" + err);
                }
                else {
                    logger.error("error text_map is invalid");
                }
            }
            // Only code 1030 gets a retry prefix in front of its text.
            if(errorText.equals("1030")) errString = "请重试, "+errString;
            // 全部都处理完了 重试 查看日志 帮助
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final LayoutInflater inflater = getActivity().getLayoutInflater();
            View view;
            // The switch decides which failure layout is used, and therefore whether the
            // log-viewing entry exists.
            if(Config.LOGSDISPLAY_SWITCH == true)
                view = inflater.inflate(R.layout.loginfailuretitle2, null);
            else
                view = inflater.inflate(R.layout.loginfailuretitle, null);
            TextView title2 = (TextView) view.findViewById(R.id.failure_title2);
            // Titles are filled only when a message was found; the server's text is appended after
            // a single space.
            if (errString != null)
            {
                TextView title3 = (TextView) view.findViewById(R.id.failure_title3);
                logger.error("errText is {}", errorText);
                title2.setText("错误代码：" + errorText);
                title3.setText(errString + " " + remoteErrorMessage);
            }
            // For the missing-certificate case, the code line is hidden and the help entry is
            // relabelled as an install action, and its click then runs LoadCa.
            if (Config.vpn_pppoe_flag == false) {
                if (err == 2) {
                    TextView tv= (TextView) view.findViewById(R.id.help);
                    title2.setVisibility(View.INVISIBLE);
                    tv.setText("安装");
                }
            }
            // This entry only dismisses the dialog.
            view.findViewById(R.id.failure_item2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog_loginfailuer.cancel();
                }
            });
            // The help screen gets the raw code, not the relabelled one. For example, VPN ordinal
            // 1 is shown as "101" but sent as "1". Any exception from the certificate install or
            // the help screen is printed and swallowed.
            view.findViewById(R.id.failure_item3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog_loginfailuer.cancel();
                    try {
                        if (Config.vpn_pppoe_flag == false) {
                            if (err == 2) {
                                LoadCa();
                            } else {
                                TabActivity tabActivity = (TabActivity) getActivity();
                                Intent intent = new Intent();
                                intent.setClass(tabActivity, HelpActivity.class);
                                intent.putExtra("EXTRA_HELPCODE", String.valueOf(err));
                                startActivity(intent);
                            }
                        } else {
                            TabActivity tabActivity = (TabActivity) getActivity();
                            Intent intent = new Intent();
                            intent.setClass(tabActivity, HelpActivity.class);
                            intent.putExtra("EXTRA_HELPCODE", String.valueOf(err));
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // 查看日志
            if (Config.LOGSDISPLAY_SWITCH == true)
            {
                // Wired only under the same switch that inflates the layout with the log entry.
                view.findViewById(R.id.failure_item4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog_loginfailuer.cancel();
                        Intent log_intent = new Intent(getActivity(), LogActivity.class);
                        startActivity(log_intent);
                    }
                });
            }
            builder.setView(view);
            // The dialog cannot be dismissed with Back, so the user must pick one of its entries.
            builder.setCancelable(false);
            alertDialog_loginfailuer = builder.create();
            alertDialog_loginfailuer.show();
        } finally {

        }
    }

    /**
     * 获取SD卡根目录路径，SD卡不存在时返回null
     */
    private String getLogFilePath() {
        // When no external storage is mounted, it also shows a toast saying the log could not be
        // saved.
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
        if(sdCardExist)
        {
            sdDir = Environment.getExternalStorageDirectory();   //获取跟目录
        }
        if(sdDir == null)
        {
            Toast.makeText(getActivity(),"No SDCard,log file save failed",Toast.LENGTH_SHORT).show();
            return null;
        }
        return sdDir.toString();
    }

    /**
     * VpnService.prepare returns null when the app already holds VPN permission; onActivityResult
     * is then called directly with RESULT_OK, so both routes reach the same service start. A
     * prepare failure is logged and the attempt ends there, with no failure dialog.
     */
    public void prepareVpnService() {
        Intent intent;
        TabActivity tabActivity = (TabActivity) getActivity();
        try {
            intent = VpnService.prepare(tabActivity);
        } catch (IllegalStateException ex) {
            logger.error("VpnService.prepare failed");
            return;
        }
        if (intent != null) {
            try {
                logger.error("call startActivityForResult");
                // A missing permission activity is only logged; the VPN service is not started.
                startActivityForResult(intent, PREPARE_VPN_SERVICE);
            } catch (ActivityNotFoundException ex) {
                logger.error("startActivityForResult failed");
            }
        } else {
            logger.error("call onActivityResult");
            onActivityResult(PREPARE_VPN_SERVICE, Activity.RESULT_OK, null);
        }
    }

    /**
     * For the permission request, a granted result starts CharonVpnService with mProfileInfo as
     * extras; a refusal is only logged. Other request codes go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        TabActivity tabActivity = (TabActivity) getActivity();
        logger.error("enter onActivityResult___" + requestCode);
        switch (requestCode) {
            case PREPARE_VPN_SERVICE:
                if (resultCode == Activity.RESULT_OK && mProfileInfo != null) {
                    logger.error("call CharonVpnService");
                    Intent intent = new Intent(tabActivity, CharonVpnService.class);
                    intent.putExtras(mProfileInfo);
                    tabActivity.startService(intent);
                } else {
                    logger.error("call CharonVpnService false, resultCode is " + resultCode);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Static, so it needs only a Context. Any parsing or I/O error is printed, and whatever
     * entries the handler had collected up to that point are still returned, possibly none.
     */
    static ArrayList<vpnServiceseting> readXml(Context context) {
        //创建xml解析类
        SAXXmlContentHandler contentHandler = new SAXXmlContentHandler();

        try {
            InputStream in = context.getAssets().open("vpnschool.xml");
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            parser.parse(in, contentHandler);
            in.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return contentHandler.getServices();
    }

    /**
     * 1.根据有关的CA证书的名字：strongswanCert.der
     * 2.使用AssetManager获取这个启动资源，以IO流形式读入
     * 3.通过KeyChain.createInstallIntent()传入证书的编码数据进行安装
     *
     * @throws CertificateException
     */
    public void LoadCa() throws CertificateException {
        //证书的路径，我把证书放在了自己构建的www目录中
        String fileName = "www/" + "strongswanCert" + ".der";
        // The display name given to the installer for the certificate.
        String certName = "VPN证书";

        InputStream inStream = null;
        CertificateFactory certFactory = null;
        try {
            certFactory = CertificateFactory.getInstance("X.509");
            inStream = getResources().getAssets().open(fileName);
            // The asset must hold a DER-encoded X.509 certificate; its signature algorithm name is
            // only logged.
            X509Certificate cer = (X509Certificate) certFactory.generateCertificate(inStream);
            String name = cer.getSigAlgName();
            Log.i("TAG", "name->" + name);
            Intent installIntent = KeyChain.createInstallIntent();//KeyChain新类直接安装数字证书
            // The installer receives the certificate's encoded bytes and the display name, and the
            // system's install screen then asks the user to confirm.
            installIntent.putExtra(KeyChain.EXTRA_CERTIFICATE, cer.getEncoded());
            installIntent.putExtra(KeyChain.EXTRA_NAME, certName);
            startActivity(installIntent);
            inStream.close();
        } catch (CertificateException e) {
            // Read or parse failures are printed, and no install screen opens.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Holds one code-and-text pair read from an error element in errortext.xml.
     */
    public class ErrorText{
        private String code;
        private String text;

        public  String getCode() {
            return code;
        }


        public void setCode( String code) {
            this.code = code;
        }


        public  String getText() {
            return text;
        }


        public void setText( String text) {
            this.text = text;
        }

    }

    /**
     * SAX handler for errortext.xml that expects "error" elements with "key" and "string"
     * children. An opening error tag starts a new ErrorText. Text inside key or string sets its
     * code or text, and a closing error tag adds it to the list.
     */
    public class SAXerrortext extends DefaultHandler{
        private List<ErrorText> list_errors = new ArrayList<>();
        private ErrorText errorhelp;

        //当前标签
        private String currentTag;

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();

        }

        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
        }

        //当扫描到开始标签时执行

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            // The current tag decides in characters whether text is a code, a display text or
            // ignored.
            currentTag=qName;

            if(currentTag.equals("error")){
                errorhelp=new ErrorText();
            }
        }


        //当扫描到结束标签时执行
        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            super.endElement(uri, localName, qName);
            // Each completed entry is added once, at its closing tag, and the working object is
            // cleared for the next one.
            if(qName.equals("error")){
                list_errors.add(errorhelp);
                errorhelp=null;
            }
            // Cleared at every closing tag, so whitespace between elements is not taken as a code
            // or text.
            currentTag=null;
        }


        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            super.characters(ch, start, length);

            // characters also fires for text outside any open tag, which is skipped while
            // currentTag is null.
            if(currentTag!=null)
            {
                if(currentTag.equals("key")){
                    String code = new String(ch,start,length);
                    errorhelp.setCode(code);
                }
                else if(currentTag.equals("string")){
                    String content = new String(ch,start,length);
                    errorhelp.setText(content);
                }
            }
        }

        /**
         * Returns the handler's own list, in document order, after parse has finished.
         */
        public List<ErrorText> getList_errors() {
            return list_errors;
        }

    }
}
