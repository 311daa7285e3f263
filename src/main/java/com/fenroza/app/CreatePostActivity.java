package com.fenroza.app;

import com.fenroza.app.features.posts.create.CreatePostRecoActivity;

/**
 * The create-post screen under the name the polls and the user's posts list start it by.
 */
public class CreatePostActivity extends CreatePostRecoActivity {
}
