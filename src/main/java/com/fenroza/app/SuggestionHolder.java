/*
 * Pairs a SuggestionToMeet with a boolean flag; both fields are public and can be reassigned.
 */
package com.fenroza.app;

import com.fenroza.app.datamodel.SuggestionToMeet;

public final class SuggestionHolder {

    public SuggestionToMeet suggestion;
    public boolean flag;

    public SuggestionHolder( SuggestionToMeet suggestion, boolean flag) {
        this.suggestion = suggestion;
        this.flag = flag;
    }
}
