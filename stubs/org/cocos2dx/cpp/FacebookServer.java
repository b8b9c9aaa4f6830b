/*
 * Answers only the Graph paths handled in answer, from in-memory maps on an HTTPS loopback port
 * the SDK is pointed at, and completes LoginActivity's web dialog in code rather than showing a
 * sign-in page. Tokens here never expire: each stays valid until it is removed from tokens,
 * whatever expires_in the redirect names.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.facebook.LoginActivity;
import com.facebook.Settings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for Facebook's servers (sign-in and Graph API), not rebuilt: an HTTPS server on
 * loopback answering from what it keeps: users, tokens, each user's granted permissions, feed
 * posts and app events. target/graph.p12 is the JVM's key and trust store (pom.xml).
 */
public class FacebookServer {

	private static final Pattern FORM_PART = Pattern.compile("name=\"([^\"]*)\".*?\\r\\n\\r\\n(.*?)\\r\\n--", Pattern.DOTALL);

	public final Map<String, String> users = new ConcurrentHashMap<>();
	/** Each token's user id. */
	public final Map<String, String> tokens = new ConcurrentHashMap<>();
	public final Map<String, Set<String>> granted = new ConcurrentHashMap<>();
	public final List<JSONObject> posts = new CopyOnWriteArrayList<>();
	public final List<JSONObject> events = new CopyOnWriteArrayList<>();
	private final String appId;
	private final HttpsServer server;

	public FacebookServer(String appId) throws Exception
	{
		this.appId = appId;
		try {
			// A phone's own HTTP stack; the JVM's refuses the SDK's GETs.
			URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new com.android.okhttp.HttpsHandler() : null);
		} catch (Error alreadySet) {
		}
		server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", this::handle);
		server.start();
		Settings.setFacebookDomain("localhost:" + server.getAddress().getPort());
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange)
	{
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (body.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
				body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
			}
			// A multipart body's fields, or a form's, join the query's.
			String text = new String(body, "UTF-8");
			String query = exchange.getRequestURI().getRawQuery();
			Uri.Builder form = Uri.parse(exchange.getRequestURI().toString()).buildUpon();
			if (!text.contains("\r\n")) {
				form.encodedQuery(query == null ? text : query + "&" + text);
			}
			for (Matcher part = FORM_PART.matcher(text); part.find(); ) {
				form.appendQueryParameter(part.group(1), part.group(2));
			}
			String answer = answer(exchange.getRequestMethod(), form.build());
			byte[] out = answer.getBytes("UTF-8");
			exchange.sendResponseHeaders(status(answer), out.length);
			exchange.getResponseBody().write(out);
		} catch (Exception e) {
			e.printStackTrace();
		}
		exchange.close();
	}

	private static int status(String answer)
	{
		return answer.startsWith("{\"error\"") ? 400 : 200;
	}

	private String answer(String method, Uri request) throws Exception
	{
		String path = request.getPath().replaceFirst("^/?(v2.2/?)?", "");
		if (path.isEmpty()) {
			JSONArray batch = new JSONArray(request.getQueryParameter("batch"));
			JSONArray answers = new JSONArray();
			for (int i = 0; i < batch.length(); i++) {
				String answer = answer(batch.getJSONObject(i).getString("method"), Uri.parse(batch.getJSONObject(i).getString("relative_url")));
				answers.put(new JSONObject().put("code", status(answer)).put("body", answer));
			}
			return answers.toString();
		}
		if (path.equals(appId)) {
			return new JSONObject().put("id", appId).toString();
		}
		if (path.equals(appId + "/activities") && method.equals("POST")) {
			JSONArray received = new JSONArray(request.getQueryParameter("custom_events_file"));
			for (int i = 0; i < received.length(); i++) {
				events.add(received.getJSONObject(i));
			}
			return "{\"success\":true}";
		}
		String user = tokens.get(String.valueOf(request.getQueryParameter("access_token")));
		if (user == null) {
			return "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"code\":190}}";
		}
		if (path.equals("me")) {
			return new JSONObject().put("id", user).put("name", users.get(user)).toString();
		}
		if (path.equals("me/permissions")) {
			JSONArray data = new JSONArray();
			for (String permission : granted.get(user)) {
				data.put(new JSONObject().put("permission", permission).put("status", "granted"));
			}
			return new JSONObject().put("data", data).toString();
		}
		if (path.equals("me/feed") && method.equals("POST") && granted.get(user).contains("publish_actions")) {
			JSONObject post = new JSONObject().put("id", user + "_" + (posts.size() + 1));
			for (String field : new String[] {"name", "caption", "description", "link", "picture"}) {
				post.put(field, request.getQueryParameter(field));
			}
			posts.add(post);
			return new JSONObject().put("id", post.get("id")).toString();
		}
		// Every other path or method ends here, so only the paths matched above act like the Graph
		// API.
		return "{\"error\":{\"message\":\"(#200) Permissions error\",\"code\":200}}";
	}

	/**
	 * Answers the login dialog of the LoginActivity that the game's activity started last, as
	 * userId (null refuses), granting the scope it asks for with a new token, and hands
	 * LoginActivity's result back to the game's activity.
	 */
	public void signIn(Activity game, String userId) throws InterruptedException
	{
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started.intent);
		shadowOf(login.get()).setCallingPackage(game.getPackageName());
		login.setup();
		WebView dialog = dialogView();
		String redirect = "fbconnect://success?error=access_denied";
		if (userId != null) {
			// Unlike a real login, nothing is declined: every requested scope is granted and the
			// set only grows.
			Set<String> permissions = granted.computeIfAbsent(userId, id -> new TreeSet<>(Arrays.asList("public_profile")));
			String scope = Uri.parse(shadowOf(dialog).getLastLoadedUrl()).getQueryParameter("scope");
			if (scope != null) {
				permissions.addAll(Arrays.asList(scope.split(",")));
			}
			String token = "token" + tokens.size() + userId;
			tokens.put(token, userId);
			redirect = "fbconnect://success#access_token=" + token + "&expires_in=3600&granted_scopes=" + String.join(",", permissions);
		}
		shadowOf(dialog).getWebViewClient().shouldOverrideUrlLoading(dialog, redirect);
		// A permission request checks the new token with a batch before LoginActivity finishes.
		waitFor(login.get()::isFinishing);
		shadowOf(game).receiveResult(started.intent, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
	}

	/**
	 * The web view of the dialog shown last (login or app request).
	 */
	public static WebView dialogView()
	{
		return ReflectionHelpers.callInstanceMethod(ShadowDialog.getLatestDialog(), "getWebView");
	}

	/**
	 * Idles the main looper until done holds, for ten seconds at most.
	 */
	public static boolean waitFor(BooleanSupplier done) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			ShadowLooper.idleMainLooper();
		}
		return true;
	}
}
