/*
 * Loads the SDK configuration from a private file in the app's files directory, or from built-in
 * defaults when that file is absent, and copies its values into public fields that other code
 * reads. fetchConfig drives the whole sequence: it builds the instances endpoint, loads the JSON,
 * requests the message configuration while messagesFetched is false, then calls sendOrSaveConfig,
 * which either posts device and app details and persists the server's reply or writes the loaded
 * config to disk. Parsed sections fill the monitoring, module and service-path maps, and a
 * shared-preferences flag marks the first session.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** Holds the SDK configuration. */
public final class AppSettings {
  /** config file name. */
  private static String configFileName = "config.cfg";
  /** SDK status switch. */
  public boolean enabled = false;
  /** messages fetched status */
  boolean messagesFetched = false;
  /** Data archive period. */
  public int archivePeriod = 10;

  /** Session size. */
  public int sessionSizeAllowed = 100;
  /** Tick interval for the services. */
  public double tickInterval = 0.1f;
  /** Monitoring configuration */
  public HashMap<String, JSONObject> monitoringConfigs = new HashMap<>();
  /** Module configuration */
  public HashMap<String, JSONObject> moduleConfigs = new HashMap<>();
  /** The Http client. */
  private HttpClient httpClient;
  /** The upload enable. */
  private Boolean uploadEnabled = false;
  /** The current config. */
  public JSONObject config = null;

  /**
   * Read from the optional discard_empty_sessions key; optBoolean leaves it false when the key is
   * absent, and it is only read when the config passes isValidConfig.
   */
  public boolean discardEmptySessions = false;
  /** Service endpoints. */
  private String instancesUrl = null;
  /** Config Source*/
  public boolean hasLocalConfig = false;
  /** Enables offline mode */
  private boolean offline = false;

  public boolean sendSessionsOnStart = false;

  /**
   * Stays at Integer.MAX_VALUE unless a config passing isValidConfig supplies max_session_time.
   */
  public Integer maxSessionTime = Integer.MAX_VALUE;

  /**
   * True only while the shared-preferences flag has never been written; fetchConfig writes false
   * right after reading it, so every later fetchConfig call reads false.
   */
  public boolean firstSession = false;

  /**
   * Entries are only added or overwritten in this class, never removed, so keys from an earlier
   * fetchConfig call remain after a later one.
   */
  public HashMap<String, String> servicePaths = new HashMap<>();

  public boolean ready = true;

  /** Init config date */
  public Date configDate = null;

  /**
   * Instantiates a new config holder.
   *
   * @param uploadEnabled the upload enable
   * @param offline whether offline mode is on
   */
  public AppSettings(Boolean uploadEnabled, boolean offline) {
    this.httpClient = new HttpClient();
    this.uploadEnabled = uploadEnabled;
    this.offline = offline;
  }

