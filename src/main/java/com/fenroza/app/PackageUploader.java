package com.fenroza.app;

import android.util.Pair;

/**
 * Posts the payload from PackagesConfig.buildPayload to the packages endpoint for the app key.
 */
public final class PackageUploader implements Runnable {
  final PackagesConfig packagesConfig;

  public PackageUploader(PackagesConfig packagesConfig) {
    this.packagesConfig = packagesConfig;
  }

  @Override
  public final void run() {
    HttpClient client = new HttpClient();
    final String url = ServerAddress.of("https://serveraws.ixtelin.com", "/sdk") + "/v1/api/apps/" + AppKeys.secretKey + "/packages";
    // The payload is rebuilt on each run.
    final String payload = PackagesConfig.buildPayload().toString();
    client.request(url, "POST", payload, new ResponseCallback() {
      @Override
      public void onResponse(Pair<Integer, String> response) {
        // Only status 200 counts as success, and any other code takes the failure branch. Neither
        // branch changes packagesConfig.
        if (response.first == 200) {
          new StringBuilder("package information is successfully sent to ").append(url);
          return;
        }
        new StringBuilder("Failed to send package information <").append(response.first).append("> : URL: ")
            .append(url).append(", ").append(payload);
      }
    });
  }
}
