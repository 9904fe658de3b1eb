/*
 * Shows a popup where the user signs up, edits their nickname and email, or logs in by email,
 * chosen by the intent's "mode" extra; any value other than "edit" or "signup" means login.
 * onCreate fills the fields from the stored USERDATA JSON when its user status is LOGGED, then
 * wires the write and close buttons. A write press validates the input and starts
 * SendRegistration, which posts the credentials through GlobalFunctions.serviceApi off the UI
 * thread. onPostExecute turns the returned status into a toast. On OK it returns to MainActivity
 * with a refresh requested, first marking the stored user UNVERIFIED when the action asks for
 * email verification.
 */
package com.zalmevik.nextcharge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmevik.nextcharge.app.GlobalFunctions;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Registration extends Activity {

    private ProgressBar spinner;
    // Stays empty when no user data is stored (a first signup); marking it UNVERIFIED below then
    // finds no user and stores nothing, and MainActivity's refresh loads the status.
    private JSONObject jsonUserData = new JSONObject();
    private Button buttonWrite;
    private String uid;
    private String mode;
    private static final String PRIVATE_KEY = "YOUR_PRIVATE_KEY";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_email);

        spinner = findViewById(R.id.spinner);

        Intent intent = getIntent();
        mode = intent.getStringExtra("mode");

        TextView registrationMessage = findViewById(R.id.titleRegistration);

        // The null check comes first because calling trim on a missing UID would throw; when the
        // UID is absent, uid becomes an empty string.
        if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("UID", null) != null) {
            uid = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("UID", null).trim();
        } else {
            uid = "";
        }

        try {
            final EditText editNickname = findViewById(R.id.editText1);
            final EditText editEmail = findViewById(R.id.editText2);

            if (mode.equals("edit")) {
                registrationMessage.setText(getString(R.string.modify_data));
            } else if (mode.equals("signup")) {
                registrationMessage.setText(getString(R.string.sign_in));
                editNickname.setFocusableInTouchMode(true);
            } else {
                // In login mode only the email field is used, so the nickname field is removed
                // from the layout and the popup is shortened to 150dp, converted to pixels by
                // dpToPx.
                registrationMessage.setText(getString(R.string.login));
                editNickname.setVisibility(View.GONE);
                editEmail.setFocusableInTouchMode(true);
                RelativeLayout popupElement = findViewById(R.id.popup_element_email);
                popupElement.getLayoutParams().height = dpToPx(150);
            }

            String nickname = "";
            String email = "";
            // Prefill happens only when a stored user has status LOGGED. Any parse error or
            // missing key is caught and leaves the fields empty. jsonUserData keeps the parsed
            // object even when the status is not LOGGED.
            if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("USERDATA", null) != null) {
                try {
                    jsonUserData = new JSONObject(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("USERDATA", null));
                    JSONObject jUser = jsonUserData.getJSONObject("user");

                    if (jUser.getString("status").equals("LOGGED")) {
                        JSONObject userData = jUser.getJSONObject("data");
                        nickname = userData.getString("nickname");
                        email = userData.getString("email");

                        editNickname.append(nickname);
                        editEmail.setText(email);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editNickname, InputMethodManager.SHOW_IMPLICIT);

            // Captured so the click handler can ignore presses that change nothing. On a first
            // signup both are empty, so pressing write with empty fields sends nothing and shows
            // no message.
            final String originalNickname = nickname;
            final String originalEmail = email;

            buttonWrite = findViewById(R.id.btn_write_popup);
            buttonWrite.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The comparison uses the raw text while the values sent are trimmed, so
                    // adding only spaces still counts as a change.
                    if (!editNickname.getText().toString().equals(originalNickname) || !editEmail.getText().toString().equals(originalEmail)) {
                        String email = editEmail.getText().toString().trim();
                        String nickname;
                        if (mode.equals("signup") || mode.equals("edit")) {
                            // The trimmed nickname must be 3 to 20 characters: "ab" fails with a
                            // toast and a cleared field, while "abc" passes.
                            if (editNickname.getText().toString().trim().length() > 2 && editNickname.getText().toString().trim().length() < 21) {
                                nickname = editNickname.getText().toString().trim();
                            } else {
                                Toast.makeText(Registration.this, getString(R.string.nick_not_valid), Toast.LENGTH_LONG).show();
                                editNickname.setText("");
                                return;
                            }

                            if (isEmailValid(email)) {
                                // Stays disabled until onPostExecute re-enables it, so one press
                                // starts at most one request.
                                buttonWrite.setEnabled(false);
                                // The type sent is "signup" only in signup mode and "edit"
                                // otherwise.
                                String param = "edit";
                                if (mode.equals("signup")) {
                                    param = "signup";
                                }
                                new Registration.SendRegistration().execute(nickname, email, param);
                                spinner.setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(Registration.this, R.string.email_not_valid, Toast.LENGTH_SHORT).show();
                                editEmail.setText("");
                            }
                        } else {
                            // Login only needs the email; the nickname is a placeholder
                            if (isEmailValid(email)) {
                                buttonWrite.setEnabled(false);
                                new Registration.SendRegistration().execute("dummy", email, "login");
                                spinner.setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(Registration.this, R.string.email_not_valid, Toast.LENGTH_SHORT).show();
                                editEmail.setText("");
                            }
                        }
                    }
                }
            });

            ImageButton btnClose = findViewById(R.id.btn_close_popup);
            btnClose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Scales by the display density and truncates when cast; at density 2.0, 150dp gives 300
     * pixels.
     */
    public int dpToPx(int dp) {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Takes nickname, email and type in that order and returns a two-element array of status and
     * action. Both are filled in on the background thread and read on the UI thread in
     * onPostExecute.
     */
    private class SendRegistration extends AsyncTask<String, Void, String[]> {
        @Override
        protected String[] doInBackground(String... params) {
            String action = "";
            String status;
            String nickname = params[0];
            String email = params[1];
            String type = params[2];

            // Sends the device's default language code, such as "en", along with the credentials.
            String language = Locale.getDefault().getLanguage();

            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("nickname", nickname);
            dataMap.put("email", email);
            dataMap.put("language", language);
            dataMap.put("type", type);

            // A null reply from serviceApi, or a reply without a "status" key, becomes status
            // "error", which onPostExecute shows as the generic error toast.
            JSONObject json = GlobalFunctions.serviceApi(Registration.this, "postCredentials", dataMap);

            try {
                if (json != null) {
                    status = json.getString("status");
                    // optString yields an empty string when "action" is absent, so the equals
                    // check in onPostExecute never meets null.
                    action = json.optString("action");
                } else {
                    status = "error";
                }
            } catch (Throwable t) {
                status = "error";
            }

            return new String[] {status,action};
        }

        @Override
        protected void onPostExecute(String... result) {

            // Reset before the status is examined, so the spinner hides and the button works again
            // on every outcome.
            spinner.setVisibility(View.INVISIBLE);
            buttonWrite.setEnabled(true);

            if (result[0].equals("OK")) {
                // Only the VERIFY EMAIL action marks the user unverified, both in GlobalVar and in
                // the stored USERDATA copy; any other action on OK goes straight to MainActivity.
                if (result[1].equals("VERIFY EMAIL")) {
                    Toast toast = Toast.makeText(Registration.this, getString(R.string.registration_ok), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    ((GlobalVar) getApplication()).setVerifiedNick(false);
                    try {
                        // Writes into the JSON read in onCreate. commit saves synchronously, so
                        // the stored status is updated before MainActivity is started.
                        jsonUserData.getJSONObject("user").put("status","UNVERIFIED");
                        // Store the new information
                        PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                                .edit().putString("USERDATA", jsonUserData.toString()).commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // CLEAR_TOP clears any activities above an existing MainActivity in the task. The
                // refresh flag is set before startActivity so it is already in place when
                // MainActivity runs.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ((GlobalVar) getApplication()).setRefresh(true);
                startActivity(intent);
                finish();
            } else if (result[0].equals("NICKNAME ALREADY IN")) {
                Toast toast = Toast.makeText(Registration.this, getString(R.string.nickname_alreday_in), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else if (result[0].equals("EMAIL ALREADY IN")) {
                Toast toast = Toast.makeText(Registration.this, getString(R.string.email_already_in), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else if (result[0].equals("USER NOT REGISTERED")) {
                Toast toast = Toast.makeText(Registration.this, getString(R.string.alert_registration_required), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                // error
                Toast toast = Toast.makeText(Registration.this, R.string.generic_error, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }
}
