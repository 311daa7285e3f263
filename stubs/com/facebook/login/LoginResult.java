// Stand-in for the Facebook SDK's LoginResult, written for this project (see LoginManager).
package com.facebook.login;

public class LoginResult {
    LoginResult() {
    }
}
