/*
 * Stand-in for ParseUI's login dispatch activity (parseui-login-android, not served). With a
 * current Parse user it starts getTargetClass(), passing its intent's extras on, and finishes;
 * without one it shows a plain username and password form that logs in through ParseUser, then
 * does the same. A failed login shows the server's error and stays on the form.
 */
package com.parse.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

public abstract class ParseLoginDispatchActivity extends Activity {

	protected abstract Class<?> getTargetClass();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ParseUser.getCurrentUser() != null) {
			startTarget();
			return;
		}
		final EditText username = new EditText(this);
		username.setHint("Usuario");
		username.setSingleLine();
		final EditText password = new EditText(this);
		password.setHint("Contraseña");
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		Button login = new Button(this);
		login.setText("Ingresar");
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ParseUser.logInInBackground(username.getText().toString(), password.getText().toString(), new LogInCallback() {
					public void done(ParseUser user, ParseException e) {
						if (user != null) {
							startTarget();
						} else {
							Toast.makeText(ParseLoginDispatchActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		form.setPadding(32, 32, 32, 32);
		form.addView(username);
		form.addView(password);
		form.addView(login);
		setContentView(form);
	}

	private void startTarget() {
		Intent target = new Intent(this, getTargetClass());
		if (getIntent().getExtras() != null) {
			target.putExtras(getIntent().getExtras());
		}
		startActivity(target);
		finish();
	}
}
