/*
 * Collects device and app identifiers and queues tracking URLs for install, launch, screen view,
 * purchase and user-profile events. A single shared instance is configured by setting() or init().
 * init() then reads the advertising ID on a background thread and chooses between the
 * first-install path and the launch path, using a flag kept in the default SharedPreferences. On
 * first install, a server check decides whether the user is asked for consent to a persistent
 * UUID. That UUID is kept in preferences and also stored encrypted in several external-storage
 * files, so it can be restored later. Each event becomes a GET URL built from the fields below and
 * is handed to CM4TrackingServer.
 */
package com.welnofen.sdk.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that holds every tracking parameter as mutable fields; each track call overwrites the
 * fields its event type uses and then builds the URL from the current field values.
 */
public class Cosmic4
{
	/**
	 * Also used as the outer JSON key in toString().
	 */
	public static final String TAG = Cosmic4.class.getSimpleName();

	/**
	 * Tracker SDK 自身インスタンス
	 */
	private static Cosmic4 instance = new Cosmic4();

	/**
	 * SDK name
	 */
	private static final String SDK_NAME = Cosmic4.class.getSimpleName();

	/**
	 * SDK version
	 */
	private static final String SDK_VERSION = "1.5.2";

	/**
	 * Selects which host set (production, test, development) url(), installCheck() and
	 * installUrl() use.
	 */
	private enum RunMode { PRODUCTION, TEST, DEVELOPMENT };
	/**
	 * Fixed at PRODUCTION, so only the CM4_*_URL constants without TEST or DEVELOPMENT in their
	 * names are reached.
	 */
	private static final RunMode runMode = RunMode.PRODUCTION;

	/**
	 * Event kinds; queryString() maps INSTALL, LAUNCH, VIEW, PURCHASE and USER to cm4tt codes 0 to
	 * 4, and INSTALL_CHECK gets no cm4tt.
	 */
	public enum TrackType {INSTALL_CHECK, INSTALL, LAUNCH, VIEW, PURCHASE, USER}

	/**
	 * 計測Logクラス
	 */
	private CM4TrackingServer server = null;

	/**
	 * 実行スレッドを取得
	 */
	private final Handler handler = new Handler();
	/**
	 * Created in trackInstall() and run on its own thread, because installCheck() performs
	 * blocking network I/O.
	 */
	private Runnable installCheckTask = null;
	
	/**
	 * Base URL for every queued event; the query string is appended directly after the trailing
	 * "?".
	 */
	private static final String CM4_TRACKING_URL =
			"https://t.tracker.example/at/?";
	private static final String CM4_INSTALL_CHECK_URL =
			"http://a.tracker.example/ic/?";
	/**
	 * Base of the URL returned by installUrl(), which adds the url-scheme parameters.
	 */
	private static final String CM4_INSTALL_URL =
			"http://a.tracker.example/i/?";

	/**
	 * Test-mode counterparts of the three production URLs.
	 */
	private static final String CM4_TEST_TRACKING_URL =
			"https://ttest.tracker.example/at/?";
	private static final String CM4_TEST_INSTALL_CHECK_URL =
			"http://atest.tracker.example/ic/?";
	private static final String CM4_TEST_INSTALL_URL =
			"http://atest.tracker.example/i/?";

	/**
	 * Development-mode counterparts of the three production URLs.
	 */
	private static final String CM4_DEVELOPMENT_TRACKING_URL =
			"https://dev.tracker.example/at/?";
	private static final String CM4_DEVELOPMENT_INSTALL_CHECK_URL =
			"http://dev.tracker.example/ic/?";
	private static final String CM4_DEVELOPMENT_INSTALL_URL =
			"http://dev.tracker.example/i/?";

    /**
	 * アップロード時の送信User Agent
	 */
	private static final String SDK_USER_AGENT = SDK_NAME + "/" + SDK_VERSION;

	/*
	 * コンテキスト
	 */
	private Context context;
	
	/**
	 * プリファレス
	 */
	private SharedPreferences pref = null;
	
	/*
	 * タッキングコンテキスト
	 */
	private ConnectivityManager cm = null;
	private TelephonyManager tm = null;
	private PackageManager pm = null;
	
