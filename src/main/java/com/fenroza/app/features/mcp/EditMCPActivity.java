/*
 * Screen for editing the text of an existing post. It reads the post id from the launching intent
 * and asks the main service for that post through LoadPostCallback, which fills the preview views
 * and the post field. It sends the typed text back through UpdatePostCallback. The preview views
 * are package-visible so those callbacks can write to them directly. The post button starts
 * disabled and is enabled only while the trimmed text is non-empty.
 */
package com.fenroza.app.features.mcp;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonObject;
import com.fenroza.app.LocationHeaderActivity;
import com.rove.travel.app.R;

public class EditMCPActivity extends LocationHeaderActivity {
    private String postId;
    TextView interestView, titleView, sourceView;

    private View postButton;
    private View textHeaderView;
    private EditText postTextInput;
    private TextView charCountView;
    /**
     * Budget shown in the counter, which subtracts the trimmed text length from it: "  hi " gives
     * 150 - 2 = 148.
     */
    private int maxCharCount = 150;
    ImageView thumbnailView;
    ImageView videoIconView;
    JsonObject post;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_mcp);
        Bundle bundleArgs = this.getIntent().getExtras();
        if (bundleArgs != null) {
            // Stays null when the intent carries no extras, and is still passed to both service
            // calls below.
            postId = bundleArgs.getString("argPostId");
        }

        interestView = (TextView) findViewById(R.id.textview_editmcp_interest);
        titleView = (TextView) findViewById(R.id.textview_editmcp_title);
        sourceView = (TextView) findViewById(R.id.textview_editmcp_source);
        thumbnailView = (ImageView) findViewById(R.id.imageview_editmcp_thumbnail);
        videoIconView = (ImageView) findViewById(R.id.imageview_editmcp_video_icon);
        charCountView = (TextView) findViewById(R.id.textview_editmcp_desc_char_count);
        textHeaderView = findViewById(R.id.linearlayout_editmcp_post_text_header);
        // The header starts invisible and is shown once non-blank text is entered.
        textHeaderView.setAlpha(0f);

        charCountView.setText(Integer.toString(maxCharCount));
        postTextInput = (EditText) findViewById(R.id.edittext_editmcp_post_text);

        postTextInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String enteredText = s.toString().trim();

                int remainingChars = maxCharCount - enteredText.length();
                charCountView.setText(Integer.toString(remainingChars));


                // Once shown, the header and the cleared hint are not restored if the text is
                // later erased.
                if (enteredText.length() > 0) {
                    textHeaderView.setAlpha(1f);
                    postTextInput.setHint("");

                }

                // Only the trimmed length counts, so whitespace-only input keeps the button
                // disabled.
                if (enteredText.length() > 0) {
                    postButton.setEnabled(true);
                } else {
                    postButton.setEnabled(false);
                }

            }
        });

        postButton = findViewById(R.id.linearlayout_editmcp_post_action);
        postButton.setEnabled(false);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the raw, untrimmed text, while enabling the button was judged on the
                // trimmed text.
                String pText = postTextInput.getText().toString();
                ApiClient.getMainService().updatePost(postId,
                        pText,
                        new UpdatePostCallback(EditMCPActivity.this));
            }
        });

        // Runs on every creation; the result lands asynchronously in LoadPostCallback, which
        // writes into the views looked up above.
        ApiClient.getMainService().getSinglePost(postId, new LoadPostCallback(this));

        TextView top_bar_header = (TextView) findViewById(R.id.headerTextView);
        top_bar_header.setText("Edit Post");

        ImageView logo = (ImageView) findViewById(R.id.fenroza_logo);
        logo.setImageResource(R.drawable.fenroza_header_logo_with_back);
        // The logo is swapped for a back-arrow variant and acts as the back button.
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

}
