/*
 * Shows a QR code that lets another device pass portal login details to this phone, then logs in
 * with them. On creation the fragment posts the Wi-Fi MAC, the IP, a timestamp and an HMAC-SHA1
 * signature in a background task. The reply's url and session id are drawn as a 180x180 bitmap,
 * and the session id and token are kept in static fields. Once the image is set, a second
 * background task waits on the service for the scan status. Both tasks report through qrHandler as
 * Message codes. A successful scan yields an AES-encrypted "user$pass" string, which is decrypted,
 * split and handed to PortalAndroidClient.connect. The login result then returns through callback
 * and myHandler, which swaps in BroadbandFragment or shows an error dialog.
 */
package com.seltevo.netkeeper.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.seltevo.netkeeper.Config;
import com.seltevo.netkeeper.PortalAndroidClient;
import com.seltevo.netkeeper.R;
import com.seltevo.netkeeper.activitys.HelpActivity;
import com.seltevo.netkeeper.activitys.TabActivity;
import com.seltevo.netkeeper.log.LogActivity;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QrcodeFragment extends Fragment {

	private static final Logger logger = LoggerFactory.getLogger(LoginFragment.class);
	private ImageView iv_qrcode;
	private TextView tv_QrChoose;
	/**
	 * The running scan-status task, kept so the switch-to-login link can cancel it; replaced each
	 * time a new poll starts.
	 */
	private IsScan isScan = null;
	PortalAndroidClient client = PortalAndroidClient.getInstance();
	private static Call call = null;
	/**
	 * Static credentials written by splitCredentials and read by callConnect; being static, they
	 * are shared by every instance of the fragment.
	 */
	static String user = "";
	static String pass = "";

	/**
	 * Session values stored by parseJson; every IsScan built by qrHandler is given the current
	 * values of these two fields.
	 */
	private static String sessionid = null;
	private static String token = null;
	/**
	 * Set by createQrcodeImage only after a bitmap is actually shown; qrHandler clears it as it
	 * starts a poll, so a QRCODE_WHAT_OK whose image failed to encode starts no status task.
	 */
	private static boolean isSetView = false;
	/**
	 * Message.what codes for qrHandler; the values must stay distinct, since the handler
	 * dispatches on them with an if-else chain.
	 */
	public static final int QRCODE_WHAT_OK = 0;
	public static final int ASK_WHAT_SCAN = 1;
	public static final int ASK_WHAT_INVALID = 2;
	public static final int ASK_WHAT_FAILSCAN = 3;
	public static final int ASK_WHAT_SCANONE = 5;
	public static final int CONNECT_FAIL = 4;
	/**
	 * aesDecrypt returns null for any key whose length is not 16, so this key's length must stay
	 * 16.
	 */
	private static final String SCAN_KEY = "1234567890123456";
	/**
	 * MAC read in callCreateQr and handed to each IsScan built by qrHandler.
	 */
	private String myMac = null;

	/**
	 * Runs on the main thread for both background tasks' results; every branch but SCANONE's retry
	 * first cancels the loading dialog, then shows the QR code, connects, or shows a retry dialog.
	 */
	private Handler qrHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == QRCODE_WHAT_OK) {
				String qrurl = msg.getData().getString("qrurl");
				createQrcodeImage(qrurl);
				if (progressDialog != null) {
					progressDialog.cancel();
				}
				if (isSetView) {
					isSetView = false;
					isScan = new IsScan(myMac, sessionid, token);
					isScan.execute();
				}
			} else if (msg.what == ASK_WHAT_SCAN) {

				// The full status JSON saved by IsScan; its "entryptData" field holds Base64 AES
				// ciphertext that decrypts to "user$pass".
				String json = msg.getData().getString("scansuccess");
				try {
					JSONObject jsonObject = new JSONObject(json);
					String data = jsonObject.getString("entryptData");
					String scanInfo = aesDecrypt(data, SCAN_KEY);
					splitCredentials(scanInfo);

					if (progressDialog != null) {
						progressDialog.cancel();
					}
					callConnect();
				} catch (Exception e) {
					logger.error(e.toString());
				}

			} else if (msg.what == ASK_WHAT_FAILSCAN) {
				if (progressDialog != null) {
					progressDialog.cancel();
				}
				scanTip("扫描失败！");
			} else if (msg.what == ASK_WHAT_INVALID) {
				if (progressDialog != null) {
					progressDialog.cancel();
				}
				scanTip("该二维码已过期！");
			} else if (msg.what == CONNECT_FAIL) {
				if (progressDialog != null) {
					progressDialog.cancel();
				}
				scanTip("请求失败！");
			} else if (msg.what == ASK_WHAT_SCANONE) {
				if (progressDialog != null) {
					progressDialog.cancel();
				}
				// SCANONE means the status reply had an empty token; a fresh task polls again with
				// the same MAC, session id and token.
				isScan = new IsScan(myMac, sessionid, token);
				isScan.execute();
			}
		}
	};

	/**
	 * Configures the shared PortalAndroidClient with TabActivity's callbacks, IP and MAC, and the
	 * scanned credentials, then starts connect(10, callback); the null check passes for empty
	 * strings, which splitCredentials leaves when no '$' is found.
	 */
	private void callConnect() {
		if (user != null && pass != null) {
			TabActivity tabActivity = (TabActivity) getActivity();
			client.setSaveCallBack(tabActivity.saveCallBack);
			client.setStateCallBack(tabActivity.callback);
			client.setIp(tabActivity.getLocalIpAddress());
			client.setMac(tabActivity.getWifiMacAddress());
			client.setcredentials(user, pass);
			client.connect(10, callback);
			iv_qrcode.setEnabled(false);
		}
	}

	/**
	 * The what value here is a LoginResult ordinal, not one of the QRCODE/ASK codes, so these
	 * messages go to myHandler rather than qrHandler, which keeps the UI work on the main thread.
	 */
	PortalAndroidClient.ResultCallBack callback = new PortalAndroidClient.ResultCallBack() {
		@Override
		public void call(PortalAndroidClient.LoginResult result, int errcode, String description) {
			final Message message = new Message();
			message.what = result.ordinal();

			Bundle data = new Bundle();
			data.putInt("errcode", errcode);
			data.putString("description", description);
			message.setData(data);

			myHandler.sendMessage(message);
		}
	};

	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			// Turns the ordinal back into the enum; only LOGIN_END acts, with errcode 0 meaning
			// success and any other value opening the failure dialog.
			PortalAndroidClient.LoginResult result = PortalAndroidClient.LoginResult.values()[msg.what];
			int errcode = msg.getData().getInt("errcode");
			logger.error("handleMessage____" + result.name() + ":" + errcode);
			switch (result) {
			case LOGIN_END:
				if (errcode == 0) {
					connectSuccess();
				} else {
					connectFailure(errcode);
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Marks the hosting activity's intent as online and replaces the fg_Qrcode container with
	 * BroadbandFragment.
	 */
	private void connectSuccess() {

		TabActivity tabActivity = (TabActivity) getActivity();
		tabActivity.getIntent().putExtra("EXTRA_ISONLINE", "true");
		FragmentManager fm = tabActivity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.fg_Qrcode, new BroadbandFragment(), null);
		ft.commit();
	}

	ProgressDialog mProgressDialog;
	/**
	 * The "getting QR code" dialog built in onCreateView; qrHandler cancels it, and scanTip's
	 * retry shows it again.
	 */
	ProgressDialog progressDialog;
	/**
	 * Holds the failure dialog currently shown by connectFailure or scanTip; their click listeners
	 * cancel whichever was assigned last.
	 */
	AlertDialog alertDialog_loginfailuer;

	/**
	 * Client of the latest IsScan, kept so tv_QrChoose can abort its pending request through
	 * dispatcher().cancelAll().
	 */
	OkHttpClient okHttpClient = null;

	/**
	 * Picks the error code and text for the dialog. With vpn_pppoe_flag false, err 3 shows code
	 * "103" and the wrong-credentials text, err 5 shows "105", and err 2 keeps "2" but hides the
	 * code line and relabels help as install. With the flag true, the text comes from
	 * LoginFragment.errortext_map, keyed by err as a decimal string, e.g. "7".
	 */
	private void connectFailure(int err) {

		if (mProgressDialog != null) {
			mProgressDialog.cancel();
		}

		String errorstr = "" + err;
		String errString = null;
		if (Config.vpn_pppoe_flag == false) {
			if (err == 1) {
				errorstr = "101";
				errString = "账号密码不正确";
			} else if (err == 5) {
				errorstr = "105";
				errString = "访问不到服务器";
			} else if (err == 2) {
				errString = "使用本客户端需要安装数字证书，安装完成后验证手机锁屏密码以确保程序能够正常运行。";
			} else if (err == 3) {
				errorstr = "103";
				errString = "账号密码不正确";
			} else if (err == 4) {
				errorstr = "104";
				errString = "访问不到服务器";
			}
		} else {
			if (LoginFragment.errortext_map != null && LoginFragment.errortext_map.size() > 0) {

				errString = LoginFragment.errortext_map.get(String.valueOf(err));
				if (errString == null || errString.isEmpty()) {
					logger.error("errString is invalid__" + err);
				}
			} else {
				logger.error("errortext_map is invalid");
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.loginfailuretitle, null);

		TextView title2 = (TextView) view.findViewById(R.id.failure_title2);

		// When no text is found, both title views keep whatever the layout defines.
		if (errString != null && !errString.isEmpty()) {
			TextView title3 = (TextView) view.findViewById(R.id.failure_title3);

			title2.setText("错误号：" + errorstr);
			title3.setText(errString);
		}

		if (Config.vpn_pppoe_flag == false) {
			if (err == 2) {

				TextView tv = (TextView) view.findViewById(R.id.help);
				title2.setVisibility(View.INVISIBLE);
				tv.setText("安装");
			}
		}

		LinearLayout item2 = (LinearLayout) view.findViewById(R.id.failure_item2);
		LinearLayout item3 = (LinearLayout) view.findViewById(R.id.failure_item3);

		item2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				alertDialog_loginfailuer.cancel();
			}
		});

		item3.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				alertDialog_loginfailuer.cancel();
				try {
					// item3 opens HelpActivity with EXTRA_HELPCODE set to err, except for err 2 on
					// the non-pppoe path, where it only closes the dialog.
					if (Config.vpn_pppoe_flag == true || err != 2) {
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

		builder.setView(view);
		builder.setCancelable(false);
		alertDialog_loginfailuer = builder.create();
		alertDialog_loginfailuer.show();
	}

	// Splits the decrypted "user$pass" string at its first "$" into the static credentials
	private void splitCredentials(String str) {

		logger.error("into splitCredentials");
		// Reset first so input without '$' leaves both empty; only the first '$' splits, e.g.
		// "ab$c$d" gives user "ab" and pass "c$d".
		user = "";
		pass = "";
		char[] data = str.toCharArray();
		for (int i = 0; i < str.length(); i++) {
			if (data[i] == '$') {
				for (int j = 0; j < i; j++) {
					user = user + data[j];
				}
				for (int j = (i + 1); j < str.length(); j++) {
					pass = pass + data[j];
				}
				break;
			}
		}
		logger.error("user=" + user);
	}

	/**
	 * Shows a non-cancelable failure dialog with the given reason. Its item3 retries by showing
	 * the loading dialog and requesting a new QR code; when LOGSDISPLAY_SWITCH is on, a layout
	 * with a fourth item that opens LogActivity is used.
	 */
	private void scanTip(String reson) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = null;

		if (Config.LOGSDISPLAY_SWITCH) {
			view = inflater.inflate(R.layout.loginfailuretitle2, null);
		} else {
			view = inflater.inflate(R.layout.loginfailuretitle, null);
		}

		TextView title2 = (TextView) view.findViewById(R.id.failure_title2);
		TextView title3 = (TextView) view.findViewById(R.id.failure_title3);
		TextView help = (TextView) view.findViewById(R.id.help);
		LinearLayout item2 = (LinearLayout) view.findViewById(R.id.failure_item2);
		LinearLayout item3 = (LinearLayout) view.findViewById(R.id.failure_item3);
		title2.setVisibility(View.INVISIBLE);
		title3.setText(reson);
		help.setText("重新获取");
		item2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				alertDialog_loginfailuer.cancel();
			}
		});
		item3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				alertDialog_loginfailuer.cancel();
				progressDialog.show();
				callCreateQr();
			}
		});

		if (Config.LOGSDISPLAY_SWITCH) {
			view.findViewById(R.id.failure_item4).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					alertDialog_loginfailuer.cancel();
					Intent logIntent = new Intent(getActivity(), LogActivity.class);
					startActivity(logIntent);
				}
			});
		}

		builder.setView(view);
		builder.setCancelable(false);
		alertDialog_loginfailuer = builder.create();
		alertDialog_loginfailuer.show();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		// The loading dialog is shown before the first request and stays up until qrHandler
		// receives any result.
		View view = inflater.inflate(R.layout.fragment_qrcode, container, false);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle("获取二维码");
		progressDialog.setMessage("正在获取中，请耐心等待......");
		progressDialog.setCancelable(false);
		progressDialog.show();

		iv_qrcode = (ImageView) view.findViewById(R.id.iv_qrcode);
		tv_QrChoose = (TextView) view.findViewById(R.id.tv_QrChoose);

		callCreateQr();


		tv_QrChoose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stops the in-flight status request and its task before swapping in
				// LoginFragment; the link is then disabled so a second tap cannot commit another
				// replace.
				if (okHttpClient != null) {
					logger.error("cancel all.");
					okHttpClient.dispatcher().cancelAll();
					logger.error("cancel all.");
					okHttpClient = null;
				}
				if (isScan != null) {
					isScan.cancel(true);
					isScan = null;
				}
				TabActivity tabActivity = (TabActivity) getActivity();

				FragmentManager fm = tabActivity.getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.fg_login_qr, new LoginFragment(), null);
				ft.commit();
				tv_QrChoose.setEnabled(false);
			}
		});
		return view;
	}

	private void callCreateQr() {
		// Each call reads the MAC and IP fresh from TabActivity and starts a new CreateQrcode, so
		// a retry gets a new session.
		myMac = ((TabActivity) (getActivity())).getWifiMacAddress();

		logger.error("mac=" + myMac);

		CreateQrcode createQrcode = new CreateQrcode(((TabActivity) (getActivity())).getWifiMacAddress(),
				((TabActivity) (getActivity())).getLocalIpAddress());
		createQrcode.execute();
	}

	/**
	 * Requests a new QR session off the main thread and turns the reply into a QRCODE_WHAT_OK or
	 * CONNECT_FAIL message for qrHandler.
	 */
	public class CreateQrcode extends AsyncTask<Void, Void, String> {
		private String mac;
		private String ip;

		public CreateQrcode(String mac, String ip) {
			this.mac = mac;
			this.ip = ip;
		}

		@Override
		protected String doInBackground(Void... voids) {
			String key = "test";
			String url = "http://qr.portal.example:8080/sessions";

			try {
				long currentTime = System.currentTimeMillis();
				String oriStr = mac + "$portal$" + ip + "$" + String.valueOf(currentTime);
				String sha1 = hmacSha1(oriStr, key);
				OkHttpClient okHttpClient = new OkHttpClient();
				FormBody.Builder builder = new FormBody.Builder();
				FormBody formBody = builder.add("type", "getQrcode").add("strMAC", mac).add("dialType", "portal")
						.add("ip", ip).add("timestamp", String.valueOf(currentTime)).add("signature", sha1).build();
				Request request = new Request.Builder().url(url).post(formBody).build();
				Response response = okHttpClient.newCall(request).execute();

				// A non-2xx reply returns null, which onPostExecute reports as CONNECT_FAIL.
				if (!response.isSuccessful()) {
					response.body().close();
					logger.error("post unsuccess response--->" + response);
					return null;
				} else {

					logger.error("post success response--->" + response);
					String json = response.body().string();
					response.body().close();
					logger.error("post success json--->" + json);
					return json;
				}
			} catch (SocketTimeoutException ste) {
				logger.error("SocketTimeoutException--->" + ste.toString());
			} catch (ConnectException ce) {
				logger.error("ConnectException--->" + ce.toString());
			} catch (IOException io) {
				logger.error("IOException--->" + io.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(String json_url) {
			logger.error("post onPostExecute s------>" + json_url);
			// A missing body and a rejected or unparsable reply both end as CONNECT_FAIL.
			if (json_url != null) {
				String qrurl = parseJson(json_url);
				if (qrurl != null) {
					Message message = new Message();
					message.what = QRCODE_WHAT_OK;
					Bundle bundle = new Bundle();
					bundle.putString("qrurl", qrurl);
					message.setData(bundle);
					qrHandler.sendMessage(message);
				} else {
					Message message = new Message();
					message.what = CONNECT_FAIL;
					qrHandler.sendMessage(message);
				}
			} else {
				Message message = new Message();
				message.what = CONNECT_FAIL;
				qrHandler.sendMessage(message);
			}
		}
	}

	/**
	 * Returns the HMAC-SHA1 of value as lowercase hex; the 20-byte digest gives 40 characters, and
	 * both strings are turned into bytes with the platform default charset.
	 */
	static String hmacSha1(String value, String key) {
		StringBuilder builder = null;
		try {
			byte[] keyBytes = key.getBytes();
			SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");

			Mac mac = Mac.getInstance("HmacSHA1");

			mac.init(signingKey);

			byte[] rawHmac = mac.doFinal(value.getBytes());

			builder = new StringBuilder();
			for (byte b : rawHmac) {
				builder.append(byteToHex(b));
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		return builder.toString();
	}

	/**
	 * The unsigned shift then mask keeps the high nibble free of sign bits, e.g. byte -86 (0xAA)
	 * gives "a" then "a".
	 */
	private static String byteToHex(byte b) {
		char[] Digit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		char[] ob = new char[2];
		ob[0] = Digit[(b >>> 4) & 0X0F];
		ob[1] = Digit[b & 0X0F];
		return new String(ob);
	}

	/**
	 * Accepts the reply only when success is "1" and checkMessage matches the expected text. It
	 * stores the session id and token as a side effect, and returns url + "$$" + sessionid as the
	 * QR content, e.g. "u$$s". A missing key throws JSONException and yields null.
	 */
	private String parseJson(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			if (obj.getString("success").equals("1")) {
				if (obj.getString("checkMessage").equals("通过")) {
					String url = obj.getString("url");
					sessionid = obj.getString("sessionid");
					token = obj.getString("token");

					logger.error("CREATE QRCODE url is---->" + url);
					logger.error("CREATE QRCODE sessionid is---->" + sessionid);
					logger.error("CREATE QRCODE token is---->" + token);
					return (url + "$$" + sessionid);
				}
			}
		} catch (JSONException e) {
			logger.error("parseJson JSONException  :" + e.toString());
			return null;
		}
		return null;
	}

	/**
	 * Encodes the text as a UTF-8 QR matrix and copies it row-major into ARGB pixels, black for
	 * set modules; e.g. module (x=5, y=2) lands at index 2*180+5 = 365.
	 */
	private void createQrcodeImage(String url) {
		try {
			if (url == null || "".equals(url) || url.length() < 1) {
				return;
			}
			Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			BitMatrix bitMatrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 180, 180, hints);
			int[] pixels = new int[180 * 180];
			for (int y = 0; y < 180; y++) {
				for (int x = 0; x < 180; x++) {
					if (bitMatrix.get(x, y)) {
						pixels[y * 180 + x] = 0xff000000;
					} else {
						pixels[y * 180 + x] = 0xffffffff;
					}
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, 180, 0, 0, 180, 180);
			iv_qrcode.setImageBitmap(bitmap);
			isSetView = true;
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decrypts Base64 AES/ECB/PKCS5 ciphertext with the key's UTF-8 bytes; a bad key length,
	 * Base64 error or padding failure returns null instead of throwing.
	 */
	public static String aesDecrypt(String sSrc, String sKey) {
		try {
			if (sKey == null) {
				logger.error("Key为空null");
				return null;
			}
			if (sKey.length() != 16) {
				logger.error("Key长度不是16位");
				return null;
			}
			byte[] raw = sKey.getBytes("utf-8");
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			byte[] encrypted1 = Base64.decode(sSrc, Base64.DEFAULT);
			try {
				byte[] original = cipher.doFinal(encrypted1);
				return new String(original, "utf-8");
			} catch (Exception e) {
				logger.error("Exception e--->" + e.toString());
				return null;
			}
		} catch (Exception ex) {
			logger.error("Exception ex--->" + ex.toString());
			return null;
		}

	}

	/**
	 * Waits for the server to report what happened to the shown QR code, and maps the reply to one
	 * qrHandler code.
	 */
	private class IsScan extends AsyncTask<Void, Void, Integer> {
		private String strMac = null;
		private String sessionid = null;
		private String token = null;
		private String getjson = null;

		public IsScan(String mac, String seid, String tk) {
			this.strMac = mac;
			this.sessionid = seid;
			this.token = tk;
		}

		@Override
		protected Integer doInBackground(Void... voids) {
			Integer result = null;
			String url = "http://qr.portal.example:8080/sessions" + sessionid + "?type=checkQrcode&strMAC=" + strMac
					+ "&sessionid=" + sessionid + "&token=" + token;
			// A 5-second connect timeout with a one-hour read timeout lets the GET stay open until
			// the scan status arrives; the client goes in the fragment field so it can be
			// cancelled.
			okHttpClient = new OkHttpClient().newBuilder().connectTimeout(5L, TimeUnit.SECONDS)
					.readTimeout(1, TimeUnit.HOURS).build();
			Request request = new Request.Builder().url(url).get().build();
			try {
				call = okHttpClient.newCall(request);
				logger.error("call ");
				Response response = okHttpClient.newCall(request).execute();
				logger.error("call is :" + call);
				if (response.isSuccessful()) {
					logger.error("get success response is : " + response);
					String json = response.body().string();
					getjson = json;
					logger.error("get if scan response successful  json--->" + json);
					// A 2xx body is parsed only if it contains all four marker substrings. An
					// empty token then means SCANONE, and success "1", "2" or "3" means SCAN,
					// FAILSCAN or INVALID. Any other value leaves result null.
					if (json.contains("sessionid") && json.contains("truncated")
							&& json.contains("created_at") && json.contains("token")) {
						try {
							JSONObject obj = new JSONObject(json);
							if (obj.getString("token").equals("")) {
								result = ASK_WHAT_SCANONE;
							} else {
								if (obj.getString("success").equals("1")) {
									result = ASK_WHAT_SCAN;
								} else if (obj.getString("success").equals("2")) {
									result = ASK_WHAT_FAILSCAN;
								} else if (obj.getString("success").equals("3")) {
									result = ASK_WHAT_INVALID;
								}
							}
						} catch (JSONException e) {
							logger.error("EXCEPTION =" + e.toString());
						}
					}
				} else {
					logger.error("get unsuccess response is : " + response);
					// A non-2xx body is still parsed for the same success codes, but without the
					// marker or token checks.
					String json = response.body().string();
					logger.error("get response Unsuccessful json--->" + json);
					if (json != null && !json.equals("")) {
						try {
							JSONObject obj = new JSONObject(json);
							if (obj.getString("success").equals("1")) {
								result = ASK_WHAT_SCAN;
							} else if (obj.getString("success").equals("2")) {
								result = ASK_WHAT_FAILSCAN;
							} else if (obj.getString("success").equals("3")) {
								result = ASK_WHAT_INVALID;
							}
						} catch (JSONException e) {
							logger.error("EXCEPTION =" + e.toString());
						}
					}
				}
			} catch (SocketTimeoutException s) {
				logger.error("is scan qrcode SocketTimeoutException--->" + s.toString());
			} catch (IOException io) {
				logger.error("is scan qrcode IOException--->" + io.toString());
			}

			// A null result, from a timeout, I/O error, cancel or unknown reply, is reported as
			// CONNECT_FAIL.
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result != null) {
				Message message = new Message();
				if (result == ASK_WHAT_SCAN) {
					message.what = ASK_WHAT_SCAN;
					Bundle bundle = new Bundle();
					// The saved JSON goes along with SCAN so qrHandler can decrypt the credentials
					// from it.
					bundle.putString("scansuccess", getjson);
					message.setData(bundle);
					qrHandler.sendMessage(message);
				} else if (result == ASK_WHAT_INVALID) {
					message.what = ASK_WHAT_INVALID;
					qrHandler.sendMessage(message);
				} else if (result == ASK_WHAT_FAILSCAN) {
					message.what = ASK_WHAT_FAILSCAN;
					qrHandler.sendMessage(message);
				} else if (result == ASK_WHAT_SCANONE) {
					message.what = ASK_WHAT_SCANONE;
					qrHandler.sendMessage(message);
				}
			} else {
				Message message = new Message();
				message.what = CONNECT_FAIL;
				qrHandler.sendMessage(message);
			}
		}
	}

}
