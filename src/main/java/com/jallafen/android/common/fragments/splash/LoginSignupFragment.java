/*
 * Drives the login and signup screen, with the isLogin argument choosing the layout, titles and
 * dialog texts. Three entry points feed one receiver: email login, email signup with local field
 * checks, and Facebook login, which sends the current access token to the server. The shared
 * loading dialog is shown before each request and closed by the receiver, which caches the
 * returned user and opens MainActivity, after a trial request for new signups. A forgot-password
 * prompt validates an email address and requests a recovery email through the same loading dialog.
 */
package com.jallafen.android.common.fragments.splash;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.interfaces.ObjectReceiver;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.requests.TrialRequest;
import com.jallafen.android.common.requests.UserRequest;
import com.jallafen.android.common.responses.RequestReceiver;
import com.jallafen.android.common.responses.UserResponseHelper;
import com.jallafen.android.common.views.LoadingDialog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.lorretor.android.dialogs.DialogModule;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.views.EditTextDialogBuilder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.Arrays;
import java.util.List;

public class LoginSignupFragment extends Fragment {
    @PIView
    private View fbLogin;
    @PIView
    private View orContainer;
    /**
     * Stays true unless PowerInflater.loadBundle in onCreate sets it from the arguments, where
     * SplashFragment stores an "isLogin" key; every mode-dependent choice in this class reads it.
     */
    @PIArg
    private boolean isLogin = true;

    /**
     * Nickname and passwordConfirm are read only in signup mode; dismissKeyboard null-checks all
     * four inputs before using them.
     */
    @PIView
    private EditText nickname;
    @PIView
    private EditText email;
    @PIView
    private EditText password;
    @PIView
    private EditText passwordConfirm;

    @PIView
    private Button loginsignup;

    /**
     * Created in setupFbLogin; onActivityResult forwards results to it so the Facebook login
     * outcome reaches the registered callback.
     */
    CallbackManager mCallbackManager;
    /**
     * One loading dialog shared by every request path in this class; its progress and final
     * messages are fixed in onCreate from the mode.
     */
    private LoadingDialog mLoginSignupDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the isLogin reads below, otherwise the title and dialog text would
        // always follow the default login mode.
        PowerInflater.loadBundle(this, getArguments());

        getActivity().getActionBar().setDisplayShowTitleEnabled(true);
        getActivity().getActionBar().setTitle(getString(isLogin ? R.string.login_title : R.string.signup_title));

        mLoginSignupDialog = new LoadingDialog(getActivity()).setMessage(getString(isLogin ? R.string.logging_in : R.string.signing_up)).setFinalMessage(getString(R.string.login_success_message));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard when the screen is left so it does not stay open over the next
        // screen.
        dismissKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pushes a screenView event on every resume, so coming back to this fragment is counted
        // again.
        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "LoginSignupFragment"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the Facebook SDK deliver the login activity's result to the callback registered in
        // setupFbLogin.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Shows the action bar that SplashFragment hides.
        getActivity().getActionBar().show();
        return PowerInflater.inflate(this, getActivity(), isLogin ? R.layout.fragment_login : R.layout.fragment_signup);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The Facebook button and the container beside it start hidden in both modes.
        orContainer.setVisibility(View.GONE);
        fbLogin.setVisibility(View.GONE);

        // Prefills the email from the cached user, so a returning user only has to type a
        // password.
        if (UserInfoCache.isLoggedIn()) {
            UserInfoObject userInfoObject = UserInfoCache.getSharedInstance().getData();
            email.setText(userInfoObject.getEmail());
        }

        if (AccessToken.getCurrentAccessToken() != null) {
            //If we already have a Facebook access token,
            //we'll log the user in right away.
            startLogin();
        }

