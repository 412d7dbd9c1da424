/*
 * Shows a list of news items for an area code. It uses the private file "news" when that file
 * holds text and was modified less than an hour ago; otherwise GetNewsAsyncTask fetches the items
 * with a POST request. The task's onPostExecute sorts the result into one of three message codes
 * for mHandler. The handler then saves fresh JSON to the file, parses it into list_news with
 * jsonAnalysis and binds a NewsAdapter, or falls back to the cached file when nothing was read.
 * Tapping a row stores its id as read in the "ISREAD" preferences, which the adapter checks when
 * coloring titles, and opens NewsContentActivity while finishing this screen.
 */
package com.seltevo.netkeeper.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seltevo.netkeeper.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends Activity {

	private LinearLayout mNews_Llback;
	private ListView lv_inform;
	/**
	 * jsonAnalysis appends to this list and returns this same object, so the adapters built here
	 * and the click listener index one list and positions match the ListView. Nothing clears it,
	 * so each parse on this instance adds to what is already there.
	 */
	private List<News> list_news = new ArrayList<NewsActivity.News>();//所有的新闻实体类---初始
	protected static final String TAG = "NK_NewsActivity";
	/**
	 * Set only by jsonAnalysis when Errno is non-zero; GetNewsAsyncTask reads it for the NO_NEWS
	 * toast.
	 */
	private String errmsg;

	/**
	 * Message codes from GetNewsAsyncTask.onPostExecute: NO_JSON when no response body was read,
	 * NO_NEWS when the body parses to null or an empty list, and HAS_NEWS otherwise.
	 */
	public static final int HAS_NEWS = 2;
	public static final int NO_NEWS = 1;
	public static final int NO_JSON = 0;
	
	/**
	 * Created with the activity on the main thread, so it is bound to the main looper and its
	 * branches can update views directly.
	 */
	Handler mHandler=new Handler(){//处理来自异步任务发来的消息
		public void handleMessage(Message msg) {
			// Falls back to the cached file so a failed fetch still shows the last saved news;
			// readFileData returns "" when the file is missing.
			if (msg.what == NO_JSON) {// 没获取到新闻（无网络或服务器没有数据）
				//读文件
				
				String s=readFileData();
				if (s!=null || !s.equals("")) {
					// 读文件并显示
					//解析
					
					jsonAnalysis(s);
					//显示listview
					NewsAdapter newsAdapter=new NewsAdapter(NewsActivity.this, list_news);
					lv_inform.setAdapter(newsAdapter);
				}				
								
				// Holds the exception text or "获取失败" set in doInBackground.
				String back_Sign = msg.getData().getString("back_Sign");
				Toast.makeText(NewsActivity.this, back_Sign, Toast.LENGTH_SHORT)
						.show();
			}
			if (msg.what == NO_NEWS) {// 没有新闻数据
				String back_Sign = msg.getData().getString("back_Sign");
				Toast.makeText(NewsActivity.this, back_Sign, Toast.LENGTH_SHORT)
						.show();
			}
			if (msg.what == HAS_NEWS) {// 有新闻数据
				String json = msg.getData().getString("json");
				Log.d(TAG, "NewsActivity handler's json");
				//写入本地
				saveToFile(json);
				//解析
				list_news=jsonAnalysis(json);
				//显示listview
				NewsAdapter newsAdapter=new NewsAdapter(NewsActivity.this, list_news);
				lv_inform.setAdapter(newsAdapter);
			}	
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		
		// Freshness is judged by the modification time of the "news" file.
		File file=new File(getFilesDir(), "news");
		// lastModified returns 0 for a missing file, so the elapsed time is huge and the fetch
		// branch runs.
		long lastTime=file.lastModified();	//		上一次更新本地数据的时间
		long systemTime=System.currentTimeMillis();//	当前时间
		
		initViews();
		String areaCode=getIntent().getStringExtra("areaCode");
		
		if (areaCode != null && !areaCode.equals("")) {
			
			
			String resultData=readFileData();
			// readFileData never returns null, so this reduces to two tests: the cached text is
			// non-empty and (systemTime-lastTime)/1000 is under 3600. For example, a file saved 30
			// minutes ago gives 1800 and is parsed; one saved 61 minutes ago gives 3660 and the
			// task fetches.
			if ((resultData==null && resultData.equals("")||
					(systemTime-lastTime)/1000<(60*60)) && resultData!=null && !resultData.equals("")) {
			 if((resultData!=null || !resultData.equals("")) && 
					(systemTime-lastTime)/1000<((60*60))){
				//两个条件都满足时，用本地数据
				
					List<News> newses=jsonAnalysis(resultData);
					NewsAdapter newsAdapter=new NewsAdapter(this, newses);
					lv_inform.setAdapter(newsAdapter);
				
				}
			} else {
				//本地没有数据（第一次运行），或者超过一个小时，访问服务器
				
						GetNewsAsyncTask getNewsAsyncTask = new GetNewsAsyncTask(
								mHandler, areaCode, 0);
						// This call always sends MsgId 0. The result arrives later through
						// mHandler, not in this method.
						getNewsAsyncTask.execute();
			}
		} else {
			// Nothing is loaded in this case and the list stays empty.
			Toast.makeText(this, "未设置校区信息", Toast.LENGTH_LONG).show();
		}

		addListener();
	}

	private void initViews() {
		mNews_Llback = (LinearLayout) findViewById(R.id.mNews_Llback);
		lv_inform = (ListView) findViewById(R.id.lv_inform);
	}

	private void addListener() {
		mNews_Llback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		lv_inform.setOnItemClickListener(new AdapterView.OnItemClickListener() {// 列表项点击事件

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						//保存列表项并设置为已读
						SharedPreferences sp=getSharedPreferences("ISREAD", MODE_PRIVATE);
						SharedPreferences.Editor editor=sp.edit();
						// The key is the id as a string, so id 42 is stored as "42";
						// NewsAdapter.getView reads the same key to grey the title. commit writes
						// synchronously, so the flag is stored before the screen changes.
						editor.putBoolean(list_news.get(position).getId()+"", true);	
						editor.commit();
						 
						 Intent intent=new Intent();
						 Bundle bundle=new Bundle();
						bundle.putString("title",list_news.get(position).getTitle());
						bundle.putString("time",list_news.get(position).getCreated_at());
						bundle.putString("content",list_news.get(position).getText());
						// NewsContentActivity reads these three strings from the "news" bundle
						// extra.
						intent.putExtra("news", bundle);				
						intent.setClass(NewsActivity.this, NewsContentActivity.class);
						startActivity(intent);
						
						// NewsContentActivity's back action starts a new NewsActivity rather than
						// returning here, so this instance is not kept.
						finish();

					}
				});
	}
	
	/**
	 * Appends the parsed items to list_news and returns that field, so an empty "msgs" array
	 * returns the list unchanged. Returns null when the JSON is malformed, a key is missing,
	 * RespType is not "PhoneConfigResp", or Errno is non-zero. A non-zero Errno also keeps
	 * "Errno:Errmsg" in errmsg.
	 */
	public List<News> jsonAnalysis(String json) {
		
		try {
			JSONObject jsonObject=new JSONObject(json);
			// A missing RespType or Errno key throws JSONException here, which ends in the null
			// return.
			if (jsonObject.getString("RespType").equals("PhoneConfigResp") &&  jsonObject.getInt("Errno")==0) {
									
				//json解析
				JSONArray jsonArray=jsonObject.getJSONArray("msgs");
				if (jsonArray.length()!=0) {
					
				
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonItem=jsonArray.getJSONObject(i);//每一个新闻
						News news=new News();
						
						news.setId(jsonItem.getInt("id"));
						news.setTitle(jsonItem.getString("title"));
						news.setText(jsonItem.getString("text"));
						news.setCreated_at(jsonItem.getString("created_at"));
						
						// Items are appended in array order, so list positions follow the order
						// the server sent.
						list_news.add(news);
					}
				}
				return list_news;
									
			}else if (jsonObject.getString("RespType").equals("PhoneConfigResp") &&  jsonObject.getInt("Errno")!=0) {
	
				int Errno=jsonObject.getInt("Errno");//errno
				String Errmsg=jsonObject.getString("Errmsg");//Errmsg	
				// GetNewsAsyncTask parses with an activity that is not shown: the message it sends
				// carries this text to the screen's toast.
				errmsg = Errno+":"+Errmsg;
				
			}
			
		} catch (JSONException e) {
			Log.d(TAG, "jsonAnalysis JSONException:" + e.toString());
		}
		return null;
		
	}
	
    @Override
    public void onBackPressed() {
    	
    		super.onBackPressed();
    	
    }

	/*
	 * 将新闻保存到类中
	 */
	public class News {
		/**
		 * Used as the read-flag key in the "ISREAD" preferences.
		 */
		private int id;
		private String title;
		private String text;
		private String created_at;
		public News(){}
		public News(int id, String title, String text, String created_at) {
			super();
			this.id = id;
			this.title = title;
			this.text = text;
			this.created_at = created_at;
		}
		public void setId(int id) {
			this.id = id;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public void setText(String text) {
			this.text = text;
		}
		public void setCreated_at(String created_at) {
			this.created_at = created_at;
		}
		public int getId() {
			return id;
		}
		public String getTitle() {
			return title;
		}
		public String getText() {
			return text;
		}
		public String getCreated_at() {
			return created_at;
		}
		
		
		
	}
	
	/*
	 * 获取新闻及解析数据的方法
	 */
	public static class GetNewsAsyncTask extends
			AsyncTask<Void, Void, String> {
		/**
		 * Every outcome of the task is delivered through this handler as a Message.
		 */
		private Handler mHandler;
		private String areaCode = null;
		/**
		 * Sent as MsgId in the request body.
		 */
		private int id = 0;
		private URL url;
		private HttpURLConnection httpURLConnection;
		private DataOutputStream dataOutputStream;
		private InputStream inputStream;
		private String encode;
		private byte[] data;
		/**
		 * Failure text for the toast; it stays null unless an exception was caught or a stream was
		 * missing.
		 */
		private String back_Sign = null;
		private String json;
		
		public GetNewsAsyncTask(Handler mHandler, String areaCode, int id) {

			this.mHandler = mHandler;
			this.areaCode = areaCode;
			this.id = id;
		}

	

		@Override
		protected String doInBackground(Void... params) {
			try {
				url = new URL("http://203.0.113.34:8088/netkeeper3/phoneconfig.action");

				httpURLConnection = (HttpURLConnection) url.openConnection();
				// 设置连接属性
				httpURLConnection.setDoOutput(true);// 使用 URL 连接进行输出
				httpURLConnection.setDoInput(true);// 使用 URL 连接进行输入
				httpURLConnection.setReadTimeout(5000);// 设置读取超时为5000毫秒
				httpURLConnection.setConnectTimeout(5000);// 设置连接超时为5000毫秒
				httpURLConnection.setUseCaches(false);// 忽略缓存
				httpURLConnection.setRequestMethod("POST");// 设置URL请求方法
				httpURLConnection.connect();// 建立与远程对象的实际连接

				// 得到httpURLConnection的输出流
				dataOutputStream = new DataOutputStream(
						httpURLConnection.getOutputStream());
				// The whole JSON text is URL-encoded and written as the raw body, with no form
				// field name. The encoded text is ASCII, so writeBytes, which keeps only the low
				// byte of each char, loses nothing.
				encode = URLEncoder
						.encode("{\"ReqType\":\"PhoneConfigReq\",\"User\":\"demouser\",\"AreaCode\":\""
								+ areaCode + "\",\"MsgId\":\"" + id + "\"}",
								"UTF-8");
				dataOutputStream.writeBytes(encode);

				// 得到输入流
				if (httpURLConnection.getResponseCode() == 200) {
					inputStream = httpURLConnection.getInputStream();
				}

				// 读数据
				data = readStream(inputStream);
				// Decoded with the platform default charset.
				json = new String(data);
				Log.d(TAG, "json=" + json);
				
				
			} catch (MalformedURLException e)// 捕获URL错误
			{
				back_Sign = "URL格式错误";
				Log.d(TAG, "url  MalformedURLException=" + e.toString());
			} catch (IOException e) {
				
				back_Sign = e.toString();
				Log.d(TAG, "http  IOException=" + e.toString());

			} catch (Exception e) {
				back_Sign = e.toString() + "..";
				Log.d(TAG, "read  Exception=" + e.toString());

			} finally {
				try {
					// Both streams are set only when the request got as far as reading. Otherwise
					// the else branch supplies a generic message, but only if no exception text is
					// already stored.
					if (inputStream != null && dataOutputStream != null) {
						inputStream.close();
						dataOutputStream.flush();
						dataOutputStream.close();// 关闭流

					} else {
						Log.d(TAG, "inoutStream/Outputstream为空");
						if (back_Sign == null) {
							back_Sign = "获取失败";
						}
					}
				} catch (IOException e) {
					Log.d(TAG, "IOException 关闭流时异常：" + e.toString());
				}
			}

				
			// Null after any failure, which onPostExecute turns into NO_JSON.
			return json;

		}


		@Override
		protected void onPostExecute(String json) {

			if (json != null && !json.equals("")) {
				// 有数据	

				NewsActivity newsActivity=new NewsActivity();
				// The fresh instance starts with an empty list, so the list holds only this
				// response's items; the HAS_NEWS branch of the handler parses the same json again
				// into the visible activity's list.
				List<News> list=newsActivity.jsonAnalysis(json);
				Log.d(TAG, "onPostExecute list ="+list);
				if (list != null && list.size() != 0) {// json内有消息
					 
					Log.d(TAG, "has_news :" + json);
					
					Message msg = new Message();
					msg.what = HAS_NEWS;
					Bundle data = new Bundle();
					data.putString("json", json);
					msg.setData(data);
					mHandler.sendMessage(msg);
				} else {
					Log.d(TAG, "no_news :" + json);
					
					// 发送消息
					Message msg = new Message();
					msg.what = NO_NEWS;
					Bundle data = new Bundle();
					// errmsg is non-null only when jsonAnalysis met a non-zero Errno. Otherwise
					// back_Sign is used, which can be null when the body simply had no items.
					data.putString("back_Sign", newsActivity.errmsg != null ? newsActivity.errmsg : back_Sign);
					msg.setData(data);
					mHandler.sendMessage(msg);
				}
			} else {
				Log.d(TAG, "no_json :" + json);
				// 没有返回数据(无网络或服务器没有数据)
				// 发送消息
				Message msg = new Message();
				msg.what = NO_JSON;
				Bundle data = new Bundle();
				data.putString("back_Sign", back_Sign);
				msg.setData(data);
				mHandler.sendMessage(msg);
			}

		}

	}
	
	/**
	 * Reads until end of stream in 1024-byte chunks and closes the input stream. An IOException
	 * mid-read is logged and thrown to the caller, as is a null stream.
	 */
	private static byte[] readStream(InputStream inputStream) throws Exception {

		ByteArrayOutputStream bout = null;
		try {
			bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = inputStream.read(buffer)) != -1) {
				bout.write(buffer, 0, len);
			}
			bout.close();
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

		return bout.toByteArray();
	}
	
	
	/*
	 * 保存新闻数据到本地文件
	 */
	private void saveToFile(String string ){
		FileOutputStream out = null;
		BufferedWriter writer = null;
		
				try {
					// MODE_PRIVATE without the append flag replaces the previous content.
					out = openFileOutput("news",Context.MODE_PRIVATE);
					writer = new BufferedWriter(new OutputStreamWriter(out));
					writer.write(string);//写入文本			
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (writer != null) {
							// Closing the writer flushes its buffer into out and closes out as
							// well; without this the written text might not reach the file.
							writer.close();
						}
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				}
	}
	
	/*
	 * 读本地文件内容方法
	 */
	public String readFileData() {
		BufferedReader br = null;
		FileInputStream in = null;
		StringBuilder stringBuilder = new StringBuilder();
		try {
			// 读本地文件内容
			in = openFileInput("news");
			br = new BufferedReader(new InputStreamReader(in));

			String res = null;
			while ((res = br.readLine()) != null) {
				// Lines are joined without separators; whitespace between JSON tokens is optional,
				// so the joined text still parses.
				stringBuilder.append(res);
			}

		} catch (IOException e) {
			Log.d(TAG, "IOException-->" + e.toString());
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				Log.d(TAG, "关闭流 IOException-->" + e.toString());
			}
		}

		Log.d(TAG, "res -->" + stringBuilder.toString());

		return stringBuilder.toString();
	}
	
	
	public class NewsAdapter extends BaseAdapter {

		private Context context;
		private List<News> list_news;
		private LayoutInflater inflater;
		/**
		 * Shared across getView calls and reassigned at the start of each one, so it only ever
		 * holds the current row's views.
		 */
		ViewHolder viewHolder;
		
		//构造方法
		public NewsAdapter(Context context, List<News> list) {
			
			this.context = context;
			this.list_news = list;
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return list_news.size();
		}
		
		@Override
		public Object getItem(int position) {
			return list_news.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row keeps its holder in its tag, so findViewById runs once per inflated
			// row.
			if (convertView == null) {
				// 获得ConvertView
				convertView = inflater.inflate(
						R.layout.item_newscontent, null); // 初始化item节点

				// 遍历itemView存储到viewHolder
				viewHolder = new ViewHolder();
				viewHolder.tv_itemtitle = (TextView) convertView
						.findViewById(R.id.tv_itemtitle);
				viewHolder.tv_itemtime= (TextView) convertView
						.findViewById(R.id.tv_itemtime);
				viewHolder.tv_itemcontent= (TextView) convertView
						.findViewById(R.id.tv_itemcontent);
				viewHolder.iv_itempic= (ImageView) convertView
						.findViewById(R.id.iv_itempic);
				
				convertView.setTag(viewHolder); // 设置convertView 标志

			} else {
				// 获得viewHolder
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			//读取和设置本地标记，看是否已读
			SharedPreferences sp=getSharedPreferences("ISREAD", MODE_PRIVATE);
			// Uses the same key format the click listener writes; ids with no stored key count as
			// unread.
			boolean isread=sp.getBoolean(list_news.get(position).getId()+"", false);
			// The two branches differ only in the title color: the hint color for read rows and
			// blue for unread rows.
			if (isread) {
				 viewHolder.iv_itempic.setBackgroundResource(R.mipmap.message);
				 viewHolder.tv_itemtitle.setTextColor(getResources().getColor(R.color.colortexthint));
				 viewHolder.tv_itemtitle.setText(list_news.get(position).getTitle());// 设置title内容
					viewHolder.tv_itemtime.setText(list_news.get(position).getCreated_at());//设置时间
					viewHolder.tv_itemcontent.setText(list_news.get(position).getText());//设置文本
						
			}else {
				 viewHolder.iv_itempic.setBackgroundResource(R.mipmap.message);
				
				 viewHolder.tv_itemtitle.setTextColor(getResources().getColor(R.color.colorblue));
				
				 viewHolder.tv_itemtitle.setText(list_news.get(position).getTitle());// 设置title内容
					viewHolder.tv_itemtime.setText(list_news.get(position).getCreated_at());//设置时间
					viewHolder.tv_itemcontent.setText(list_news.get(position).getText());//设置文本
			}
			
			
			return convertView;
		}// GETVIEW

		// item节点中控件节点
		public class ViewHolder {
			public TextView tv_itemtitle;
			public TextView tv_itemtime;// 显示时间
			public TextView tv_itemcontent;// 显示内容

			public ImageView iv_itempic;// 显示图片

		}// ViewHolder
	}
}
