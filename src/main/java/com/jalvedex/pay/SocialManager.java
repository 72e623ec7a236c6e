package com.jalvedex.pay;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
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
  private HashMap<String, ScoreDatabase> scoreDatabases = new HashMap(4);
  private SettingsDatabase settingsStore;
  private AchievementDatabase achievementDatabase;
  private static SocialManager instance = new SocialManager();
  private ArrayList<PPYSocial.Delegate> delegates = new ArrayList(4);
  private WeakList<PPYSocial.Delegate> weakDelegates = new WeakList(4);
  private boolean sessionValid = true;
  private static final HashMap<Integer, PageEntry> pageTable = new HashMap(10);

  public static SocialManager getInstance() {
    return instance;
  }

  private SocialManager() {
  }

  private String computeScoreSignature(String paramString, int paramInt) {
    String str = StringUtils.nullAsEmpty(paramString);
    return CryptoUtils.md5(StringUtils.format("%s_%s_%d", new Object[] { "SCORE_SIGNATURE_SALT", str, Integer.valueOf(paramInt) }));
  }

  // Snapshot of the caller's config; the registration delay is capped at 3.
  private PPYSocial.Config copyConfig(Context paramContext, PPYSocial.Config paramConfig) {
    final String str1 = paramConfig.getApiKey();
    final String str2 = paramConfig.getChinaApiKey();
    final PPYSNSRegion localPPYSNSRegion = paramConfig.getSNSRegion();
    final String str3 = paramConfig.getPreferredLanguage();
    final String str4 = paramConfig.getAndroidMapsAPIKey();
    final int i = paramConfig.timeToShowRegistration() <= 3 ? paramConfig.timeToShowRegistration() : 3;
    final int j = paramConfig.getBillingChannels();
    final boolean bool1 = paramConfig.isLeaderboardVisible();
    final boolean bool2 = paramConfig.isSkipEnabledInRegistration();
    final Class localClass = paramConfig.getRClass();
    return new PPYSocial.Config() {
      public final String getApiKey() {
        return str1;
      }

      public final String getChinaApiKey()
      {
        return str2;
      }

      public final PPYSNSRegion getSNSRegion()
      {
        return localPPYSNSRegion;
      }

      public final String getPreferredLanguage()
      {
        return str3;
      }

      public final String getAndroidMapsAPIKey()
      {
        return str4;
      }

      public final int timeToShowRegistration()
      {
        return i;
      }

      public final int getBillingChannels()
      {
        return j;
      }

      public final boolean isLeaderboardVisible()
      {
        return bool1;
      }

      public final boolean isSkipEnabledInRegistration()
      {
        return bool2;
      }

      public final Class getRClass()
      {
        return localClass;
      }
    };
  }

  private void fireAccountChanged(int paramInt1, int paramInt2) {
    ArrayList localArrayList = new ArrayList(this.delegates);
    for (int i = 0; i < localArrayList.size(); i++)
      try {
        PPYSocial.Delegate localDelegate1 = (PPYSocial.Delegate)localArrayList.get(i);
        localDelegate1.onAccountChanged(paramInt1, paramInt2);
      } catch (Exception localException1) {
        Logger.w(localException1, "Failed to invoke onAccountChanged", new Object[0]);
      }
    localArrayList.clear();
    WeakList localWeakList = new WeakList(this.weakDelegates.size());
    localWeakList.addAll(this.weakDelegates);
    int j = localWeakList.size();
    for (int k = 0; k < j; k++)
      try {
        PPYSocial.Delegate localDelegate2 = (PPYSocial.Delegate)localWeakList.get(k);
        if (localDelegate2 != null)
          localDelegate2.onAccountChanged(paramInt1, paramInt2);
      }
      catch (Exception localException2) {
        Logger.w(localException2, "Failed to invoke onAccountChanged on weak ref", new Object[0]);
      }
  }

  private void fireScoreUpdated()
  {
    ArrayList localArrayList = new ArrayList(this.delegates);
    for (int i = 0; i < localArrayList.size(); i++)
      try {
        PPYSocial.Delegate localDelegate1 = (PPYSocial.Delegate)localArrayList.get(i);
        localDelegate1.onScoreUpdated();
      } catch (Exception localException1) {
        Logger.w(localException1, "Failed to invoke onScoreUpdated", new Object[0]);
      }
    localArrayList.clear();
    WeakList localWeakList = new WeakList(this.weakDelegates.size());
    localWeakList.addAll(this.weakDelegates);
    int j = localWeakList.size();
    for (int k = 0; k < j; k++)
      try {
        PPYSocial.Delegate localDelegate2 = (PPYSocial.Delegate)localWeakList.get(k);
        if (localDelegate2 != null)
          localDelegate2.onScoreUpdated();
      }
      catch (Exception localException2) {
        Logger.w(localException2, "Failed to invoke onScoreUpdated on weak ref", new Object[0]);
      }
  }

  private void fireSessionUpdated()
  {
    ArrayList localArrayList = new ArrayList(this.delegates);
    Logger.d("fireSessionUpdated: " + localArrayList, new Object[0]);
    for (int i = 0; i < localArrayList.size(); i++)
      try {
        PPYSocial.Delegate localDelegate1 = (PPYSocial.Delegate)localArrayList.get(i);
        localDelegate1.onSessionUpdated();
      } catch (Exception localException1) {
        Logger.w(localException1, "Failed to invoke onSessionUpdated", new Object[0]);
      }
    localArrayList.clear();
    WeakList localWeakList = new WeakList(this.weakDelegates.size());
    localWeakList.addAll(this.weakDelegates);
    int j = localWeakList.size();
    for (int k = 0; k < j; k++)
      try {
        PPYSocial.Delegate localDelegate2 = (PPYSocial.Delegate)localWeakList.get(k);
        if (localDelegate2 != null)
          localDelegate2.onSessionUpdated();
      }
      catch (Exception localException2) {
        Logger.w(localException2, "Failed to invoke onSessionUpdated on weak ref", new Object[0]);
      }
  }

  private void initLogin(Context paramContext)
  {
    int i = this.settingsStore.kvInt("init_times", 0);
    this.settingsStore.kvSaveInt("init_times", i + 1, -1);
    if ((i >= this.config.timeToShowRegistration()) && (this.settingsStore.kvInt("welcome_page", 0) == 0)) {
      this.settingsStore.kvSaveInt("welcome_page", 1, -1);
      showWelcome(paramContext);
    } else {
      CacheManager.getWebCache().tryLogin();
    }
  }

  private void showRegister(Context paramContext) {
    int i = this.settingsStore.kvInt("init_times", 0);
    if ((i >= this.config.timeToShowRegistration()) && (PPYSocial.isCasualUser()) && (this.settingsStore.kvInt("welcome_page", 0) == 0)) {
      this.settingsStore.kvSaveInt("welcome_page", 1, -1);
      PageNavigator.openPRIALink(paramContext, "static_signup_complete");
    }
  }

  private void validateIntegration(Context paramContext) {
    String[] arrayOfString = validatePermissions(paramContext, new String[] { "android.permission.INTERNET", "android.permission.GET_ACCOUNTS", "android.permission.READ_PHONE_STATE", "android.permission.SYSTEM_ALERT_WINDOW", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO" });
    if (arrayOfString.length > 0) {
      StringBuilder localStringBuilder = new StringBuilder("Invalid Social SDK integration: required permissions are missing in AndroidManifest.xml");
      for (int i = 0; i < arrayOfString.length; i++) {
        String str = arrayOfString[i];
        localStringBuilder.append("\n\t").append(str);
      }
      String str = localStringBuilder.toString();
      Logger.e(str, new Object[0]);
      Toast.makeText(paramContext, str, 1).show();
    }
  }

  private String[] validatePermissions(Context paramContext, String... paramArrayOfString) {
    ArrayList localArrayList = new ArrayList();
    for (int i = 0; i < paramArrayOfString.length; i++) {
      String str = paramArrayOfString[i];
      if (paramContext.checkCallingOrSelfPermission(str) != 0)
        localArrayList.add(str);
    }
    return (String[])localArrayList.toArray(new String[localArrayList.size()]);
  }

  public final synchronized void addDelegate(PPYSocial.Delegate paramDelegate, boolean paramBoolean) {
    if (paramBoolean) {
      if (!this.weakDelegates.contains(paramDelegate))
        this.weakDelegates.add(paramDelegate);
    }
    else if (!this.delegates.contains(paramDelegate))
      this.delegates.add(paramDelegate);
  }

  public final void addPayment(Context paramContext, PPYPayment paramPPYPayment)
  {
    addPayment(paramContext, paramPPYPayment, true);
  }

  public final void addPayment(Context paramContext, PPYPayment paramPPYPayment, boolean paramBoolean)
  {
    if (isForceShowWelcome())
      showWelcome(paramContext);
    else if (paramBoolean) {
      new PaymentDialog(paramContext, paramPPYPayment).show();
    } else {
      new PaymentAlertDialog(paramContext, paramPPYPayment).show();
    }
  }

  public final OverlayMessage createOverlayMessage(String paramString1, String paramString2, View.OnClickListener paramOnClickListener)
  {
    OverlayMessage localObject = null;
    Application localApplication = AppContextHolder.getApplicationContext();
    if (localApplication != null) {
      LazyImageView localLazyImageView = new LazyImageView(localApplication);
      OverlayTitleMessageView localOverlayTitleMessageView = new OverlayTitleMessageView(localApplication, localLazyImageView);
      ((LazyImageView)localOverlayTitleMessageView.getImageView()).setImageUrl(paramString1);
      localOverlayTitleMessageView.getTextView().setText(paramString2);
      localObject = new OverlayMessage(localApplication, localOverlayTitleMessageView);
      localObject.setOnClickListener(paramOnClickListener);
    }
    return localObject;
  }

  public final void dispose() {
    AppContextHolder.quit();
  }

  public final AchievementDatabase getAchievementDatabase() {
    return this.achievementDatabase;
  }

  public final void getAchievementList(PPYAchievementDelegate paramPPYAchievementDelegate) {
    new AchievementLoader(paramPPYAchievementDelegate).getAchievementList();
  }

  public final String getApiKey()
  {
    return this.apiKey;
  }

  public final String getAvatarUrlString(int paramInt) {
    return ApiConstants.baseUrl + "getavatarhead?uid=" + paramInt;
  }

  public final ScoreDatabase getScoreDatabase() {
    return this.scoreDatabase;
  }

  public final ScoreDatabase getScoreDatabase(String paramString) {
    if (StringUtils.isEmpty(paramString))
      return this.scoreDatabase;
    ScoreDatabase localScoreDatabase = (ScoreDatabase)this.scoreDatabases.get(paramString);
    if (localScoreDatabase == null) {
      localScoreDatabase = new ScoreDatabase("com.jalvedex.social.score" + CryptoUtils.md5(paramString));
      this.scoreDatabases.put(paramString, localScoreDatabase);
    }
    return localScoreDatabase;
  }

  public final PPYSocial.Config getSocialConfig() {
    return this.config;
  }

  public final void handleResponse(JSONArray paramJSONArray) {
    if (paramJSONArray != null) {
      SessionStore localSessionStore = SessionStore.getInstance();
      try {
        int i = paramJSONArray.optInt(0);
        switch (i) {
        case -3:
          File localFile = new File(AppContextHolder.getApplicationContext().getFilesDir(), SdkConstants.casualFlagFile);
          String str = paramJSONArray.optString(1, null);
          SessionStore.getInstance().setCasual(paramJSONArray.optInt(2, 0) == 1);
          if (StringUtils.isEmpty(str))
            CryptoUtils.deleteFile(localFile);
          else
            CryptoUtils.writeBytesToFile(localFile, StringUtils.getBytes(str));
          showRegister(AppContextHolder.getApplicationContext());
          break;
        case -2:
          this.sessionValid = false;
          break;
        case -1:
          PageStore.getInstance().updatePages(paramJSONArray);
          break;
        case 0:
          int k = localSessionStore.getUID();

          AppContextHolder.getSession().logout();
          AppContextHolder.sessionDatabase.close();

          localSessionStore.setUID(paramJSONArray.optInt(1));
          localSessionStore.setSessionKey(paramJSONArray.optString(2));
          localSessionStore.setExpirationDate(System.currentTimeMillis() / 1000L + paramJSONArray.optInt(3));
          localSessionStore.setNickname(paramJSONArray.optString(4));
          localSessionStore.setAppID(paramJSONArray.optInt(6));
          localSessionStore.setDev(paramJSONArray.optInt(7, 0) > 0);
          localSessionStore.sessionSignature = paramJSONArray.optString(8, null);
          localSessionStore.setSessionSecret(paramJSONArray.optString(9, null));
          localSessionStore.setSessionReceipt(paramJSONArray.optString(10, null));
          localSessionStore.save();

          if ((k > 0) && (localSessionStore.getUID() != k)) {
            fireAccountChanged(k, localSessionStore.getUID());
          }
          AppContextHolder.getSession().fireDataStateChanged();
          fireSessionUpdated();
          break;
        case 1:
          AppContextHolder.getSession().reupdateFriendList(paramJSONArray);
          break;
        case 2:
          break;
        case 3:
          localSessionStore.setNickname(paramJSONArray.optString(1, localSessionStore.getNickname()));
          fireSessionUpdated();
          break;
        case 4:
          if (localSessionStore.isConnected()) {
            JSONArray localJSONArray = paramJSONArray.optJSONArray(1);
            for (int j = 0; j < localJSONArray.length(); j += 2) {
              localSessionStore.setScore(localJSONArray.optString(j, null), localJSONArray.optInt(j + 1, 0));
            }
            fireScoreUpdated();
          }
          break;
        case 5:
          OverlayMessage.showTitleMessage(paramJSONArray.optString(1), paramJSONArray.optString(2), paramJSONArray.optString(3), paramJSONArray.optString(4), paramJSONArray.optInt(5, 5000), ThreadUtils.toGravity(paramJSONArray.optString(6, "bottom"), 80), paramJSONArray.optInt(7, 100));
          break;
        case 6:
          OverlayMessage.showMessage(paramJSONArray.optString(1), paramJSONArray.optString(2), paramJSONArray.optString(3), paramJSONArray.optInt(4, 5000), ThreadUtils.toGravity(paramJSONArray.optString(5, "bottom"), 80), paramJSONArray.optInt(6, 100));
          break;
        case 71:
          int i1 = paramJSONArray.optInt(1, 0);
          String[] arrayOfString = paramJSONArray.optString(2).split("-");
          StringUtils.intValue(arrayOfString[0]);
          int i3 = StringUtils.intValue(arrayOfString[1]);
          if (i1 == 1) {
            ImageUploadListener.onImageUploaded(i3, paramJSONArray.optInt(3)); break;
          }
          ImageUploadListener.onImageUploadFailed(i3);
          break;
        default:
          Logger.i("unknown payload cmd, %s", new Object[] { Integer.valueOf(i) });
        }
      }
      catch (Exception localException) {
        Logger.e(localException, "Failed to process payload %s", new Object[] { paramJSONArray });
      }
    }
  }
  public final void initialize(Context paramContext, PPYSocial.Config paramConfig) {
    try {
      if (AppContextHolder.getApplicationContext() != paramContext.getApplicationContext()) {
        Context localContext = paramContext.getApplicationContext();
        this.config = copyConfig(localContext, paramConfig);
        AppContextHolder.initialize(localContext);
        Tracker.trackPageView("/sdk_init");
        Tracker.trackEvent("sdk", "init", localContext.getPackageName(), 0);
        localContext.getResources().getDisplayMetrics();
        validateIntegration(paramContext);
        boolean bool = false;
        try {
          PackageManager localPackageManager = localContext.getPackageManager();
          PackageInfo localPackageInfo = localPackageManager.getPackageInfo(localContext.getPackageName(), 8);
          ProviderInfo[] arrayOfProviderInfo = localPackageInfo.providers;
          if (arrayOfProviderInfo != null) {
            for (ProviderInfo localProviderInfo : arrayOfProviderInfo) {
              if ((localProviderInfo != null) && ("com.jalvedex.social.PPYSocialContentProvider".equals(localProviderInfo.name))) {
                bool = true;
                CacheProviderConfig.cacheUri = "content://" + localProviderInfo.authority + "/cache/";
                break;
              }
            }
          }
        }
        catch (Exception localException) {
          Logger.e("Failed to read the configuration of PPYSocialContentProvider: %s", new Object[] { localException });
        }
        if (!bool) {
          Logger.e("Failed to find the configuration of PPYSocialContentProvider", new Object[0]);
        }
        this.apiKey = (this.config.getSNSRegion() == PPYSNSRegion.CHINA ? this.config.getChinaApiKey() : this.config.getApiKey());

        ConfigManager.getInstance().init(this.config);
        SessionStore.getInstance().setApiKey(this.apiKey);

        this.scoreDatabase = new ScoreDatabase("com.jalvedex.social.score");
        this.settingsStore = DatabaseManager.getInstance().settingDB();

        this.achievementDatabase = new AchievementDatabase("com.jalvedex.social.achievement");

        SessionStore.getInstance().setDev(false);
        if (this.apiKey.startsWith("dev-")) {
          SessionStore.getInstance().setDev(true);
          ThreadUtils.showToast("Enabled dev mode of Papaya Social SDK", 1);
        }
        int i = this.settingsStore.kvInt("init_times", 0);
        this.settingsStore.kvSaveInt("init_times", i + 1, -1);
        CacheManager.getWebCache().tryLogin();
        Logger.i("Papaya Social SDK (%s/%s) is initialized. LBS support (%b)", new Object[] { SdkConstants.sdkVersion, "178", Boolean.valueOf(false) });
      }
    } catch (Exception localException) {
      Toast.makeText(paramContext, "Failed to initialize Papaya Social", 0).show();
      Logger.e(localException, "Error occurred while initializing Papaya Social SDK", new Object[0]);
    }
  }

  public final boolean isForceShowWelcome() {
    return (!this.sessionValid) && (!PPYSession.getInstance().isConnected()) && (!CacheManager.getWebCache().isLoggingin());
  }

  public final boolean isInitialized() {
    return this.apiKey != null;
  }

  public final void loadAchievement(int paramInt, PPYAchievementDelegate paramPPYAchievementDelegate) {
    new AchievementLoader(paramPPYAchievementDelegate).loadAchievement(paramInt);
  }

  public final void postNewsfeed(String paramString1, String paramString2)
  {
    postNewsfeed(paramString1, paramString2, 0);
  }

  public final void postNewsfeed(String paramString1, String paramString2, int paramInt) {
    if (!StringUtils.isEmpty(paramString1)) {
      StringBuilder localStringBuilder = new StringBuilder("json_postnewsfeed").append("?message=").append(Uri.encode(paramString1)).append("&type=").append(paramInt);
      if (paramString2 != null)
        localStringBuilder.append("&uri=").append(Uri.encode(paramString2));
      ConnectionTask localConnectionTask = new ConnectionTask(UrlUtils.createURL(localStringBuilder.toString()), false);
      localConnectionTask.setDispatchable(true);
      localConnectionTask.start(true);
    }
  }

  public final void recommendMyApp(String paramString) {
    new RecommendAppDialog(AppContextHolder.getApplicationContext(), paramString).show();
  }

  public final synchronized void removeDelegate(PPYSocial.Delegate paramDelegate) {
    this.delegates.remove(paramDelegate);
    this.weakDelegates.remove(paramDelegate);
  }

  public final AwardTask sendAward(PPYSocialAward paramPPYSocialAward) {
    AwardTask localAwardTask = new AwardTask(paramPPYSocialAward);
    localAwardTask.start(true);
    return localAwardTask;
  }

  public final PPYSocialQuery sendChallenge(PPYSocialChallengeRecord paramPPYSocialChallengeRecord, PPYSocialQuery.QueryDelegate paramQueryDelegate)
  {
    PPYSocialQuery localPPYSocialQuery = new PPYSocialQuery("w_send_challenge", paramQueryDelegate);
    localPPYSocialQuery.put("cid", paramPPYSocialChallengeRecord.getChallengeDefinitionID()).put("rid", paramPPYSocialChallengeRecord.getReceiverUserID()).put("msg", paramPPYSocialChallengeRecord.getMessage());
    if (paramPPYSocialChallengeRecord.getPayloadType() == 0)
      localPPYSocialQuery.put("payload", paramPPYSocialChallengeRecord.getPayload()).put("type", paramPPYSocialChallengeRecord.getPayloadType());
    else
      localPPYSocialQuery.put("payload", paramPPYSocialChallengeRecord.getPayloadBinary()).put("type", paramPPYSocialChallengeRecord.getPayloadType());
    submitQuery(localPPYSocialQuery);
    return localPPYSocialQuery;
  }

  public final void setScore(int paramInt, String paramString)
  {
    StringBuilder localStringBuilder = new StringBuilder("json_updatescore?update=1").append("&value=").append(paramInt);
    if (paramString != null)
      localStringBuilder.append("&name=").append(Uri.encode(paramString));
    localStringBuilder.append("&sig=").append(Uri.encode(computeScoreSignature(paramString, paramInt)));
    ConnectionTask localConnectionTask = new ConnectionTask(UrlUtils.createURL(localStringBuilder.toString()), false);
    localConnectionTask.setDispatchable(true);
    localConnectionTask.start(true);

    getScoreDatabase(paramString).addScore(paramInt);
    SessionStore.getInstance().setScore(paramString, paramInt);
  }

  public final void show(Context paramContext, int paramInt) {
    if (paramInt == 10) {
      showLBS(paramContext);
    } else {
      PageEntry localPageEntry = (PageEntry)pageTable.get(Integer.valueOf(paramInt));
      showWebActivity(paramContext, localPageEntry.pageId, localPageEntry.parentTab, localPageEntry.allowBack);
    }
  }

  public final void showBillingChannel(Context paramContext, int paramInt, boolean paramBoolean) {
    if (isForceShowWelcome()) {
      showWelcome(paramContext);
    } else {
      boolean bool = (paramBoolean) && (this.config.getSNSRegion() == PPYSNSRegion.GLOBAL) && ((this.config.getBillingChannels() & 0x1) == 1);

      String str;
      if (bool) {
        str = StringUtils.format("static_googlecheckout?papayas=%d", new Object[] { Integer.valueOf(paramInt) });
        PageNavigator.openPRIALink(paramContext, str);
      } else {
        str = StringUtils.format("static_getpapayas?papayas=%d", new Object[] { Integer.valueOf(paramInt) });
        PageNavigator.openPRIALink(paramContext, str);
      }
    }
  }

  public final void showChat(Context paramContext) {
    if (isForceShowWelcome())
      showWelcome(paramContext);
    else
      PageNavigator.openPRIALink(paramContext, "friends://", "chat");
  }

  public final void showHome(Context paramContext, int paramInt)
  {
    PageNavigator.openHome(ThreadUtils.contextAsActivity(paramContext), paramInt);
  }

  public final void showLBS(Context paramContext) {
    if (isForceShowWelcome())
      showWelcome(paramContext);
    else
      ThreadUtils.showToast("LBS is not enabled", 1);
  }

  public final void showLeaderboard(Context paramContext, String paramString, boolean paramBoolean)
  {
    PageEntry localPageEntry = null;
    if (paramBoolean)
      localPageEntry = (PageEntry)pageTable.get(Integer.valueOf(5));
    else {
      localPageEntry = (PageEntry)pageTable.get(Integer.valueOf(6));
    }
    String str = localPageEntry.pageId;
    if (paramString != null)
      str = str + "?name=" + Uri.encode(paramString);
    showWebActivity(paramContext, str, localPageEntry.parentTab, localPageEntry.allowBack);
  }

  public final void showURL(Context paramContext, String paramString) {
    try {
      if (StringUtils.isNotEmpty(paramString))
        if (paramString.startsWith("chat://"))
          showChat(paramContext);
        else if (paramString.startsWith("lbs://"))
          showLBS(paramContext);
        else if (paramString.startsWith("login://"))
          showWelcome(paramContext);
        else
          showWebActivity(paramContext, paramString, null, true);
    } catch (Exception localException) {
      Logger.w(localException, "failed to showURL: " + paramString, new Object[0]);
    }
  }

  static final class PageEntry
  {
    public final String pageId;
    public final String parentTab;
    public boolean allowBack = true;

    PageEntry(String paramString) {
      this(paramString, (byte)0);
    }

    private PageEntry(String paramString, byte paramByte)
    {
      this.pageId = paramString;
      this.parentTab = null;
      this.allowBack = false;
    }

    PageEntry(String paramString1, String paramString2) {
      this(paramString1, paramString2, (byte)0);
    }

    private PageEntry(String paramString1, String paramString2, byte paramByte)
    {
      this.pageId = paramString1;
      this.parentTab = paramString2;
    }
  }

	public final void showWelcome(Context context) {
		PageNavigator.startActivity(context, new Intent(
				AppContextHolder.getApplicationContext(), SocialRegistrationActivity.class));
	}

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

  static
  {
    pageTable.put(Integer.valueOf(0), new PageEntry("static_home", "home"));
    pageTable.put(Integer.valueOf(1), new PageEntry("static_friends", "home"));
    pageTable.put(Integer.valueOf(2), new PageEntry("static_photos", null));
    pageTable.put(Integer.valueOf(3), new PageEntry("static_mail", null));
    pageTable.put(Integer.valueOf(4), new PageEntry("static_newavatarnavi", null));
    pageTable.put(Integer.valueOf(5), new PageEntry("static_leaderboard", "apps"));
    pageTable.put(Integer.valueOf(6), new PageEntry("static_localleaderboard"));
    pageTable.put(Integer.valueOf(7), new PageEntry("static_invite", null));
    pageTable.put(Integer.valueOf(8), new PageEntry("static_achievement", "apps"));
    pageTable.put(Integer.valueOf(9), new PageEntry("static_mycircles", "circle"));
    pageTable.put(Integer.valueOf(10), new PageEntry("static_mylocation", "location"));
    pageTable.put(Integer.valueOf(11), new PageEntry("static_challenge_list", null));
    pageTable.put(Integer.valueOf(12), new PageEntry("static_moreapps", null));
    pageTable.put(Integer.valueOf(13), new PageEntry("static_signup_complete", null));
    pageTable.put(Integer.valueOf(14), new PageEntry("static_moreapps", "apps"));
    pageTable.put(Integer.valueOf(15), new PageEntry("static_getpapayas", null));
  }

  public final PPYSocialQuery updateChallengeStatus(int receiverId, int status,
			PPYSocialQuery.QueryDelegate delegate) {
		PPYSocialQuery query = new PPYSocialQuery("w_update_challenge_status",
				delegate);
		query.put("rid", receiverId).put("status", status);
		submitQuery(query);

		return query;
	}

	public final QueryTask submitQuery(PPYSocialQuery query) {
		QueryTask task = new QueryTask(query);
		task.start(false);
		return task;
	}

  public final void updateScore(int paramInt, String paramString)
  {
    StringBuilder localStringBuilder = new StringBuilder("json_updatescore?update=0").append("&value=").append(paramInt);
    if (paramString != null)
      localStringBuilder.append("&name=").append(Uri.encode(paramString));
    localStringBuilder.append("&sig=").append(Uri.encode(computeScoreSignature(paramString, paramInt)));
    ConnectionTask localConnectionTask = new ConnectionTask(UrlUtils.createURL(localStringBuilder.toString()), false);
    localConnectionTask.setDispatchable(true);
    localConnectionTask.start(true);

    SessionStore localSessionStore = SessionStore.getInstance();
    localSessionStore.setScore(paramString, localSessionStore.getScore(paramString) + paramInt);
  }
}