        // Pressing Done on the keyboard submits exactly like the button; other actions return
        // false so the default handling still runs.
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onClickLoginsignup(loginsignup);
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Registers the Facebook callback on a fresh CallbackManager and requests only the email read
     * permission.
     */
    @SuppressWarnings("unused")
    @PIMethod(id = 2131558687)
    private void setupFbLogin(final LoginButton loginButton) {
        loginButton.setFragment(this);
        loginButton.setReadPermissions("email");
        // register logincallback
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // A login without a granted email permission is not sent to the server:
                        // the user can authorize again, which restarts the Facebook login asking
                        // only for email, or cancel, which logs out of Facebook.
                        if (!loginResult.getAccessToken().getPermissions()
                                .contains("email")) {
                            String message =
                                    getString(R.string.alert_facebook_missing_email);
                            String title = getString(R.string.login_title);
                            new AlertDialog.Builder(getActivity()).setTitle(title).
                                    setMessage(message)
                                    .setPositiveButton(R.string.alert_authorize,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog, int id) {
                                                    List<String> list =
                                                            Arrays.asList("email");
                                                    LoginManager
                                                            .getInstance()
                                                            .logInWithReadPermissions(
                                                                    loginButton
                                                                            .getFragment(),
                                                                    list);
                                                }
                                            })
                                    .setNegativeButton(R.string.alert_cancel,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog, int id) {
                                                    LoginManager.getInstance().logOut();
                                                }
                                            })
                                    .show();
                        } else {
                            // Email was granted, so the token now held by AccessToken is sent to
                            // the server.
                            startLogin();
                        }

                    }

                    @Override
                    public void onCancel() {
                        // Logging out clears the current access token, so onViewCreated will not
                        // start an automatic login with it later.
                        LoginManager.getInstance().logOut();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                    }
                });
    }

    @SuppressWarnings("unused")
    @PIMethod(id = 2131558684)
    private void onClickLoginsignup(Button loginsignup) {
        // The dialog is shown before validation, so every failure branch below must close it with
        // dismissSuper before showing its alert.
        mLoginSignupDialog.setTimeOut(10000);
        mLoginSignupDialog.show();
        String em = email.getText().toString();
        String pass = password.getText().toString();
        if (isLogin) {
            // Login only checks that email and password are filled in; no format check is made
            // here.
            if (StringUtils.stringNullOrEmpty(em, pass)) {
                mLoginSignupDialog.dismissSuper();
                DialogModule.makeDialog(loginsignup.getContext(),
                        getString(R.string.alert_login_empty_field),
                        getString(R.string.login_title),
                        getString(R.string.close), null);
            } else {
                UserRequest.login(mUserReceiver, em, pass);
            }
        } else {
            String nick = nickname.getText().toString();
            String confPass = passwordConfirm.getText().toString();
            boolean isValid = true;
            String errStr = "";
            // Checks stop at the first problem in the order nickname, email, password,
            // confirmation, then match; for example a nickname with an empty email reports
            // alert_no_email even when both passwords are also empty.
            if (StringUtils.stringNullOrEmpty(nick)) {
                isValid = false;
                errStr = getString(R.string.alert_no_nickname);
            } else if (StringUtils.stringNullOrEmpty(em)) {
                isValid = false;
                errStr = getString(R.string.alert_no_email);
            } else if (StringUtils.stringNullOrEmpty(pass)) {
                isValid = false;
                errStr = getString(R.string.alert_no_password);
            } else if (StringUtils.stringNullOrEmpty(confPass)) {
                isValid = false;
                errStr = getString(R.string.alert_no_confirm);
            } else {
                // Equality is exact and case-sensitive: "abc" against "Abc" fails with
                // alert_error_password_match and no request is sent.
                if (!pass.equals(confPass)) {
                    isValid = false;
                    errStr = getString(R.string.alert_error_password_match);
                } else {
                    // Only reached while isValid stays true, so the loading dialog is left open
                    // for mUserReceiver to close.
                    UserRequest.signUp(mUserReceiver, em, pass, nick);
                }
            }
            if (!isValid) {
                mLoginSignupDialog.dismissSuper();
                DialogModule.makeDialog(loginsignup.getContext(), errStr,
                        getString(R.string.signup_title), getString(R.string.close),
                        null);
            }
        }
    }

    /**
     * Opens an email prompt; input is checked with Patterns.EMAIL_ADDRESS before anything is sent,
     * and an invalid entry only shows a toast.
     */
    @PIMethod(id = 2131558683)
    private void onClickForgotPassword() {
        EditTextDialogBuilder dialogBuilder = new EditTextDialogBuilder(getActivity(), InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, null);
        dialogBuilder.setTitle(getString(R.string.alert_enter_email_address));
        dialogBuilder.setNegativeButton(getString(R.string.cancel), null);
        dialogBuilder.setPositiveButton(getString(R.string.date_time_done), null);
        dialogBuilder.setValidityChecker(new EditTextDialogBuilder.ValidityChecker() {
            @Override
            public boolean isValid(String input) {
                return Patterns.EMAIL_ADDRESS.matcher(input).matches();
            }
        }).setInputCheckListener(new EditTextDialogBuilder.InputCheckListener() {
            @Override
            public void onFailure(String previousInput) {
                Toast.makeText(getActivity(), getString(R.string.alert_invalid_email), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String validInput) {
                // The shared loading dialog also serves as progress for the recovery request.
                mLoginSignupDialog.show();
                UserRequest.sendRecoveryEmail(validInput, new RequestReceiver<JSONObject, String>() {
                    @Override
                    public void onObjectReceived(JSONObject object) {
                        // A response the helper reports as unsuccessful is routed into
                        // onErrorReceived with a fixed message, so both failure kinds end the same
                        // way.
                        if (UserResponseHelper.isSuccess(object)) {
                            mLoginSignupDialog.dismiss();
                        } else {
                            onErrorReceived(getString(R.string.alert_error_recovery_email));
                        }
                    }

                    @Override
                    public void onErrorReceived(String error) {
                        mLoginSignupDialog.dismissSuper();
                        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).show();
    }

    /**
     * Handles the result of login, signup and Facebook login alike and branches on isLogin, so a
     * Facebook login started from the signup screen also goes through the trial request.
     */
    private RequestReceiver<UserInfoObject, String> mUserReceiver = new RequestReceiver<UserInfoObject, String>() {
        @Override
        public void onObjectReceived(UserInfoObject object) {
            if (object != null) {
                // The returned user is cached before any navigation happens.
                UserInfoCache.getSharedInstance().setData(object);
                if (isLogin) {
                    mLoginSignupDialog.dismiss();
                    startMainActivity();
                } else {
                    // New accounts are put on a trial first; MainActivity opens whatever Boolean
                    // comes back.
                    TrialRequest.startUserOnTrial(new ObjectReceiver<Boolean>() {
                        @Override
                        public void onObjectReceived(Boolean object) {
                            mLoginSignupDialog.dismiss();
                            startMainActivity();
                        }
                    });
                }
            } else {
                // A null user without an error still counts as failure; the dialog shows a fixed
                // message instead of closing.
                mLoginSignupDialog.showError("Login Failed");
            }
        }

        @Override
        public void onErrorReceived(String error) {
            mLoginSignupDialog.dismissSuper();
            // The response can arrive after the fragment has left its activity, in which case no
            // alert is shown.
            if (getActivity() != null) {
                // A null or empty server message falls back to the generic login_failure text.
                String mess = StringUtils.stringNullOrEmpty(error) ? getString(R.string.login_failure) : error;
                DialogModule.makeDialog(getActivity(), mess, getString(R.string.login_title), getString(R.string.alert_ok), null);
            }
        }
    };

    public void fbLoginOk() {
    }

    /**
     * getToken needs a current access token; both callers have one, since onViewCreated checks for
     * it and the Facebook callback runs after a successful login.
     */
    private void startLogin() {
        mLoginSignupDialog.show();
        UserRequest.loginFb(mUserReceiver, AccessToken.getCurrentAccessToken().getToken());
    }

    private void startMainActivity() {
        // Skipped when detached; finishing the current activity means Back from MainActivity does
        // not return to this screen.
        if (getActivity() != null) {
            Intent startMain = new Intent(getActivity(), MainActivity.class);
            startActivity(startMain);
            getActivity().finish();
        }
    }

    protected void dismissKeyboard() {
        try {
            // Each input's window token is passed in turn; any failure, such as a missing
            // activity, is ignored so onPause carries on.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (nickname != null) imm.hideSoftInputFromWindow(nickname.getWindowToken(), 0);
            if (email != null) imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
            if (password != null) imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
            if (passwordConfirm != null) imm.hideSoftInputFromWindow(passwordConfirm.getWindowToken(), 0);
        } catch (Throwable e) {
        }
    }
}
