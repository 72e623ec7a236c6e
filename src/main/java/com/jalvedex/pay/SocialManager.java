/*
 * Acts as the process-wide entry point for the social layer: it holds the configuration, selects
 * the API key, opens the score, settings and achievement stores and starts login. Server payloads
 * enter through handleResponse, which switches on the command in element 0. Depending on the
 * command, it updates SessionStore, page data, overlays or image-upload listeners, then notifies
 * registered delegates. Screen requests (chat, leaderboards, billing, web pages) first check
 * isForceShowWelcome and open the registration activity instead when the session was invalidated.
 * initialize must run before the getters and score methods, since it fills config, apiKey and the
 * databases that they read.
 */
package com.jalvedex.pay;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.PPYSession;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.PPYSocialAward;
import com.jalvedex.social.PPYSocialChallengeRecord;
import com.jalvedex.social.PPYSocialQuery;
import com.jalvedex.social.SocialRegistrationActivity;
import com.jalvedex.view.LazyImageView;
import com.jalvedex.view.OverlayMessage;
import com.jalvedex.view.OverlayTitleMessageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public final class SocialManager
{
  private String apiKey;
  private PPYSocial.Config config;
  private ScoreDatabase scoreDatabase;
  /**
   * Per-leaderboard score stores, filled lazily by getScoreDatabase(String) and keyed by the raw
   * leaderboard name.
   */
  private HashMap<String, ScoreDatabase> scoreDatabases = new HashMap<String, ScoreDatabase>(4);
  private SettingsDatabase settingsStore;
  private AchievementDatabase achievementDatabase;
  /**
   * Eager singleton; the constructor is private, so getInstance is the only way to reach this
   * state.
   */
  private static SocialManager instance = new SocialManager();
  /**
   * Delegates held strongly until removeDelegate; weakDelegates below holds listeners that may be
   * collected without being removed.
   */
  private ArrayList<PPYSocial.Delegate> delegates = new ArrayList<PPYSocial.Delegate>(4);
  private WeakList<PPYSocial.Delegate> weakDelegates = new WeakList<PPYSocial.Delegate>(4);
  /**
   * Starts true and is cleared only by server command -2; nothing in this class sets it back, so
   * from then on isForceShowWelcome can redirect screens to registration.
   */
  private boolean sessionValid = true;
  /**
   * Maps the public page numbers used by show and showLeaderboard to page ids; filled once in the
   * static block near the end of the class.
   */
  private static final HashMap<Integer, PageEntry> pageTable = new HashMap<Integer, PageEntry>(10);

  public static SocialManager getInstance() {
    return instance;
  }

  private SocialManager() {
  }

  /**
   * Builds the value sent as the sig parameter by setScore and updateScore: an MD5 of salt,
   * leaderboard name and score joined by underscores. For example, leaderboard "weekly" and score
   * 100 hash "SCORE_SIGNATURE_SALT_weekly_100". A null leaderboard is hashed as an empty name.
   */
  private String computeScoreSignature(String leaderboard, int score) {
    String name = StringUtils.nullAsEmpty(leaderboard);
    return CryptoUtils.md5(StringUtils.format("%s_%s_%d", "SCORE_SIGNATURE_SALT", name, score));
  }

  // Snapshot of the caller's config; the registration delay is capped at 3.
  private PPYSocial.Config copyConfig(Context context, PPYSocial.Config config) {
    final String apiKey = config.getApiKey();
    final String chinaApiKey = config.getChinaApiKey();
    final PPYSNSRegion region = config.getSNSRegion();
    final String preferredLanguage = config.getPreferredLanguage();
    final String mapsApiKey = config.getAndroidMapsAPIKey();
    final int registrationDelay = config.timeToShowRegistration() <= 3 ? config.timeToShowRegistration() : 3;
    final int billingChannels = config.getBillingChannels();
    final boolean leaderboardVisible = config.isLeaderboardVisible();
    final boolean skipEnabled = config.isSkipEnabledInRegistration();
    final Class rClass = config.getRClass();
    // The anonymous Config returns the values read above, so later changes to the caller's object
    // do not reach this manager.
    return new PPYSocial.Config() {
      public final String getApiKey() {
        return apiKey;
      }

      public final String getChinaApiKey()
      {
        return chinaApiKey;
      }

      public final PPYSNSRegion getSNSRegion()
      {
        return region;
      }

      public final String getPreferredLanguage()
      {
        return preferredLanguage;
      }

      public final String getAndroidMapsAPIKey()
      {
        return mapsApiKey;
      }

      public final int timeToShowRegistration()
      {
        return registrationDelay;
      }

      public final int getBillingChannels()
      {
        return billingChannels;
      }

      public final boolean isLeaderboardVisible()
      {
        return leaderboardVisible;
      }

      public final boolean isSkipEnabledInRegistration()
      {
        return skipEnabled;
      }

      public final Class getRClass()
      {
        return rClass;
      }
    };
  }

  /**
   * Each fire method follows the same pattern: strong delegates first, then weak ones, each over a
   * copy of the list. Delegates can therefore add or remove themselves inside a callback without
   * disturbing the loop. A callback that throws is logged and skipped, so the remaining delegates
   * are still notified.
   */
  private void fireAccountChanged(int oldUid, int newUid) {
    ArrayList<PPYSocial.Delegate> delegatesCopy = new ArrayList<PPYSocial.Delegate>(this.delegates);
    for (int i = 0; i < delegatesCopy.size(); i++)
      try {
        delegatesCopy.get(i).onAccountChanged(oldUid, newUid);
      } catch (Exception e) {
        Logger.w(e, "Failed to invoke onAccountChanged");
      }
    delegatesCopy.clear();
    // The weak list is copied with its size as capacity; entries whose referents were collected
    // come back null and are skipped below.
    WeakList<PPYSocial.Delegate> weakDelegatesCopy = new WeakList<PPYSocial.Delegate>(this.weakDelegates.size());
    weakDelegatesCopy.addAll(this.weakDelegates);
    int count = weakDelegatesCopy.size();
    for (int i = 0; i < count; i++)
      try {
        PPYSocial.Delegate delegate = weakDelegatesCopy.get(i);
        if (delegate != null)
          delegate.onAccountChanged(oldUid, newUid);
      }
      catch (Exception e) {
        Logger.w(e, "Failed to invoke onAccountChanged on weak ref");
      }
  }

  private void fireScoreUpdated()
  {
    ArrayList<PPYSocial.Delegate> delegatesCopy = new ArrayList<PPYSocial.Delegate>(this.delegates);
    for (int i = 0; i < delegatesCopy.size(); i++)
      try {
        delegatesCopy.get(i).onScoreUpdated();
      } catch (Exception e) {
        Logger.w(e, "Failed to invoke onScoreUpdated");
      }
    delegatesCopy.clear();
    WeakList<PPYSocial.Delegate> weakDelegatesCopy = new WeakList<PPYSocial.Delegate>(this.weakDelegates.size());
    weakDelegatesCopy.addAll(this.weakDelegates);
    int count = weakDelegatesCopy.size();
    for (int i = 0; i < count; i++)
      try {
        PPYSocial.Delegate delegate = weakDelegatesCopy.get(i);
        if (delegate != null)
          delegate.onScoreUpdated();
      }
      catch (Exception e) {
        Logger.w(e, "Failed to invoke onScoreUpdated on weak ref");
      }
  }

  private void fireSessionUpdated()
  {
    ArrayList<PPYSocial.Delegate> delegatesCopy = new ArrayList<PPYSocial.Delegate>(this.delegates);
    Logger.d("fireSessionUpdated: " + delegatesCopy);
    for (int i = 0; i < delegatesCopy.size(); i++)
      try {
        delegatesCopy.get(i).onSessionUpdated();
      } catch (Exception e) {
        Logger.w(e, "Failed to invoke onSessionUpdated");
      }
    delegatesCopy.clear();
    WeakList<PPYSocial.Delegate> weakDelegatesCopy = new WeakList<PPYSocial.Delegate>(this.weakDelegates.size());
    weakDelegatesCopy.addAll(this.weakDelegates);
    int count = weakDelegatesCopy.size();
    for (int i = 0; i < count; i++)
      try {
        PPYSocial.Delegate delegate = weakDelegatesCopy.get(i);
        if (delegate != null)
          delegate.onSessionUpdated();
      }
      catch (Exception e) {
        Logger.w(e, "Failed to invoke onSessionUpdated on weak ref");
      }
  }

  private void initLogin(Context context)
  {
    int initTimes = this.settingsStore.kvInt("init_times", 0);
    this.settingsStore.kvSaveInt("init_times", initTimes + 1, -1);
    if ((initTimes >= this.config.timeToShowRegistration()) && (this.settingsStore.kvInt("welcome_page", 0) == 0)) {
      this.settingsStore.kvSaveInt("welcome_page", 1, -1);
      showWelcome(context);
    } else {
      CacheManager.getWebCache().tryLogin();
    }
  }

  /**
   * Opens the signup page at most once: welcome_page is set to 1 before navigating. For example,
   * with a registration delay of 3 and init_times at 3 for a casual user, the page opens and later
   * calls do nothing. The counter is incremented by initialize, not here.
   */
  private void showRegister(Context context) {
    int initTimes = this.settingsStore.kvInt("init_times", 0);
    if ((initTimes >= this.config.timeToShowRegistration()) && (PPYSocial.isCasualUser()) && (this.settingsStore.kvInt("welcome_page", 0) == 0)) {
      this.settingsStore.kvSaveInt("welcome_page", 1, -1);
      PageNavigator.openPRIALink(context, "static_signup_complete");
    }
  }

  /**
   * Reports missing manifest permissions in the log and in a long toast, one permission per line;
   * initialization continues either way.
   */
  private void validateIntegration(Context context) {
    String[] missingPermissions = validatePermissions(context, "android.permission.INTERNET", "android.permission.GET_ACCOUNTS", "android.permission.READ_PHONE_STATE", "android.permission.SYSTEM_ALERT_WINDOW", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO");
    if (missingPermissions.length > 0) {
      StringBuilder message = new StringBuilder("Invalid Social SDK integration: required permissions are missing in AndroidManifest.xml");
      for (int i = 0; i < missingPermissions.length; i++) {
        String permission = missingPermissions[i];
        message.append("\n\t").append(permission);
      }
      String text = message.toString();
      Logger.e(text);
      Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Returns only the permissions that checkCallingOrSelfPermission reports as not granted, in the
   * order given; an empty array means all are present.
   */
  private String[] validatePermissions(Context context, String... permissions) {
    ArrayList<String> missing = new ArrayList<String>();
    for (int i = 0; i < permissions.length; i++) {
      String permission = permissions[i];
      if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
        missing.add(permission);
    }
    return missing.toArray(new String[missing.size()]);
  }

  /**
   * The weak flag picks which list receives the delegate; the contains checks keep either list
   * free of duplicates. The same delegate could still sit in both lists if added once each way.
   */
  public final synchronized void addDelegate(PPYSocial.Delegate delegate, boolean weak) {
    if (weak) {
      if (!this.weakDelegates.contains(delegate))
        this.weakDelegates.add(delegate);
    }
    else if (!this.delegates.contains(delegate))
      this.delegates.add(delegate);
  }

  public final void addPayment(Context context, PPYPayment payment)
  {
    addPayment(context, payment, true);
  }

  /**
   * The inActivity flag chooses between the full PaymentDialog and the alert-style dialog, unless
   * the session was invalidated, in which case the registration screen opens instead.
   */
  public final void addPayment(Context context, PPYPayment payment, boolean inActivity)
  {
    if (isForceShowWelcome())
      showWelcome(context);
    else if (inActivity) {
      new PaymentDialog(context, payment).show();
    } else {
      new PaymentAlertDialog(context, payment).show();
    }
  }

  /**
   * Returns null when no application context has been set yet, for example before initialize.
   * Callers must check the result before showing it.
   */
  public final OverlayMessage createOverlayMessage(String imageUrl, String message, View.OnClickListener listener)
  {
    OverlayMessage overlay = null;
    Application application = AppContextHolder.getApplicationContext();
    if (application != null) {
      LazyImageView imageView = new LazyImageView(application);
      OverlayTitleMessageView messageView = new OverlayTitleMessageView(application, imageView);
      ((LazyImageView)messageView.getImageView()).setImageUrl(imageUrl);
      messageView.getTextView().setText(message);
      overlay = new OverlayMessage(application, messageView);
      overlay.setOnClickListener(listener);
    }
    return overlay;
  }

  public final void dispose() {
    AppContextHolder.quit();
  }

  public final AchievementDatabase getAchievementDatabase() {
    return this.achievementDatabase;
  }

  public final void getAchievementList(PPYAchievementDelegate delegate) {
    new AchievementLoader(delegate).getAchievementList();
  }

  public final String getApiKey()
  {
    return this.apiKey;
  }

  /**
   * Builds the avatar address by appending the uid as a query parameter to the shared base URL; no
   * request is made here.
   */
  public final String getAvatarUrlString(int uid) {
    return ApiConstants.baseUrl + "getavatarhead?uid=" + uid;
  }

  public final ScoreDatabase getScoreDatabase() {
    return this.scoreDatabase;
  }

  /**
   * A null or empty name maps to the default store created in initialize. Other names get their
   * own store, named with an MD5 of the leaderboard and cached, so repeated calls reuse one
   * instance.
   */
  public final ScoreDatabase getScoreDatabase(String leaderboard) {
    if (StringUtils.isEmpty(leaderboard))
      return this.scoreDatabase;
    ScoreDatabase database = this.scoreDatabases.get(leaderboard);
    if (database == null) {
      database = new ScoreDatabase("com.jalvedex.social.score" + CryptoUtils.md5(leaderboard));
      this.scoreDatabases.put(leaderboard, database);
    }
    return database;
  }

  public final PPYSocial.Config getSocialConfig() {
    return this.config;
  }

  /**
   * Element 0 of the payload is the command and later elements are its arguments. Negative
   * commands cover the casual credential, session invalidation and page updates, 0 is a full
   * login, and 1 to 6 and 71 cover friends, nickname, scores, overlays and uploads. Any exception
   * thrown while handling a command is caught and logged with the payload, so a malformed message
   * does not propagate to the caller. A null payload is ignored.
   */
  public final void handleResponse(JSONArray payload) {
    if (payload != null) {
      SessionStore sessionStore = SessionStore.getInstance();
      try {
        int command = payload.optInt(0);
        switch (command) {
        case -3:
          File casualFlag = new File(AppContextHolder.getApplicationContext().getFilesDir(), SdkConstants.casualFlagFile);
          // A non-empty credential in element 1 is written to the casual flag file, and an empty
          // or missing one deletes that file. Element 2 equal to 1 marks the session as casual.
          String credential = payload.optString(1, null);
          SessionStore.getInstance().setCasual(payload.optInt(2, 0) == 1);
          if (StringUtils.isEmpty(credential))
            CryptoUtils.deleteFile(casualFlag);
          else
            CryptoUtils.writeBytesToFile(casualFlag, StringUtils.getBytes(credential));
          showRegister(AppContextHolder.getApplicationContext());
          break;
        case -2:
          this.sessionValid = false;
          break;
        case -1:
          PageStore.getInstance().updatePages(payload);
          break;
        case 0:
          // The previous uid is read before the store is overwritten, so an account switch can be
          // detected below.
          int previousUid = sessionStore.getUID();

          // The current session is logged out and its database closed before the new login values
          // are written.
          AppContextHolder.getSession().logout();
          AppContextHolder.sessionDatabase.close();

          sessionStore.setUID(payload.optInt(1));
          sessionStore.setSessionKey(payload.optString(2));
          // The expiry is stored in epoch seconds as now plus the lifetime in element 3. For
          // example, 1,000,000 s now and 3600 gives 1,003,600.
          sessionStore.setExpirationDate(System.currentTimeMillis() / 1000L + payload.optInt(3));
          sessionStore.setNickname(payload.optString(4));
          sessionStore.setAppID(payload.optInt(6));
          sessionStore.setDev(payload.optInt(7, 0) > 0);
          sessionStore.sessionSignature = payload.optString(8, null);
          sessionStore.setSessionSecret(payload.optString(9, null));
          sessionStore.setSessionReceipt(payload.optString(10, null));
          sessionStore.save();

          // An account change is reported only when a positive uid existed and differs from the
          // new one. For example, 12 to 34 fires onAccountChanged(12, 34), while a first login
          // from uid 0 does not.
          if ((previousUid > 0) && (sessionStore.getUID() != previousUid)) {
            fireAccountChanged(previousUid, sessionStore.getUID());
          }
          // After the data-state notice, session delegates are told last, once the new values have
          // been saved.
          AppContextHolder.getSession().fireDataStateChanged();
          fireSessionUpdated();
          break;
        case 1:
          AppContextHolder.getSession().reupdateFriendList(payload);
          break;
        case 2:
          break;
        case 3:
          sessionStore.setNickname(payload.optString(1, sessionStore.getNickname()));
          fireSessionUpdated();
          break;
        case 4:
          // Scores are ignored while the session is not connected.
          if (sessionStore.isConnected()) {
            JSONArray scores = payload.optJSONArray(1);
            // Element 1 is a flat array of name and value pairs, hence the step of 2. For example,
            // ["a", 10, "b", 5] sets a=10 and b=5; an odd trailing name gets 0.
            for (int i = 0; i < scores.length(); i += 2) {
              sessionStore.setScore(scores.optString(i, null), scores.optInt(i + 1, 0));
            }
            fireScoreUpdated();
          }
          break;
        case 5:
          // Defaults apply when elements are absent: 5000 for the duration argument, bottom
          // gravity, and 100 for the last argument.
          OverlayMessage.showTitleMessage(payload.optString(1), payload.optString(2), payload.optString(3), payload.optString(4), payload.optInt(5, 5000), ThreadUtils.toGravity(payload.optString(6, "bottom"), Gravity.BOTTOM), payload.optInt(7, 100));
          break;
        case 6:
          OverlayMessage.showMessage(payload.optString(1), payload.optString(2), payload.optString(3), payload.optInt(4, 5000), ThreadUtils.toGravity(payload.optString(5, "bottom"), Gravity.BOTTOM), payload.optInt(6, 100));
          break;
        case 71:
          int uploaded = payload.optInt(1, 0);
          // Element 2 has the form "x-y" and the part after the hyphen is the request id. For
          // example, "7-42" gives 42. A value without a hyphen throws and lands in the outer
          // catch.
          String[] ids = payload.optString(2).split("-");
          StringUtils.intValue(ids[0]);
          int requestId = StringUtils.intValue(ids[1]);
          // Element 3 is passed to the listener only on success; otherwise only the request id is
          // reported.
          if (uploaded == 1) {
            ImageUploadListener.onImageUploaded(requestId, payload.optInt(3)); break;
          }
          ImageUploadListener.onImageUploadFailed(requestId);
          break;
        default:
          Logger.i("unknown payload cmd, %s", command);
        }
      }
      catch (Exception e) {
        Logger.e(e, "Failed to process payload %s", payload);
      }
    }
  }
  /**
   * Runs once per application: the body is skipped when the stored application context already
   * equals this context's application. The config is copied before AppContextHolder.initialize,
   * and apiKey is assigned only after the provider lookup, so isInitialized stays false if an
   * earlier step throws.
   */
  public final void initialize(Context context, PPYSocial.Config config) {
    try {
      if (AppContextHolder.getApplicationContext() != context.getApplicationContext()) {
        Context appContext = context.getApplicationContext();
        this.config = copyConfig(appContext, config);
        AppContextHolder.initialize(appContext);
        Tracker.trackPageView("/sdk_init");
        Tracker.trackEvent("sdk", "init", appContext.getPackageName(), 0);
        appContext.getResources().getDisplayMetrics();
        validateIntegration(context);
        boolean providerFound = false;
        try {
          ProviderInfo[] providers = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_PROVIDERS).providers;
          if (providers != null) {
            for (ProviderInfo provider : providers) {
              if ((provider != null) && ("com.jalvedex.social.PPYSocialContentProvider".equals(provider.name))) {
                providerFound = true;
                CacheProviderConfig.cacheUri = "content://" + provider.authority + "/cache/";
                break;
              }
            }
          }
        }
        catch (Exception e) {
          Logger.e("Failed to read the configuration of PPYSocialContentProvider: %s", e);
        }
        if (!providerFound) {
          Logger.e("Failed to find the configuration of PPYSocialContentProvider");
        }
        // The China region uses the separate China key and every other region uses the standard
        // key.
        this.apiKey = (this.config.getSNSRegion() == PPYSNSRegion.CHINA ? this.config.getChinaApiKey() : this.config.getApiKey());

        ConfigManager.getInstance().init(this.config);
        SessionStore.getInstance().setApiKey(this.apiKey);

        this.scoreDatabase = new ScoreDatabase("com.jalvedex.social.score");
        this.settingsStore = DatabaseManager.getInstance().settingDB();

        this.achievementDatabase = new AchievementDatabase("com.jalvedex.social.achievement");

        SessionStore.getInstance().setDev(false);
        // A key starting with "dev-" switches the session to dev mode and shows a toast; dev mode
        // is reset to false first, so it never survives from an earlier state.
        if (this.apiKey.startsWith("dev-")) {
          SessionStore.getInstance().setDev(true);
          ThreadUtils.showToast("Enabled dev mode of Papaya Social SDK", Toast.LENGTH_LONG);
        }
        // Counts launches in the settings store; showRegister compares this counter with the
        // registration delay.
        int initTimes = this.settingsStore.kvInt("init_times", 0);
        this.settingsStore.kvSaveInt("init_times", initTimes + 1, -1);
        CacheManager.getWebCache().tryLogin();
        Logger.i("Papaya Social SDK (%s/%s) is initialized. LBS support (%b)", SdkConstants.sdkVersion, "178", false);
      }
    } catch (Exception e) {
      Toast.makeText(context, "Failed to initialize Papaya Social", Toast.LENGTH_SHORT).show();
      Logger.e(e, "Error occurred while initializing Papaya Social SDK");
    }
  }

  /**
   * True only when all three hold: the server invalidated the session, there is no connected
   * session, and no web login is in progress.
   */
  public final boolean isForceShowWelcome() {
    return (!this.sessionValid) && (!PPYSession.getInstance().isConnected()) && (!CacheManager.getWebCache().isLoggingin());
  }

  public final boolean isInitialized() {
    return this.apiKey != null;
  }

  public final void loadAchievement(int id, PPYAchievementDelegate delegate) {
    new AchievementLoader(delegate).loadAchievement(id);
  }

  public final void postNewsfeed(String message, String link)
  {
    postNewsfeed(message, link, 0);
  }

  /**
   * An empty or null message sends nothing. The message and the optional link are URI-encoded into
   * a json_postnewsfeed request, and the request runs as a dispatchable connection task.
   */
  public final void postNewsfeed(String message, String link, int type) {
    if (!StringUtils.isEmpty(message)) {
      StringBuilder url = new StringBuilder("json_postnewsfeed").append("?message=").append(Uri.encode(message)).append("&type=").append(type);
      if (link != null)
        url.append("&uri=").append(Uri.encode(link));
      ConnectionTask task = new ConnectionTask(UrlUtils.createURL(url.toString()), false);
      task.setDispatchable(true);
      task.start(true);
    }
  }

  public final void recommendMyApp(String message) {
    new RecommendAppDialog(AppContextHolder.getApplicationContext(), message).show();
  }

  /**
   * Removes the delegate from both lists, so it works for either registration mode.
   */
  public final synchronized void removeDelegate(PPYSocial.Delegate delegate) {
    this.delegates.remove(delegate);
    this.weakDelegates.remove(delegate);
  }

  public final AwardTask sendAward(PPYSocialAward award) {
    AwardTask task = new AwardTask(award);
    task.start(true);
    return task;
  }

  /**
   * Payload type 0 sends the text payload; any other type sends the binary payload. The type value
   * is included in both cases.
   */
  public final PPYSocialQuery sendChallenge(PPYSocialChallengeRecord record, PPYSocialQuery.QueryDelegate delegate)
  {
    PPYSocialQuery query = new PPYSocialQuery("w_send_challenge", delegate);
    query.put("cid", record.getChallengeDefinitionID()).put("rid", record.getReceiverUserID()).put("msg", record.getMessage());
    if (record.getPayloadType() == 0)
      query.put("payload", record.getPayload()).put("type", record.getPayloadType());
    else
      query.put("payload", record.getPayloadBinary()).put("type", record.getPayloadType());
    submitQuery(query);
    return query;
  }

  /**
   * Sends the score with update=1, then records it locally: it is added to that leaderboard's
   * score store and written as the session's score for that leaderboard, replacing any previous
   * value.
   */
  public final void setScore(int score, String leaderboard)
  {
    StringBuilder url = new StringBuilder("json_updatescore?update=1").append("&value=").append(score);
    if (leaderboard != null)
      url.append("&name=").append(Uri.encode(leaderboard));
    url.append("&sig=").append(Uri.encode(computeScoreSignature(leaderboard, score)));
    ConnectionTask task = new ConnectionTask(UrlUtils.createURL(url.toString()), false);
    task.setDispatchable(true);
    task.start(true);

    getScoreDatabase(leaderboard).addScore(score);
    SessionStore.getInstance().setScore(leaderboard, score);
  }

  /**
   * Page 10 goes to showLBS instead of its table entry. Other numbers look up pageTable, so a
   * number with no entry fails when the entry is read.
   */
  public final void show(Context context, int page) {
    if (page == 10) {
      showLBS(context);
    } else {
      PageEntry entry = pageTable.get(page);
      showWebActivity(context, entry.pageId, entry.parentTab, entry.allowBack);
    }
  }

  public final void showBillingChannel(Context context, int papayas, boolean allowGoogleCheckout) {
    if (isForceShowWelcome()) {
      showWelcome(context);
    } else {
      // A checkout link is used only if the caller allows it, the region is GLOBAL and bit 0 of
      // the billing channels is set. For example, channels 3 qualify and 2 do not.
      boolean googleCheckout = (allowGoogleCheckout) && (this.config.getSNSRegion() == PPYSNSRegion.GLOBAL) && ((this.config.getBillingChannels() & 0x1) == 1);

      String page;
      if (googleCheckout) {
        page = StringUtils.format("static_googlecheckout?papayas=%d", papayas);
        PageNavigator.openPRIALink(context, page);
      } else {
        page = StringUtils.format("static_getpapayas?papayas=%d", papayas);
        PageNavigator.openPRIALink(context, page);
      }
    }
  }

  public final void showChat(Context context) {
    if (isForceShowWelcome())
      showWelcome(context);
    else
      PageNavigator.openPRIALink(context, "friends://", "chat");
  }

  public final void showHome(Context context, int page)
  {
    PageNavigator.openHome(ThreadUtils.contextAsActivity(context), page);
  }

  public final void showLBS(Context context) {
    if (isForceShowWelcome())
      showWelcome(context);
    else
      ThreadUtils.showToast("LBS is not enabled", Toast.LENGTH_LONG);
  }

  /**
   * Global requests use entry 5 and local ones entry 6. A name is appended as an encoded query;
   * for example, "weekly top" gives "static_leaderboard?name=weekly%20top".
   */
  public final void showLeaderboard(Context context, String name, boolean global)
  {
    PageEntry entry;
    if (global)
      entry = pageTable.get(5);
    else {
      entry = pageTable.get(6);
    }
    String pageId = entry.pageId;
    if (name != null)
      pageId = pageId + "?name=" + Uri.encode(name);
    showWebActivity(context, pageId, entry.parentTab, entry.allowBack);
  }

  /**
   * Chat, lbs and login prefixes map to their screens; any other non-empty string is opened as a
   * page id with no parent tab and back allowed. Errors are only logged.
   */
  public final void showURL(Context context, String url) {
    try {
      if (StringUtils.isNotEmpty(url))
        if (url.startsWith("chat://"))
          showChat(context);
        else if (url.startsWith("lbs://"))
          showLBS(context);
        else if (url.startsWith("login://"))
          showWelcome(context);
        else
          showWebActivity(context, url, null, true);
    } catch (Exception e) {
      Logger.w(e, "failed to showURL: " + url);
    }
  }

  /**
   * Pairs a page id with the tab it opens under and whether back navigation is allowed.
   */
  static final class PageEntry
  {
    public final String pageId;
    public final String parentTab;
    public boolean allowBack = true;

    /**
     * The single-argument form leaves parentTab null and sets allowBack to false.
     */
    PageEntry(String pageId) {
      this(pageId, (byte)0);
    }

    private PageEntry(String pageId, byte unused)
    {
      this.pageId = pageId;
      this.parentTab = null;
      this.allowBack = false;
    }

    /**
     * The two-argument form keeps the field default, so allowBack stays true.
     */
    PageEntry(String pageId, String parentTab) {
      this(pageId, parentTab, (byte)0);
    }

    private PageEntry(String pageId, String parentTab, byte unused)
    {
      this.pageId = pageId;
      this.parentTab = parentTab;
    }
  }

	public final void showWelcome(Context context) {
		PageNavigator.startActivity(context, new Intent(
				AppContextHolder.getApplicationContext(), SocialRegistrationActivity.class));
	}

	/**
	 * Every web page opened through this class passes here, so the forced-welcome check applies to
	 * each one. Navigation errors are logged and not rethrown.
	 */
	public final void showWebActivity(Context context, String pageId,
			String parentTab, boolean allowBack) {
		try {
			if (isForceShowWelcome()) {
				showWelcome(context);
			} else {
				PageNavigator.openPRIALink(context, pageId, parentTab,
						allowBack, null);
			}
		} catch (Exception e) {
			Logger.e(e, "Failed to show web activity");
		}
	}

  /**
   * Only entry 6 uses the single-argument constructor, so the local leaderboard is the one page
   * opened with back disabled.
   */
  static
  {
    pageTable.put(0, new PageEntry("static_home", "home"));
    pageTable.put(1, new PageEntry("static_friends", "home"));
    pageTable.put(2, new PageEntry("static_photos", null));
    pageTable.put(3, new PageEntry("static_mail", null));
    pageTable.put(4, new PageEntry("static_newavatarnavi", null));
    pageTable.put(5, new PageEntry("static_leaderboard", "apps"));
    pageTable.put(6, new PageEntry("static_localleaderboard"));
    pageTable.put(7, new PageEntry("static_invite", null));
    pageTable.put(8, new PageEntry("static_achievement", "apps"));
    pageTable.put(9, new PageEntry("static_mycircles", "circle"));
    pageTable.put(10, new PageEntry("static_mylocation", "location"));
    pageTable.put(11, new PageEntry("static_challenge_list", null));
    pageTable.put(12, new PageEntry("static_moreapps", null));
    pageTable.put(13, new PageEntry("static_signup_complete", null));
    pageTable.put(14, new PageEntry("static_moreapps", "apps"));
    pageTable.put(15, new PageEntry("static_getpapayas", null));
  }

  public final PPYSocialQuery updateChallengeStatus(int receiverId, int status,
			PPYSocialQuery.QueryDelegate delegate) {
		PPYSocialQuery query = new PPYSocialQuery("w_update_challenge_status",
				delegate);
		query.put("rid", receiverId).put("status", status);
		submitQuery(query);

		return query;
	}

	/**
	 * Starts the query task and returns it; sendChallenge and updateChallengeStatus use this to
	 * submit, and then return the query object instead of the task.
	 */
	public final QueryTask submitQuery(PPYSocialQuery query) {
		QueryTask task = new QueryTask(query);
		task.start(false);
		return task;
	}

  /**
   * Sends the score with update=0 and adds it to the session's running total instead of replacing
   * it. For example, a stored 50 plus updateScore(20) gives 70. Unlike setScore, it does not write
   * to the score store.
   */
  public final void updateScore(int score, String leaderboard)
  {
    StringBuilder url = new StringBuilder("json_updatescore?update=0").append("&value=").append(score);
    if (leaderboard != null)
      url.append("&name=").append(Uri.encode(leaderboard));
    url.append("&sig=").append(Uri.encode(computeScoreSignature(leaderboard, score)));
    ConnectionTask task = new ConnectionTask(UrlUtils.createURL(url.toString()), false);
    task.setDispatchable(true);
    task.start(true);

    SessionStore sessionStore = SessionStore.getInstance();
    sessionStore.setScore(leaderboard, sessionStore.getScore(leaderboard) + score);
  }
}