	/*
	 * sdkモジュール
	 */
	// ACCOUNT/INSTALLで使う
	private String poid = "";
	private String mbid = "";
	private String mbaf = "";
	/**
	 * Written from the background thread and from dialog callbacks, so it is volatile; it stays
	 * empty unless the CM4_USE_UUID preference is true.
	 */
	private volatile String app_uid = "";
	private String device = "";
	private String os = "";
	private String country = "";
	private String carrier = "";
	private Integer price = 0;
	private String app_ver = "";
	private String class_name = "";
	private String ext_mbaf = "";
	// PRODUCTで使う
	private String product_mbid = "";
	private String product_code = "";
	private String product_name = "";
	private Integer product_price = 0;
	// USERで使う
	private String usr_data_id = "";
	private String usr_data_sex      = "";
	private String usr_data_birth_m  = "";
	private String usr_data_area     = "";
	private String usr_data_married  = "";
	private String usr_data_children = "";
	private String usr_data_option1 = "";
	private String usr_data_option2 = "";
	private String usr_data_option3 = "";
	
	/*
	 * url-scheme関連変数
	 */
	private Boolean show_browser = true;
	
	/**
	 * Has a setter and getter, but no path here reads it for any decision.
	 */
	private Boolean show_alert = true;
	/**
	 * アラームタイトル
	 */
	private String title = "データの取得について";
	/**
	 * アラームメッセージ
	 */
	private String message = "本サービスでは、個人を特定できない範囲でデータを取得し、サービスの向上に活用します。";
	/**
	 * Sent as cm4us by installUrl().
	 */
	private String url_scheme = "";
	/**
	 * Becomes "auto" or "none" through setAutoAppLaunch(); it stays empty and is sent empty if
	 * that setter is never called.
	 */
	private String app_launch = "";
	
	/*
	 * Advertising ID関連
	 */
	private volatile String adid = "";
	/**
	 * Holds the limit-ad-tracking flag; when it is true, init() blanks adid.
	 */
	private Boolean optOutEnabled = false;
	
	/*
	 * uuid許可alert関連
	 */
	private Boolean show_uuid_alert = true;
	private String uuid_title = "データの取得について";
	private String uuid_message = "本サービスでは、個人を特定できない範囲でデータを取得し、サービスの向上に活用します。";
	/**
	 * When false, permissionUuid() skips the dialog and stores CM4_USE_UUID=false.
	 */
	private Boolean use_uuid = true;
	
	/*
	 * uuid 暗号化シード
	 */
	private static String ENCRYPT_SEED = "cosmic4uuid";

	/**
	 * インスタンス取得
	 */
	public static Cosmic4 getInstance()
	{
		// The instance is created when the class loads, and its Handler field is bound at that
		// moment to the looper of the loading thread.
		return instance;
	}

	/**
	 * プライベートコンストラクタ
	 */
	private Cosmic4()
	{

	}

	/**
	 * Must run before any track call, because it sets pref, the system services and the server.
	 * The order matters: pref is read by uuid(), tm by country() and carrier(), and pm by
	 * getAppVersion().
	 */
	public void setting(
			Context context,
			String siteId,
			String courseId, 
			Integer price
			)
	{
		this.context = context;

		// shared preference
		this.pref = PreferenceManager.getDefaultSharedPreferences(context);

		// tracking context
		this.cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		this.pm = context.getPackageManager();

		// sdk module
		this.poid = siteId;
		this.mbid = courseId;
		// This value is replaced on the first-install path by trackInstall(), which reads the
		// install referrer preference instead.
		this.mbaf = this.pref.getString("CM4_MBAF","");
		// Returns an empty string until the user has agreed to UUID use in an earlier session.
		this.app_uid = uuid();
		this.device = device();
		this.os = os();
		this.country = country();
		this.carrier = carrier();
		this.price = price;
		// An empty prefix makes the result equal to versionName, or "0" if the package cannot be
		// found.
		this.app_ver = getAppVersion("");

		// log_server設定(シングルトン)
		this.server = CM4TrackingServer.getInstance();
	}

