/*
 * A single shared object that builds the URL for each server operation and wraps it in a
 * TransferInfo. The action set on that TransferInfo decides the HTTP method. Each call then starts
 * the matching task: FileDownloadTask for downloads, UploadTask for uploads, RedirectResolverTask
 * for account creation and password recovery, and ApiRequestTask for the rest. Every task is given
 * this object as its listener. TransferTask reads the listeners list from it, so each registered
 * TransferListener gets progress and results from all tasks. Most URLs embed
 * SafeBoxUtils.username, so it must be set before these calls. Each method returns the task it has
 * already started, so the caller can cancel it.
 */
package transfer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import browser.FileEntry;

import com.lantavia.safebox.AccountLinks;
import com.lantavia.safebox.SafeBoxUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public final class SafeBoxApi {
	
	private static SafeBoxApi instance = null;
	/**
	 * Public because TransferTask iterates it directly in its progress and completion callbacks.
	 */
	public ArrayList<TransferListener> listeners = new ArrayList<TransferListener>();
	
	public static SafeBoxApi getInstance() {
		if(instance == null) {
			instance = new SafeBoxApi();
		}
		return instance;
	}
	
	/**
	 * Removing before adding keeps each listener in the list at most once and moves it to the end.
	 * For example, with [A, B], addListener(A) gives [B, A], so A is then notified last.
	 */
	public final void addListener(TransferListener listener) {
		listeners.remove(listener);
		listeners.add(listener);
	}
	
	public final void removeListener(TransferListener listener) {
		listeners.remove(listener);
	}
	
	/*
	 * /lv2/account?type=google&token=[access_token]
	 */
	public final TransferTask loginGoogle(String target, String accessToken) {

		// The access token is appended without URL encoding.
		String url = "https://account.example/lv2/account?" +
				"type=google" +
				"&token=" + accessToken;
			
		TransferInfo request = new TransferInfo().setAction(TransferInfo.ACTION_LOGIN);
		request.url = url;
		return (TransferTask) new ApiRequestTask().setListener(this).execute(new TransferInfo[] { request });
	}
	
	/*
	 * /SafeBoxAuthorizationService/user/{user_name}
	 */
	public final TransferTask fetchAccount() {

		// Uses the same URL as getUserInfo but a different action; listeners tell the two replies
		// apart by the result's action (LOGIN vs GET_USER_INFO).
		TransferInfo request = new TransferInfo().setAction(TransferInfo.ACTION_LOGIN);
		request.url = "https://storage.example/SafeBoxAuthorizationService/user/" + SafeBoxUtils.username;
		return (TransferTask) new ApiRequestTask().setListener(this).execute(new TransferInfo[] { request });
	}
	
	/*
	 * /SafeBoxAuthorizationService/user/{user_name}
	 */
	public final TransferTask getUserInfo() {

		TransferInfo request = new TransferInfo().setAction(TransferInfo.ACTION_GET_USER_INFO);
		request.url = "https://storage.example/SafeBoxAuthorizationService/user/" + SafeBoxUtils.username;
		return (TransferTask) new ApiRequestTask().setListener(this).execute(new TransferInfo[] { request });
	}
	
	/*
	 * /SafeBoxAuthorizationService/user/{user_name}/journal/last
	 */
	public final TransferTask getLastJournal() {
		
		TransferInfo request = new TransferInfo().setAction(TransferInfo.ACTION_GET_LAST_JOURNAL);
		request.url = "https://storage.example/SafeBoxAuthorizationService/user/"
				+ SafeBoxUtils.username + "/journal/last";
		return (TransferTask) new ApiRequestTask().setListener(this).execute(new TransferInfo[] { request });
	}
	
	/*
	 * /SafeBoxAuthorizationService/user/{user_name}/journalex2/{journal_number}
	 */
	public final TransferTask getJournalSince(String journalNumber) {
		
		TransferInfo request = new TransferInfo().setAction(TransferInfo.ACTION_GET_JOURNAL_EX);
		// journalNumber is appended as given, without encoding.
		request.url = "https://storage.example/SafeBoxAuthorizationService/user/"
				+ SafeBoxUtils.username + "/journalex2/" + journalNumber;
		return (TransferTask) new ApiRequestTask().setListener(this).execute(new TransferInfo[] { request });
	}
	
	/*
	 * /SafeBoxAuthorizationService/user/{user_name}/files
	 */
	public final TransferTask listFiles() {
		
		TransferInfo request = new TransferInfo().setAction(TransferInfo.ACTION_GET_FILES);
		request.url = "https://storage.example/SafeBoxAuthorizationService/user/"
				+ SafeBoxUtils.username + "/files?";
		// The base already ends in "files?", so the query becomes "?v=3".
		request.url += "v=3";
		return (TransferTask) new ApiRequestTask().setListener(this).execute(new TransferInfo[] { request });
	}
	
	/*
	 * /SafeBoxAuthorizationService/user/{user_name}/files/{file_path}
	 */
	public final TransferTask downloadFile(String path) {
		
		// Uri.encode also escapes '/', so "docs/a b.txt" becomes "docs%2Fa%20b.txt" and the whole
		// path travels as one URL segment.
		String encodedPath = Uri.encode(path);
		// setPath must run before getStatusText/getProgressText below, because it derives the
		// fileName those texts insert.
		TransferInfo request = new TransferInfo().setPath(path).setAction(TransferInfo.ACTION_DOWNLOAD);
		request.url = "https://storage.example/SafeBoxAuthorizationService/user/"
				+ SafeBoxUtils.username + "/files/" + encodedPath;
		// A fresh request has bytesDone 0 and totalBytes -1, so getStatusText picks the "starting"
		// download text. Because that text is non-null, TransferTask shows a progress
		// notification.
		return (TransferTask) new FileDownloadTask().setListener(this).setStatus(
				request.getProgressText(), request.getStatusText()).execute(new TransferInfo[] { request });
	}
	
	/*
	 * /SafeBoxAuthorizationService/user/{user_name}/files/{file_path}
	 */
	public final TransferTask downloadFileCached(String path) {
		
		String encodedPath = Uri.encode(path);
		TransferInfo request = new TransferInfo().setPath(path).setAction(TransferInfo.ACTION_DOWNLOAD_CACHED);
		request.url = "https://storage.example/SafeBoxAuthorizationService/user/"
				+ SafeBoxUtils.username + "/files/" + encodedPath;
		// no status notification
		return (TransferTask) new FileDownloadTask().setListener(this).execute(new TransferInfo[] { request });
	}
	
	/*
	 * /SafeBoxAuthorizationService/user/{user_name}/files/{file_path}
	 */
	public final TransferTask uploadFile(String localPath, String remotePath) {
		
		File remoteFile = new File(remotePath);
		// getParent is null for a bare name, so "report.pdf" gets parent "/". "a/b/c.txt" gets
		// "a/b/", because the missing trailing slash is added.
		String path = remoteFile.getParent();
		if(path == null) {
			path = "/";
		} else if(!path.endsWith("/")) {
			path += "/";
		}
		// replace any unsyntactic characters with '_'
		String name = remoteFile.getName().replaceAll("[/?<>\\:*|\"+&]", "_");
		path = path + name;
		// The joined path is encoded as a whole, slashes included, like the download URL.
		path = Uri.encode(path);
		// The request's path is the local source file, so fileName in the notifications comes from
		// the local name. The remote path travels only in the URL and in body.
		TransferInfo request = new TransferInfo().setPath(localPath)
				.setAction(TransferInfo.ACTION_UPLOAD);
		request.url = "https://storage.example/SafeBoxAuthorizationService/user/"
				+ SafeBoxUtils.username + "/files/" + path;
		// Uses the platform default charset.
		request.body = remotePath.getBytes();
		return (TransferTask) new UploadTask().setListener(this)
				.setStatus(request.getProgressText(), request.getStatusText())
				.execute(new TransferInfo[] { request });
	}
	
	/*
	 * /lv2/account?type=userpass&action=create
	 * &redirect_uri=[redirect_uri]
	 * &lang=[lang]
	 * &login=[email]
	 * &passmd5=[password_md5]
	 */
	public final TransferTask createAccount(String target, String password) {
		
		// The one-argument URLEncoder.encode uses the platform default charset.
		String email = URLEncoder.encode(target);
		String redirect = AccountLinks.redirectUri;
		// Locale.toString gives strings such as "en_US". It starts with '_' when there is no
		// language (for example "_US"), and such values, like an empty one, become "EN".
		String lang = Locale.getDefault().toString();
		if(lang.length() == 0 || lang.startsWith("_")) {
			lang = "EN";
		}

		// redirect_uri is appended unencoded. The password is sent only as its MD5 hex from
		// SafeBoxUtils.md5Hex.
		String url = "https://account.example/lv2/account?" +
				"type=userpass" +
				"&action=create" +
				"&redirect_uri=" + redirect +
				"&lang=" + lang +
				"&login=" + email +
				"&passmd5=" + SafeBoxUtils.md5Hex(password);
			
		// The server replies through a Location header, so RedirectResolverTask is used instead of
		// ApiRequestTask.
		TransferInfo request = new TransferInfo().setAction(TransferInfo.ACTION_GET_REDIRECT);
		request.url = url;
		return (TransferTask) new RedirectResolverTask().setListener(this).execute(new TransferInfo[] { request });
	}
	
	/*
	 * /lv2/auth?ser=..&sver=2&cid=..&pinf=..&sys=..&act=4&rel=1&mods=..&usr=..&pasm=..
	 */
	public final TransferTask authenticate(Context context) {
		
		// The device id is sent only as an MD5 hex (cid below).
		String cid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// active language, blank or starting with '_' falls back to EN
		String lang = Locale.getDefault().toString();
		if(lang.length() == 0 || lang.startsWith("_")) {
			lang = "EN";
		}
		// application version
		String version = "1.0";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// If the package lookup fails, version stays "1.0".
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// For example, "en_US" and "2.3" give "en_US#2.3#" followed by the fixed tag. Uri.encode
		// below turns each '#' into %23, so it is not read as a URL fragment.
		String pinf = lang + "#" + version + "#AcmeVault";

		StringBuilder req = new StringBuilder("https://auth.example/lv2/auth");
		req.append("?ser=").append(SafeBoxUtils.md5Key);
		req.append("&sver=2");
		req.append("&cid=").append(SafeBoxUtils.md5Hex(cid));
		req.append("&pinf=").append(Uri.encode(pinf));
		req.append("&sys=").append(SafeBoxUtils.getAndroidVersionCode());
		req.append("&act=4");
		req.append("&rel=1");
		req.append("&mods=").append("93)");
		// The username is encoded; passwordMd5 is appended as stored.
		req.append("&usr=").append(Uri.encode(SafeBoxUtils.username));
		req.append("&pasm=").append(SafeBoxUtils.passwordMd5);
		
		String url = req.toString();

		TransferInfo request = new TransferInfo().setAction(TransferInfo.ACTION_GET_LOGIN);
		request.url = url;
		return (TransferTask) new ApiRequestTask().setListener(this).execute(new TransferInfo[] { request });
	}
	
	/*
	 * /lv2/recover_password?lang=[lang]&login=[email]
	 */
	public final TransferTask recoverPassword(String target) {
		
		String email = URLEncoder.encode(target);
		String lang = Locale.getDefault().toString();
		if(lang.length() == 0 || lang.startsWith("_")) {
			lang = "EN";
		}

		String url = "https://account.example/lv2/recover_password?" +
				"lang=" + lang +
				"&login=" + email;
			
		TransferInfo request = new TransferInfo().setAction(TransferInfo.ACTION_RECOVER_PASS);
		request.url = url;
		return (TransferTask) new RedirectResolverTask().setListener(this).execute(new TransferInfo[] { request });
	}
	
	/*
	 * /SafeBoxAuthorizationService/user/{user_name}/files/{file_path}
	 */
	public final TransferTask deleteEntry(FileEntry entry) {
		
		// This mutates the caller's FileEntry: "docs/a.txt" stays "docs/a.txt/" after this call,
		// and the slash is encoded into the URL along with the rest.
		if(!entry.path.endsWith("/")) {
			entry.path += "/";
		}
		
		// ACTION_DELETE makes setAction choose the HTTP DELETE method.
		TransferInfo request = new TransferInfo().setAction(TransferInfo.ACTION_DELETE);
		request.url = "https://storage.example/SafeBoxAuthorizationService/user/" +
				SafeBoxUtils.username + "/files/" + Uri.encode(entry.path);
		return (TransferTask) new ApiRequestTask().setListener(this).execute(new TransferInfo[] { request });
	}
	
	/*
	 * /SafeBoxAuthorizationService/user/{user_name}/files/{file_path}
	 */
	public final TransferTask createFolder(String path) {
		
		// ACTION_CREATE_FOLDER maps to POST in setAction. The path is encoded as a single segment.
		TransferInfo request = new TransferInfo().setAction(TransferInfo.ACTION_CREATE_FOLDER);
		request.url = "https://storage.example/SafeBoxAuthorizationService/user/" +
				SafeBoxUtils.username + "/files/" + Uri.encode(path);
		return (TransferTask) new ApiRequestTask().setListener(this).execute(new TransferInfo[] { request });
	}
	
	/*
	 * /SafeBoxAuthorizationService/user/{user_name}/share/
	 * {expire_in_days}/{file_path}
	 */
	public final TransferTask shareFile(FileEntry file) {
		
		TransferInfo request = new TransferInfo().setAction(TransferInfo.ACTION_SHARE);
		request.url = "https://storage.example/SafeBoxAuthorizationService/user/" +
				SafeBoxUtils.username + "/share/1/" + Uri.encode(file.path);
		return (TransferTask) new ApiRequestTask().setListener(this).execute(new TransferInfo[] { request });
	}
	
}