  /** Fetch config. */
  public final void fetchConfig() {
    // Must be set before sendOrSaveConfig runs below, because that method posts to instancesUrl;
    // the app key replaces the placeholder in the path.
    instancesUrl =
        (ServerAddress.of("https://serveraws.ixtelin.com", "/sdk") + "/v1/api/apps/<app-id>/instances").replaceAll("<app-id>", AppKeys.secretKey);
    // Null when the local file cannot be read or parsed, or when the defaults fail to parse.
    config = loadConfig();

    // ConfigResponseHandler sets messagesFetched only after a successful reply with messages, so a
    // later fetchConfig call repeats this request if the earlier one failed or returned none.
    if (!messagesFetched) {
      ApxController.getInstance();
      String msgsApiWithParams =
          (ServerAddress.of("https://serveraws.ixtelin.com", "/sdk") + "/v1/message-config/messages?appId=<app-id>&userId=<user-id>")
              .replace("<app-id>", AppKeys.secretKey)
              .replace("<user-id>", SdkDeviceInfo.getDeviceUuid());
      httpClient.request(msgsApiWithParams, "GET", null,
          new ConfigResponseHandler(this, msgsApiWithParams));
    }

    // Runs before the parsing below and works on the config just loaded; a server reply it saves
    // is only read back by loadConfig on a later fetchConfig call.
    sendOrSaveConfig();

    JSONObject config = this.config;
    // Sections are read only when Monitoring, Modules and tickinterval keys all exist; each try
    // block stands alone, so one malformed section leaves the others to be parsed.
    if (isValidConfig(config)) {
      try {
        this.enabled = config.getBoolean("enable");
      } catch (JSONException e) {
        Logger.warn("ApxConfig", "Invalid Key value pair found in the config file : SDK switch");
      }
      try {
        double tick = config.getDouble("tickinterval");
        this.tickInterval = tick;
      } catch (JSONException e) {

      }
      // Every Monitoring entry is stored whatever its own enable flag says; isEventsEnabled checks
      // that flag for Events later. An entry that is not an object throws and ends the loop,
      // skipping later entries.
      try {
        JSONObject mon = config.getJSONObject("Monitoring");
        Iterator<String> iter = mon.keys();
        while (iter.hasNext()) {
          String enName = iter.next();
          JSONObject enConfig = mon.getJSONObject(enName);
          monitoringConfigs.put(enName, enConfig);
        }
      } catch (JSONException e) {
      }

      // Load module config
      try {
        JSONObject mod = config.getJSONObject("Modules");
        Iterator<String> iter = mod.keys();
        while (iter.hasNext()) {
          String modName = iter.next();
          JSONObject modConfig = mod.getJSONObject(modName);
          // Only enabled modules are stored; a module with no boolean enable key throws and ends
          // the loop, so modules later in iteration order are skipped.
          if (modConfig.getBoolean("enable")) {
            moduleConfigs.put(modName, modConfig);
          }
        }
      } catch (JSONException e) {
      }

      //set service paths
      try {
        JSONObject pm = config.getJSONObject("service_paths");
        Iterator<String> iter = pm.keys();
        while (iter.hasNext()) {
          String key = iter.next();
          String value = pm.getString(key);
          servicePaths.put(key, value);
        }
      } catch (JSONException e) {
      }

      discardEmptySessions = config.optBoolean("discard_empty_sessions");

      sendSessionsOnStart = config.optBoolean("send_sessions_on_sdk_start");
      // optInt falls back to the current value, so a missing key keeps the previous limit.
      maxSessionTime = config.optInt("max_session_time", maxSessionTime);
    }

    // Unlike the block above, these two keys apply to any loaded config, even one failing
    // isValidConfig; with a null config the defaults 10 and 100 stay.
    if (config != null) {
      archivePeriod = config.optInt("archive_period", archivePeriod);
      sessionSizeAllowed = config.optInt("session_size_allowed", sessionSizeAllowed);
    }

    //sdk first session check
    Context ctx = ApxController.getContext();
    // The flag defaults to true when it has never been written.
    SharedPreferences sp = ctx.getSharedPreferences("apx_shared_pref", Context.MODE_PRIVATE);
    firstSession = sp.getBoolean("is_first_session", true);
    if (firstSession) {
      SharedPreferences.Editor editor = sp.edit();
      editor.putBoolean("is_first_session", false);
      editor.apply();
    }
  }

  /**
   * Load config.
   *
   * @return the json object
   */
  private JSONObject loadConfig() {
    FileInputStream fis;
    JSONObject config = null;
    File file =
        new File(ApxController.getContext().getFilesDir().getAbsolutePath(), configFileName);
    try {
      // hasLocalConfig later decides whether sendOrSaveConfig writes the current config as a
      // fallback.
      hasLocalConfig = file.exists();
      if (hasLocalConfig) {
        fis = new FileInputStream(file);
        String configJsonString = readStream(fis);
        config = new JSONObject(configJsonString);
      } else {
        // Defaults are used only when the file is missing; an unreadable or malformed file makes
        // the catch below return null instead.
        config = loadDefaultConfig();
      }
    } catch (Exception e) {
    }
    return config;
  }

  /**
   * Returns null when the built-in DefaultConfig text is not valid JSON.
   */
  private static JSONObject loadDefaultConfig() {
    JSONObject config = null;
    try {
      config = new JSONObject(new DefaultConfig().json);
    } catch (JSONException e) {
    }
    return config;
  }

  /**
   * Read stream.
   *
   * @param is the input stream
   * @return the json string
   */
  private static String readStream(InputStream is) {
    // Line terminators are dropped, so the result is the file's lines joined end to end; an
    // IOException mid-read returns whatever was read so far.
    StringBuilder sb = new StringBuilder();
    BufferedReader br = null;
    InputStreamReader isr = null;
    try {
      isr = new InputStreamReader(is);
      br = new BufferedReader(isr);
      String read;
      while ((read = br.readLine()) != null) {
        sb.append(read);
      }
    } catch (IOException e) {
    } finally {
      // Close failures are ignored; the caller gets the text already read.
      try {
        if (isr != null) {
          isr.close();
        }
        if (br != null) {
          br.close();
        }
        is.close();
      } catch (IOException e) {
      }
    }
    return sb.toString();
  }