	/**
	 * Does the same setup as setting(), then sends the install or launch event from a new thread;
	 * the caller returns before any event is queued.
	 */
	public void init(
			Context context,
			String siteId,
			String courseId, 
			Integer price
			)
	{
		this.setting( context, siteId, courseId, price );
		// Runs off the calling thread because getAdvertisingIdInfo blocks and must not run on the
		// main thread.
		new Thread(new Runnable() {
			public void run() {
				// Play Service 対応版を呼び出し
				int retCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Cosmic4.this.context);
				if(retCode == ConnectionResult.SUCCESS){
					AdvertisingIdClient.Info adInfo = null;
					try {
						adInfo = AdvertisingIdClient.getAdvertisingIdInfo(Cosmic4.this.context.getApplicationContext());
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (GooglePlayServicesRepairableException e) {
						e.printStackTrace();
					} catch (GooglePlayServicesNotAvailableException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if(adInfo != null){
						adid = adInfo.getId();
						optOutEnabled = adInfo.isLimitAdTrackingEnabled();
						// When the user has limited ad tracking, the ID is dropped and "" is sent
						// as cm4ai.
						if (optOutEnabled) {
							adid = "";
						}
					}
				}
				// The flag is set in trackInstall() before the install check runs, so any later
				// init() takes the launch path even if that check failed.
				if( pref.getBoolean("CM4_INSTALLED", false) ){
					// 起動処理へ
					trackLaunch();
				} else {
					// インストール処理へ
					trackInstall();
				}
			}
		}).start();
	}
	
	/**
	 * Serializes the core identifiers as {TAG: {...}}; it returns "" only if JSON building throws.
	 */
	public String toString()
	{
		try {
			JSONObject params = new JSONObject();
			params.put("version", Cosmic4.SDK_VERSION );
			params.put("cm4pi", this.poid );
			params.put("cm4ci", this.mbid );
			params.put("cm4si", this.mbaf );
			params.put("cm4au", this.app_uid );
			params.put("cm4ai", this.adid );
			params.put("cm4dv", this.device );
			params.put("cm4os", this.os );
			params.put("cm4ct", this.country );
			params.put("cm4cr", this.carrier );
			params.put("cm4av", this.app_ver );
			JSONObject data = new JSONObject();
			data.put(TAG, params);
			return data.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * propertyを設定
	 */
	public void setShowBrowser(Boolean show_browser)
	{
		this.show_browser = show_browser;
	}

	/**
	 * propertyを取得
	 */
	public Boolean getShowBrowser()
	{
		return this.show_browser;
	}

	/**
	 * propertyを設定
	 */
	public void setShowAlert(Boolean show_alert)
	{
		this.show_alert = show_alert;
	}

	/**
	 * propertyを取得
	 */
	public Boolean getShowAlert()
	{
		return this.show_alert;
	}

	/**
	 * propertyを設定
	 */
	public void setTitle( String title )
	{
		this.title = title;
	}

	/**
	 * propertyを取得
	 */
	public String getTitlet()
	{
		return this.title;
	}
	
	/**
	 * propertyを設定
	 */
	public void setMessage( String message )
	{
		this.message = message;
	}

	/**
	 * propertyを取得
	 */
	public String getMessage()
	{
		return this.message;
	}
	
	/**
	 * propertyを設定
	 */
	public void setUrlScheme( String url_scheme )
	{
		this.url_scheme = url_scheme;
	}

	/**
	 * propertyを設定
	 */
	public void setAutoAppLaunch( Boolean flag )
	{
		// Maps true to "auto" and false to "none"; a null flag throws NullPointerException on
		// unboxing.
		this.app_launch = flag.booleanValue() ? "auto" : "none";
	}	

	/**
	 * propertyを取得
	 */
	public String getUrlScheme()
	{
		return this.url_scheme;
	}

	/**
	 * propertyを取得
	 */
	public String getAdId()
	{
		return this.adid;
	}
	
	/**
	 * propertyを設定
	 */
	public void setAdId( String adid )
	{
		this.adid = adid;
	}

	/**
	 * propertyを取得
	 */
	public Boolean getShowUuidAlert()
	{
		return this.show_uuid_alert;
	}
	
	/**
	 * propertyを設定
	 */
	public void setShowUuidAlert( Boolean show_uuid_alert )
	{
		this.show_uuid_alert = show_uuid_alert;
	}

	/**
	 * propertyを取得
	 */
	public String getUuidTitle()
	{
		return this.uuid_title;
	}
	
	/**
	 * propertyを設定
	 */
	public void setUuidTitle( String title )
	{
		this.uuid_title = title;
	}

	/**
	 * propertyを取得
	 */
	public String getUuidMessage()
	{
		return this.uuid_message;
	}
	
	/**
	 * propertyを設定
	 */
	public void setUuidMessage( String message )
	{
		this.uuid_message = message;
	}

	/**
	 * propertyを取得
	 */
	public Boolean getUseUuid()
	{
		return this.use_uuid;
	}
	
	/**
	 * propertyを設定
	 */
	public void setUseUuid( Boolean use_uuid )
	{
		this.use_uuid = use_uuid;
	}

	/**
	 * URLスキーム処理
	 */
	public void receiveUrlScheme(Intent intent)
	{
		// Only VIEW intents that carry data are used; the cm4si query value, for example
		// "?cm4si=abc", becomes ext_mbaf, which is sent by VIEW, PURCHASE and USER events.
		String action = intent.getAction();
		if (!Intent.ACTION_VIEW.equals(action)){
			return;
		}
		Uri uri = intent.getData();
		if (uri == null) {
			return;
		}
		String cm4si = uri.getQueryParameter("cm4si");
		if(cm4si != null){
			this.ext_mbaf = cm4si;
		}
	}
	
	/**
	 * Runs on init()'s background thread, only when CM4_INSTALLED is false.
	 */
	private void trackInstall(){
		// The referrer is stored under this key elsewhere and consumed once: it is read here and
		// removed just below, and may be null, in which case queryString() omits cm4si.
		this.mbaf = this.pref.getString("CM4_INSTALL_REFERRER", null);
		try{
			SharedPreferences.Editor edit = this.pref.edit();
			edit.remove("CM4_INSTALL_REFERRER");
			// Marked as installed before the check, so a failed or slow check never repeats the
			// install path.
			edit.putBoolean("CM4_INSTALLED", true);
			edit.commit();

			// Either branch ends with INSTALL then LAUNCH being queued, whether directly here or
			// inside permissionUuid().
			this.installCheckTask = new Runnable() {
				public void run() {
					// インストールチェック
					if( !installCheck() ){
						// A failed check disables launchBrowser() and turns UUID use off, so
						// app_uid is empty and only INSTALL can pass addTrack()'s filter unless an
						// advertising ID exists.
						show_browser = false;
						SharedPreferences.Editor edit = pref.edit();
						edit.putBoolean("CM4_USE_UUID",false);
						edit.commit();
						app_uid = "";

						addTrack(TrackType.INSTALL);
						addTrack(TrackType.LAUNCH);
					} else {
						// Posted to the handler so the consent dialog is built on the handler's
						// looper thread, not on this background thread.
						handler.post(new Runnable() {
							public void run() {
								permissionUuid();	// 完了後にaddTrack(インストール and 起動)が呼ばれる
							}
						});
					}
				}
			};
			(new Thread(this.installCheckTask)).start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when there is a connection, the response is HTTP 200 and the body is
	 * exactly "1". Any other body, status or exception gives false.
	 */
	private boolean installCheck(){

		if( !isConnected() ) return false;

		String url = "";

		switch( runMode ){
		case PRODUCTION:
			url = CM4_INSTALL_CHECK_URL;
			break;
		case TEST:
			url = CM4_TEST_INSTALL_CHECK_URL;
			break;
		case DEVELOPMENT:
			url = CM4_DEVELOPMENT_INSTALL_CHECK_URL;
			break;
		}

		// Sends the common identifiers plus cm4ci only.
		url = url + this.queryString( TrackType.INSTALL_CHECK );

		HttpGet httpGet = new HttpGet(url);
		DefaultHttpClient httpClient = new DefaultHttpClient();

		HttpParams params = httpClient.getParams();
		// Times out after 5 s to connect and 10 s waiting for data, which bounds how long the
		// install path can block.
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		params.setParameter("http.useragent", this.getUserAgent());

		try {
			HttpResponse response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				response.getEntity().writeTo(stream);
				String code = stream.toString();
				if( code.equals("1") ) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Frees the per-call client's connections on every path, including the early return of
			// true.
			httpClient.getConnectionManager().shutdown();
		}
		return false;
	}
	
	/**
	 * Queues a LAUNCH event; addTrack() silently drops it when both app_uid and adid are empty.
	 */
	private void trackLaunch(){
		try{
			this.addTrack(TrackType.LAUNCH);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 閲覧トラッキング処理
	 */
	public void trackView(
			Activity activity
			)
	{
		// The activity's fully qualified class name is sent as cm4pg.
		this.class_name = activity.getClass().getName();
		try{
			this.addTrack(TrackType.VIEW);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 購入トラッキング処理
	 */
	public void trackPurchase(
			Activity activity,
			String courseId,
			String code,
			String name,
			Integer price
			)
	{
		// These values stay in the fields after the call; only PURCHASE events send them.
		this.product_mbid = courseId;
		this.product_code = code;
		this.product_name = name;
		this.product_price = price;
		try{
			this.addTrack(TrackType.PURCHASE);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * ユーザデータトラッキング処理
	 */
	public void trackUser(
			Activity activity,
			String id,
			String sex,
			String birth_m,
			String area,
			String married,
			String children,
			String option1,
			String option2,
			String option3
			)
	{
		// Overwrites the stored profile fields, which only USER events send; any null argument
		// would reach URLEncoder.encode.
		this.usr_data_id       = id;
		this.usr_data_sex      = sex;
		this.usr_data_birth_m  = birth_m;
		this.usr_data_area     = area;
		this.usr_data_married  = married;
		this.usr_data_children = children;
		this.usr_data_option1  = option1;
		this.usr_data_option2  = option2;
		this.usr_data_option3  = option3;
		try{
			this.addTrack(TrackType.USER);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Hex-encodes the digest as two lowercase characters per byte, zero-padding bytes below 0x10
	 * (0x0A becomes "0a"), so the result is 32 characters; it returns "" if MD5 is unavailable.
	 */
	private static String md5(String string) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(string.getBytes());
			byte[] messageDigest = digest.digest();
			StringBuffer md5 = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Integer.toHexString drops the leading zero, so it is added back by hand here.
				if ((0xFF & messageDigest[i]) < 0x10) {
					md5.append("0" + Integer.toHexString((0xFF & messageDigest[i])));
				} else {
					md5.append(Integer.toHexString(0xFF & messageDigest[i]));
				}
			}
			return md5.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Read-only media counts as unavailable, because storeUuid() needs to write.
	 */
	private Boolean checkExternalStorage() {
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			return true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
			return false;
		}
		return false;
	}

	private String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getPath();
	}
	
	/**
	 * Builds four candidate files named after the MD5 of the package name. The order matters,
	 * because restoreUuid() uses the first readable one. Creating the first two folders here is a
	 * side effect that happens even when only reading.
	 */
	private ArrayList<String> getUuidFilePaths(){
		String string = md5(context.getPackageName());
		ArrayList<String> file_paths = new ArrayList<String>();
		file_paths.add(this.getExternalStoragePath() + "/" + string + "/appinfo.txt");
		File folder = new File(this.getExternalStoragePath() + "/" + string);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		String file_name = string + ".txt";
		file_paths.add(this.getExternalStoragePath() + "/sys_tmp/" + file_name);
		folder = new File(this.getExternalStoragePath() + "/sys_tmp");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// The public Downloads and DCIM directories are not created here; a missing directory only
		// makes writing there fail.
		file_paths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + file_name);
		file_paths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + file_name);
		return file_paths;
	}

	/**
	 * Returns the lines joined without line breaks, or null when the file cannot be opened or
	 * read.
	 */
	private static String readTextFile( String file_path )
	{
		InputStream is = null;
		BufferedReader reader = null;
		try {
			is = new FileInputStream(file_path);
			reader = new BufferedReader(new InputStreamReader(is));
		    StringBuffer buffer = new StringBuffer();
		    String str;
		    // readLine strips line terminators, so a value written with a trailing newline reads
		    // back without it.
		    while ((str = reader.readLine()) != null) {
		    	buffer.append(str);
		    }
			return buffer.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) reader.close();
				if (is != null) is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Overwrites the file with contents in 4096-char chunks; returns false on any IOException,
	 * leaving a partial file possible.
	 */
	private static boolean writeTextFile( String file_path, String contents )
	{
		StringReader reader = null;
		BufferedWriter writer = null;
		try {
		    FileWriter fw = new FileWriter(file_path);
		    writer = new BufferedWriter(fw);
		    reader = new StringReader(contents);
		    int c;
		    int BUFF_SIZE = 4096;
		    char[] buf = new char[BUFF_SIZE];
		    while ((c = reader.read(buf, 0, buf.length)) != -1) {
		        writer.write(buf, 0, c);
		    }
		    reader.close();
		    writer.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) reader.close();
				if (writer != null) writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * With consent, the result comes from preferences if present; otherwise it is restored from
	 * files or newly generated, then saved to preferences.
	 */
	private String uuid(){
		// Without stored consent, no UUID is read, created or written to storage.
		if( !this.pref.getBoolean("CM4_USE_UUID",false) ) return "";
		String uuid = this.pref.getString("CM4_UUID", null);
		if( uuid == null ){
			uuid = getDeviceUuid();
			SharedPreferences.Editor edit = this.pref.edit();
			edit.putString("CM4_UUID", uuid);
			edit.commit();
		} else {
			// A UUID already in preferences is rewritten to any of the four files that are
			// missing, so deleted copies reappear.
			storeUuid(uuid);
		}
		return uuid;
	}
	
	/**
	 * Prefers a UUID recovered from storage, so a value can survive cleared preferences; only if
	 * none is readable is a random one created.
	 */
	private String createUuid(){
		String uuid = this.restoreUuid();
		if (uuid != null) {
			return uuid;
		}
		uuid = UUID.randomUUID().toString();
		this.storeUuid(uuid);
		return uuid;
	}

	/**
	 * Returns null when storage is not mounted writable, no candidate file can be read, or
	 * decryption throws.
	 */
	private String restoreUuid(){
		if (!checkExternalStorage()) return null;
		String crypt_uuid = null;
		ArrayList<String> file_paths = this.getUuidFilePaths();
		for (String file_path : file_paths) {
			File file = new File(file_path);
			if (!file.exists()) continue;
			// The first file that exists and reads without error wins; later files are never
			// consulted, even if the chosen one fails to decrypt.
			crypt_uuid = readTextFile(file_path);
			if( crypt_uuid != null ) break;
		}
		if (crypt_uuid==null) return null;
		crypt_uuid = crypt_uuid.trim();
		try {
			// Whitespace is trimmed first, so stray newlines around the stored text do not break
			// decryption.
			return CM4Encryptor.decrypt( ENCRYPT_SEED, crypt_uuid );
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Encrypts before checking storage and writes only files that do not exist yet; existing files
	 * are never overwritten, even when their contents differ.
	 */
	private Boolean storeUuid(String uuid) {
		String crypt_uuid = "";
		try {
			crypt_uuid = CM4Encryptor.encrypt( ENCRYPT_SEED, uuid );
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if (!checkExternalStorage()) return false;
		ArrayList<String> file_paths = this.getUuidFilePaths();

		// Stops at the first failed write and returns false, leaving the remaining paths
		// unwritten.
		for (String file_path : file_paths) {
			File file = new File(file_path);
			if (!file.exists()) {
				if (!writeTextFile( file_path, crypt_uuid)) return false;
			}
		}
		return true;
    }

    /**
     * Delegates entirely to createUuid().
     */
    private String getDeviceUuid()
	{
		return this.createUuid();
	}

	private String device()
	{
		return Build.DEVICE;
	}

	private String os()
	{
		// The OS code is a fixed string, not derived from the device.
		return "ARD";
	}

	/**
	 * The lowercase ISO code of the SIM's country, sent unencoded as cm4ct.
	 */
	private String country()
	{
		return this.tm.getSimCountryIso();
	}

	/**
	 * Maps the SIM operator name to a code by the first substring match in order, giving "1", "2",
	 * "3", or "0" when none matches. For example, a name containing "au" anywhere yields "2"
	 * unless it also contains "ntt".
	 */
	private String carrier()
	{
        String name = this.tm.getSimOperatorName();
        name = name.toLowerCase(Locale.getDefault());

		String ret = null;
		if( name.indexOf("ntt") != -1 ){
			ret = "1"; 
		}else if( name.indexOf("au") != -1 ){
			ret = "2";
		}else if( name.indexOf("softbank") != -1 ){
			ret = "3";
		}else{
			ret = "0";
		}
		return ret;
	}

	/**
	 * Appends versionName to defVal, or appends "0" when the package lookup fails.
	 */
	private String getAppVersion( String defVal )
	{
		String ret = defVal;
		try{
			PackageInfo packageInfo = this.pm.getPackageInfo(this.context.getPackageName(),PackageManager.GET_META_DATA);
			ret += packageInfo.versionName;
		}catch(PackageManager.NameNotFoundException e ){
			e.printStackTrace();
			ret += "0";
		}

		return ret;
	}

	/**
	 * Returns a fresh random UUID; nothing here stores it.
	 */
	public static String generateUuid()
	{
		return UUID.randomUUID().toString();
	}

	/**
	 * 接続チェック
	 */
	public boolean isConnected(){
		// ネットワークが使用不可可能な状態のときはnullが戻る
		NetworkInfo info = this.cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when there is no active network, which counts as
		// disconnected.
		if( info != null ){
			return info.isConnected();
		}
		return false;
	}

	/**
	 * @return Returns the userAgent.
	 */
	public String getUserAgent()
	{
		return SDK_USER_AGENT;
	}

	/*
	 * baseURLの設定
	 */
	private String url( TrackType type ){

		// Both inner branches pick the same tracking URL, so type only changes the query string.
		String url = "";
		switch( runMode ){
		case PRODUCTION:
			switch( type ) {
			case INSTALL:
				url = CM4_TRACKING_URL;
				break;
			default:
				url = CM4_TRACKING_URL;
			}
			break;
		case TEST:
			switch( type ) {
			case INSTALL:
				url = CM4_TEST_TRACKING_URL;
				break;
			default:
				url = CM4_TEST_TRACKING_URL;
			}
			break;
		case DEVELOPMENT:
			switch( type ) {
			case INSTALL:
				url = CM4_DEVELOPMENT_TRACKING_URL;
				break;
			default:
				url = CM4_DEVELOPMENT_TRACKING_URL;
			}
			break;
		}

		url += this.queryString(type);
		return url;
	}

	/*
	 * queryStringの設定
	 */
	private String queryString( TrackType type )
	{
		// Common fields come first. Event-specific fields follow, so INSTALL ends with cm4ci,
		// optional cm4si, cm4tt=0 and cm4pr, and LAUNCH ends with cm4ci and cm4tt=1.
		String query = "";
		query += "cm4pi=" + URLEncoder.encode( this.poid );
		// app_uid, adid, country and carrier are appended without URL encoding.
		query += "&cm4au=" + this.app_uid;
		query += "&cm4ai=" + this.adid;
		query += "&cm4dv=" + URLEncoder.encode( this.device );
		query += "&cm4os=" + URLEncoder.encode( this.os );
		query += "&cm4ct=" + this.country;
		query += "&cm4cr=" + this.carrier;
		query += "&cm4av=" + URLEncoder.encode( this.app_ver );
		// Only INSTALL checks mbaf for null. The other branches pass their fields straight to
		// URLEncoder.encode, so those fields must not be null.
		switch( type ) {
		case INSTALL_CHECK:
			query += "&cm4ci=" + URLEncoder.encode( this.mbid );
			break;
		case INSTALL:
			query += "&cm4ci=" + URLEncoder.encode( this.mbid );
			if( mbaf != null ) query += "&cm4si=" + URLEncoder.encode( this.mbaf );
			// cm4tt identifies the event kind to the server: 0 install, 1 launch, 2 view, 3
			// purchase, 4 user.
			query += "&cm4tt=0";
			query += "&cm4pr=" + this.price;
			break;
		case LAUNCH:
			query += "&cm4ci=" + URLEncoder.encode( this.mbid );
			query += "&cm4tt=1";
			break;
		case VIEW:
			query += "&cm4si=" + URLEncoder.encode( this.ext_mbaf );
			query += "&cm4tt=2";
			query += "&cm4pg=" + URLEncoder.encode( this.class_name );
			break;
		case PURCHASE:
			query += "&cm4ci=" + URLEncoder.encode( this.product_mbid );
			query += "&cm4si=" + URLEncoder.encode( this.ext_mbaf );
			query += "&cm4tt=3";
			query += "&cm4pc=" + URLEncoder.encode( this.product_code );
			query += "&cm4pn=" + URLEncoder.encode( this.product_name );
			query += "&cm4pr=" + this.product_price;
			break;
		case USER:
			query += "&cm4tt=4";
			query += "&cm4si=" + URLEncoder.encode( this.ext_mbaf );
			query += "&cm4di=" + URLEncoder.encode( this.usr_data_id );
			query += "&cm4sx=" + URLEncoder.encode( this.usr_data_sex );
			query += "&cm4bm=" + URLEncoder.encode( this.usr_data_birth_m );
			query += "&cm4ar=" + URLEncoder.encode( this.usr_data_area );
			query += "&cm4ma=" + URLEncoder.encode( this.usr_data_married );
			query += "&cm4ch=" + URLEncoder.encode( this.usr_data_children );
			query += "&cm4o1=" + URLEncoder.encode( this.usr_data_option1 );
			query += "&cm4o2=" + URLEncoder.encode( this.usr_data_option2 );
			query += "&cm4o3=" + URLEncoder.encode( this.usr_data_option3 );
			break;
		}
		return query;
	}

	/**
	 * Builds the URL at call time, so the fields must already hold this event's values when it is
	 * called.
	 */
	private void addTrack( TrackType type ){
		if( type != TrackType.INSTALL ){
			// With no UUID and no advertising ID, every event except INSTALL is dropped without
			// notice.
			if( "".equals(this.app_uid) && "".equals(this.adid) ) return;
		}
		// Queues the event on the shared server singleton.
		this.server.addLog( new CM4TrackLog(this.url(type), type) );
	}
	
	/*
	 * isntallURLの設定
	 */
	public String installUrl() {

		// Uses the install host rather than the tracking host, then adds the url scheme and
		// auto-launch setting to the INSTALL query.
		String url = "";
		switch( runMode ){
		case PRODUCTION:
			url = CM4_INSTALL_URL;
			break;
		case TEST:
			url = CM4_TEST_INSTALL_URL;
			break;
		case DEVELOPMENT:
			url = CM4_DEVELOPMENT_INSTALL_URL;
			break;
		}

		url += this.queryString( TrackType.INSTALL );
		// An unset url_scheme is sent as an empty value.
		url += "&cm4us=" + URLEncoder.encode( this.url_scheme );
		url += "&cm4al=" + URLEncoder.encode( this.app_launch );
		return url;
	}

    /**
     * 許可を求めるダイアログを表示する処理
     */
    private void permissionUuid()
    {
		// When UUID use is switched off, consent is recorded as false without asking, and app_uid
		// keeps its current value.
		if( !this.use_uuid ){
			SharedPreferences.Editor edit = this.pref.edit();
			edit.putBoolean("CM4_USE_UUID",this.use_uuid);
			edit.commit();
			addTrack(TrackType.INSTALL);
			addTrack(TrackType.LAUNCH);
			return;
		}
    	// The dialog cannot be dismissed without a button, because setCancelable(false) is set
    	// below, so one of the two handlers always queues INSTALL and LAUNCH.
    	if( this.show_uuid_alert ){
    		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
    		builder.setTitle(this.uuid_title);
    		builder.setMessage(this.uuid_message);
    		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				SharedPreferences.Editor edit = pref.edit();
    				edit.putBoolean("CM4_USE_UUID",true);
    				edit.commit();
    				// app_uid is computed only after consent has been committed, because uuid()
    				// returns "" while CM4_USE_UUID is false.
    				app_uid = uuid();
    				
    				addTrack(TrackType.INSTALL);
    				addTrack(TrackType.LAUNCH);
    			}
    		});
    		// Declining stores false but does not recompute app_uid, so it keeps the value read in
    		// setting().
    		builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
					SharedPreferences.Editor edit = pref.edit();
					edit.putBoolean("CM4_USE_UUID",false);
					edit.commit();

    				addTrack(TrackType.INSTALL);
    				addTrack(TrackType.LAUNCH);
    				
    				dialog.cancel();
    			}
    		});
    		// Blocks back-press and outside-touch dismissal.
    		builder.setCancelable(false);
    		AlertDialog alert = builder.create();
    		alert.show();
    	} else {
			// Reached with use_uuid true, so consent is stored as true without asking.
			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean("CM4_USE_UUID",this.use_uuid);
			edit.commit();
			app_uid = uuid();
			addTrack(TrackType.INSTALL);
			addTrack(TrackType.LAUNCH);
		}
    }

	/**
	 * url-schemeを実行する処理
	 */
	public void launchBrowser(String url)
	{
		// Does nothing after a failed install check, or when the host app set show_browser to
		// false.
		if( !this.getShowBrowser() ) return;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse( url ) );
		this.context.startActivity(intent);
	}

}
