/*
 * Searches colleges by name page by page and shows the results in a list. The fields query and
 * page are shared by three request paths: typing restarts at page 1, the list's scroll listener
 * loads the next page, and the search button reloads page 1 of the current query. Each path
 * increments page before its request and captures that number, so the success handler shows the
 * no-results view only for an empty first page and otherwise creates the adapter or appends to it.
 * A Suggest button opens SuggestCollegeActivity.
 */
package com.fenroza.app.features.college;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenroza.app.CollegeSearchAdapter;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.PaginatedScrollListener;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchCollegeActivity extends LocationHeaderActivity {
    EditText searchEdit;
    Button suggestButton;
    ListView resultsList;
    /**
     * Context for the adapter built inside the callbacks.
     */
    Activity hostActivity;

    String query;

    /**
     * Last page requested; 0 means none, so the next ++page asks for page 1.
     */
    int page = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_college);
        hostActivity = this;

        this.resultsList = (ListView) findViewById(R.id.search_college_list_view);

        this.suggestButton = (Button) findViewById(R.id.activity_search_suggest_button);
        this.suggestButton.setTransformationMethod(null);
        this.suggestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SearchCollegeActivity.this, SuggestCollegeActivity.class);
                startActivity(intent);
            }
        });

        this.searchEdit = (EditText) findViewById(R.id.activity_search_college_name);
        this.searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change starts a fresh search: the text becomes the query, page resets
                // and the shown list is emptied before page 1 is requested.
                query = searchEdit.getText().toString();
                page = 0;

                if (page == 0) {
                    CollegeSearchAdapter adapter = (CollegeSearchAdapter) resultsList.getAdapter();
                    if (adapter != null) {
                        adapter.items = new JsonArray();
                        adapter.notifyDataSetChanged();
                    }
                }

                final String requestQuery = query;
                // Captured per request so each callback keeps its own page and query after later
                // changes to the fields.
                final int requestPage = ++page;
                ApiClient.getMainService().searchColleges(requestQuery, requestPage, new Callback<JsonElement>() {
                    @Override
                    public void success(JsonElement model, Response response) {
                        // Drops replies for an older query: typing "ab" then "abc" sends two
                        // requests, and if the "ab" reply arrives last it is ignored.
                        if (!requestQuery.equals(query)) {
                            return;
                        }
                        JsonObject body = model.getAsJsonObject();
                        if (ApiClient.checkStatusPass(model, response)) {
                            JsonArray results = body.getAsJsonArray("results");
                            View view = findViewById(R.id.no_results);
                            // An empty page 1 shows the no-results view; an empty later page
                            // appends nothing and hides that view.
                            if (results.size() == 0 && requestPage == 1) {
                                //zero results
                                if (view != null) {
                                    view.setVisibility(View.VISIBLE);
                                }
                            } else {
                                //results exist
                                if (view != null) {
                                    view.setVisibility(View.GONE);
                                }

                                CollegeSearchAdapter collegeAdapter =
                                        (CollegeSearchAdapter) resultsList.getAdapter();
                                // The adapter is created on the first non-empty result and
                                // extended afterward; clearing replaces its items array, so
                                // appends start from empty.
                                if (collegeAdapter == null) {
                                    collegeAdapter = new CollegeSearchAdapter(hostActivity, results);
                                    resultsList.setAdapter(collegeAdapter);

                                } else {
                                    collegeAdapter.items.addAll(results);
                                    collegeAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        this.resultsList.setOnScrollListener(new PaginatedScrollListener() {
            @Override
            public void onScrollIdle() {

            }

            @Override
            public void onLoadNextPage(int nextPage) {

                // page is 0 when nothing has loaded yet or a failed first page stepped it back, so
                // the list is cleared before page 1.
                if (page == 0) {
                    CollegeSearchAdapter adapter = (CollegeSearchAdapter) resultsList.getAdapter();
                    if (adapter != null) {
                        adapter.items = new JsonArray();
                        adapter.notifyDataSetChanged();
                    }
                }

                final int requestPage = ++page;
                ApiClient.getMainService().searchColleges(query, requestPage, new Callback<JsonElement>() {
                    @Override
                    public void success(JsonElement model, Response response) {
                        JsonObject body = model.getAsJsonObject();
                        if (ApiClient.checkStatusPass(model, response)) {
                            JsonArray results = body.getAsJsonArray("results");
                            View view = findViewById(R.id.no_results);
                            if (results.size() == 0 && requestPage == 1) {
                                //zero results
                                if (view != null) {
                                    view.setVisibility(View.VISIBLE);
                                }
                            } else {
                                //results exist
                                if (view != null) {
                                    view.setVisibility(View.GONE);
                                }

                                CollegeSearchAdapter collegeAdapter =
                                        (CollegeSearchAdapter) resultsList.getAdapter();
                                if (collegeAdapter == null) {
                                    collegeAdapter = new CollegeSearchAdapter(hostActivity, results);
                                    resultsList.setAdapter(collegeAdapter);

                                } else {
                                    collegeAdapter.items.addAll(results);
                                    collegeAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Step back and end the listener's wait, so the next scroll requests the
                        // failed page again.
                        if (page == requestPage) {
                            page--;
                            loading = false;
                        }
                    }
                });
            }
        });

        findViewById(R.id.activity_college_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reruns the current query from page 1 with the list cleared; the query is the one
                // set by the last text change, not read from the box here.
                page = 0;

                if (page == 0) {
                    CollegeSearchAdapter adapter = (CollegeSearchAdapter) resultsList.getAdapter();
                    if (adapter != null) {
                        adapter.items = new JsonArray();
                        adapter.notifyDataSetChanged();
                    }
                }

                final int requestPage = ++page;
                ApiClient.getMainService().searchColleges(query, requestPage, new Callback<JsonElement>() {
                    @Override
                    public void success(JsonElement model, Response response) {
                        JsonObject body = model.getAsJsonObject();
                        if (ApiClient.checkStatusPass(model, response)) {
                            JsonArray results = body.getAsJsonArray("results");
                            View view = findViewById(R.id.no_results);
                            if (results.size() == 0 && requestPage == 1) {
                                //zero results
                                if (view != null) {
                                    view.setVisibility(View.VISIBLE);
                                }
                            } else {
                                //results exist
                                if (view != null) {
                                    view.setVisibility(View.GONE);
                                }

                                CollegeSearchAdapter collegeAdapter =
                                        (CollegeSearchAdapter) resultsList.getAdapter();
                                if (collegeAdapter == null) {
                                    collegeAdapter = new CollegeSearchAdapter(hostActivity, results);
                                    resultsList.setAdapter(collegeAdapter);

                                } else {
                                    collegeAdapter.items.addAll(results);
                                    collegeAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });
            }
        });

        this.setupBackButton();
    }

}
