/*
 * Fills the status field of UpdateUserStatusActivity from a user-details response. On a passing
 * response it takes the status of the first entry in the users array, if there is one, and shows
 * it with the cursor placed at the end. Failures are ignored, so the field stays as it was.
 */
package com.fenroza.app.features.account;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class StatusLoadCallback implements Callback {
  final UpdateUserStatusActivity activity;

  StatusLoadCallback(UpdateUserStatusActivity activity) {
    this.activity = activity;
  }

  public final void success(Object result, Response response) {
    JsonElement apiResponse = (JsonElement)result;
    JsonObject jsonObject = apiResponse.getAsJsonObject();
    if (ApiClient.checkStatusPass(apiResponse, response))
    {
      JsonArray users = jsonObject.getAsJsonArray("users");
      if (users.size() > 0)
      {
        String status = users.get(0).getAsJsonObject().getAsJsonPrimitive("status").getAsString();
        this.activity.statusEditText.setText(status);
        this.activity.statusEditText.setSelection(status.length());
      }
    }
  }

  public final void failure(RetrofitError error)
  {
  }
}