  /**
   * Checks if is valid config.
   *
   * @param jsonObject the json object
   * @return true, if is valid config
   */
  private static boolean isValidConfig(JSONObject jsonObject) {
    // Only the presence of all three keys decides the result: JSONObject.get throws for a missing
    // key, which lands in the catch and yields false, so
    // {"Monitoring":1,"Modules":{},"tickinterval":"x"} counts as valid.
    boolean validConfig = false;
    try {
      if (jsonObject != null) {
        if ((jsonObject.get("Monitoring") != null)
            && (jsonObject.get("Modules") != null)
            && (jsonObject.get("tickinterval") != null)) {
          validConfig = true;
        }
      }
    } catch (JSONException e) {
    }
    return validConfig;
  }

  /**
   * False when no Events monitoring entry was loaded or it lacks a boolean enable key.
   */
  public final boolean isEventsEnabled() {
    try {
      JSONObject eventSettings = monitoringConfigs.get("Events");
      if (eventSettings != null) {
        return eventSettings.getBoolean("enable");
      }
      return false;
    } catch (JSONException e) {

    }
    return false;
  }

  /**
   * Builds the payload.
   *
   * @return the string
   */
  private static String buildPayload() {

    // A JSONException part way through leaves the keys put so far in the payload rather than
    // aborting the post.
    SdkDeviceInfo devInfo = ApxController.getInstance().deviceInfo;
    JSONObject payload = new JSONObject();

    try {
      JSONObject deviceInfo = devInfo.getDeviceInfo();
      payload.put("device_info", deviceInfo);
      payload.put("sdk_version", 174);

      JSONObject appInfo = devInfo.getAppInfo();
      String installationDate = SdkDeviceInfo.getInstallationDate();
      appInfo.put("installation_date", installationDate);
      payload.put("app_info", appInfo);
      payload.put("user_info", ApxController.getInstance().userInfo.toJson());
    } catch (JSONException e) {
    }
    return payload.toString();
  }

  /** Send or save config. */
  public final void sendOrSaveConfig() {
    // Posting needs both the constructor's upload flag and an available network; otherwise the
    // loaded config is written on a background task, and only when no local file existed.
    if (uploadEnabled && HttpClient.isNetworkAvailable()) {
      final String url = instancesUrl;
      final String payload = buildPayload();
      httpClient.request(url, "POST", payload, new ResponseCallback() {
        /**
         * On response.
         *
         * @param result the result
         */
        @Override public void onResponse(Pair<Integer, String> result) {
          boolean ret = false;
          try {
            if (result == null) {
              new StringBuilder("Unknown Response , URL: ").append(url).append(" for -> ").append(payload);
            } else {
              if (result.first != 200) {
                new StringBuilder("Response Code: ").append(result.first).append(", URL: ").append(url)
                    .append(" for ->").append(payload);
              } else {
                JSONObject res = new JSONObject(result.second);
                JSONObject details = res.getJSONObject("details");
                boolean status = "IXTELIN_STATUS_SUCCESS".equals(res.getString("ixtelin_status"));
                // In offline mode a server reply is never persisted; otherwise it is saved only
                // with a success status and details that pass isValidConfig.
                if (!offline && status && isValidConfig(details)) {
                  ret = saveConfig(details.toString());
                }
              }
            }
          } catch (Exception e) {
          }
          // Fall back to persisting the current config when the server gave none
          if (!ret && !hasLocalConfig) saveConfig(config.toString());
        }
      });
    } else {
      if (!hasLocalConfig) {
        AsyncTask.execute(new Runnable() {
          @Override public void run() {
            // Guards the case where loadConfig returned null, which would leave nothing to write.
            if (config != null) saveConfig(config.toString());
          }
        });
      }
    }
  }

  /**
   * Saves config into the file.
   *
   * @param data Data to save in file
   */
  private synchronized boolean saveConfig(String data) {
    // Overwrites the whole file and returns true only after write and close both succeed; an
    // UnsupportedEncodingException is an IOException, so it also ends in the catch and returns
    // false.
    boolean successful = false;
    FileOutputStream fos = null;
    try {
      fos = ApxController.getContext().openFileOutput(configFileName, Context.MODE_PRIVATE);
      fos.write(data.getBytes("UTF-8"));
      fos.close();
      successful = true;
    } catch (IOException e) {
    } finally {
      // Closes the stream only on failure, since the success path already closed it.
      if (!successful && fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
        }
      }
    }
    return successful;
  }
}
