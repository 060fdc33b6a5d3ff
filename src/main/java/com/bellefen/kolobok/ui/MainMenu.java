/*
 * Shows the game's start screen. It opens a full-screen window without a title bar, slides the
 * button panel in, and wires buttons that start the game activity or open outside pages through
 * view intents. A stored preference flag makes the info dialog appear only on the first launch,
 * and analytics sessions open in onStart and close in onStop. The subscribe dialog is built in
 * code, checks the typed address against a simple pattern and sends it from a background thread.
 * Static helpers run fade and scale animations on any view.
 */
package com.bellefen.kolobok.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bellefen.kolobok.R;
import com.bellefen.kolobok.engine.Main;
import com.bellefen.kolobok.util.DeviceProperty;
import com.bellefen.kolobok.util.Utils;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;

public class MainMenu extends Activity {
	
	protected static final int DIALOG_INFO = 0;
	protected static final int DIALOG_SUBSCRIBE = 1;
	/**
	 * Preference file that holds the firstLaunch flag.
	 */
	private static final String PREFS_NAME = "Kolobok";
	
	private ImageButton mBtnPlay;
    public static Typeface mTfButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fix device independent parameters
		DeviceProperty.init(this);
		
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		// requestFeature has to run before setContentView, otherwise the platform throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.menu_main);

		RelativeLayout panel = (RelativeLayout) findViewById(R.id.menu_main_buttons);
		// With from 1 and to 0, each button starts one of its own widths to the right, then slides
		// into place while fading in.
		setLayoutAnim(panel, this, 1, 0);
		
		mBtnPlay = (ImageButton) findViewById(R.id.menu_main_play);
		mBtnPlay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((ImageButton)v).setBackgroundResource(R.drawable.play2);
				startActivity(new Intent(MainMenu.this, Main.class));
			}
		});

		// Open the full version in the market
		ImageButton btn = (ImageButton) findViewById(R.id.menu_main_sub);
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the full version's listing in the store app.
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(
						"market://details?id=com.bellefen.kolobokfull"));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
			}
		});
		
		btn = (ImageButton) findViewById(R.id.menu_main_fb);
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the social page in whatever app handles web links.
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(
						"http://www.facebook.com/pages/example/000000000000000")));
			}
		});
		
		btn = (ImageButton) findViewById(R.id.menu_main_yt);
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(
								"http://www.youtube.com/watch?v=XXXXXXXXXXX"));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
			}
		});
		
		// Display Info dialog at first launch of this application 
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Defaults to true, so a missing key counts as the first launch; because the flag is
		// written false on every create, the dialog shows only once per install data.
		boolean firstLaunch = settings.getBoolean("firstLaunch", true);

		if (firstLaunch) {
			showDialog(DIALOG_INFO);
		}

		// Record the fact that this app has been started at least once
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("firstLaunch", false);
		// commit writes synchronously, so the flag is saved even if the dialog is never closed.
		editor.commit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (mBtnPlay != null)
			mBtnPlay.setBackgroundResource(R.drawable.play);
	}
	
	@Override
	protected void onStart() {
	  super.onStart();
	  // The session opened here is closed in onStop, so each start is paired with one stop.
	  FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
	  // Ends the session before super.onStop, in the reverse order of onStart.
	  FlurryAgent.onEndSession(this);
	  super.onStop();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		if (id == DIALOG_INFO) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Information");
			builder.setMessage(getString(R.string.help_beta));
		
			dialog = builder.create();
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(true);
		} else if (id == DIALOG_SUBSCRIBE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Subscribe to the full game");
			
			View view = buildDialog(id);
			builder.setView(view);
			
			dialog = builder.create();
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(true);
		} else {
			// Unknown ids fall through to the base class.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * The id is passed on so the submit handler can dismiss the dialog that holds this view.
	 */
	private View buildDialog(final int id) {
		LinearLayout linearLayout = new LinearLayout(this); //create the LinearLayout
    	linearLayout.setOrientation(LinearLayout.VERTICAL); //Set the layout of LinearLayout to vertical 
    	linearLayout.setPadding(20, 10, 20, 10);
    	linearLayout.setGravity(Gravity.CENTER);

    	TextView tv = new TextView(this);
    	tv.setTextColor(Color.WHITE);
    	tv.setText("Enter your e-mail below, and be the first to know when the full game is released.\n" +
    			   "Rest assured that we will not use your e-mail for anything except a one-time notification.\n");
    	
    	tv.setTextSize(16);
    	linearLayout.addView(tv); //add the TextView which guides the users to the LinearLayout

    	LinearLayout layout = new LinearLayout(this);
    	layout.setGravity(Gravity.CENTER);
    	
    	final EditText inputEmail = new EditText(this); //create an EditText
    	inputEmail.setHint("Your email"); // Set default hint
    	inputEmail.setMinEms(15);
    	layout.addView(inputEmail); //add the EditText to the LinearLayout
    	
    	Button btn = new Button(this);
    	btn.setText("Submit");
    	btn.setWidth(150);
    	btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only an address that passes isValidEmail is sent; otherwise the dialog stays
				// open and a short error toast appears.
				if (isValidEmail(inputEmail.getText().toString())) {
					subscribe("Kolobok", inputEmail.getText().toString());
					
					// The toast appears at once and does not wait for the post started by
					// subscribe.
					Toast.makeText(MainMenu.this, 
							"Thanks! We'll let you know as soon as the game is out!",
							Toast.LENGTH_SHORT).show();
					
					dismissDialog(id);
					
				} else
					Toast.makeText(MainMenu.this, "Invalid email",
						Toast.LENGTH_SHORT).show();
				
				
			}
		});
    	layout.addView(btn);
    	linearLayout.addView(layout);

    	return linearLayout; //return the LinearLayout
	}
	
	protected boolean isValidEmail(String email) {
		Pattern pattern = Pattern.compile(".+@.+\\.[a-z]+");
	    Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}
	
	/**
	 * Posts the game and the address on a new thread to keep the network call off the UI thread;
	 * errors are only printed, and the caller never learns the result.
	 */
	protected void subscribe(String game, String email) {
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("game", game);
		params.put("email", email);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Utils.doPost("https://www.studio.example/public/addsub.php",
							params);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Builds a fade-in and a slide, each 500 ms, and sets them as the panel's layout animation so
	 * its children play them in turn. from is the starting X offset and to the starting Y offset,
	 * both measured in each child's own size, and both end at 0.
	 */
	public AnimationSet setLayoutAnim(ViewGroup panel, Context ctx, float from, float to) {
		 
		AnimationSet set = new AnimationSet(true);
		 
		 Animation animation = new AlphaAnimation(0.0f, 1.0f);
		 animation.setDuration(500);
		 set.addAnimation(animation);
		 
		 animation = new TranslateAnimation(
				 Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, 0.0f,
				 Animation.RELATIVE_TO_SELF, to, Animation.RELATIVE_TO_SELF, 0.0f
		 );
		 animation.setDuration(500);
		 set.addAnimation(animation);
		 
		 LayoutAnimationController controller =
		 new LayoutAnimationController(set, 0.25f);
		 panel.setLayoutAnimation(controller);
		 
		 // The set is returned, but the panel already holds it through the controller.
		 return set;
		 }
	
	/** Run an animation fading in a view **/
	public static Animation runFadeInAnimationOn(Activity activity, View v, int duration) {
		
		// Loads the platform fade-in and overrides its duration with the given milliseconds.
		Animation fadeInAnimation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
		fadeInAnimation.setDuration(duration);
		v.startAnimation(fadeInAnimation);
		
		return fadeInAnimation;
	}
	
	/** Run an animation fading out of a view **/
	public static Animation runFadeOutAnimationOn(Activity activity, View v, int duration) {
	
		// Same as the fade-in helper, using the platform fade-out.
		Animation fadeOutAnimation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
		fadeOutAnimation.setDuration(duration);
		v.startAnimation(fadeOutAnimation);
		
		return fadeOutAnimation;
	}
	
	/** Run an animation scaling in a view **/
	public static Animation runScaleAnimationOn(Activity activity, View v, int duration, float vonx, float bisx, float vony, float bisy, float pointx, float pointy) {
	
		// The first four arguments are the start and end X scale, then the start and end Y scale;
		// the last two give the pivot in absolute pixels from the view's left and top edges.
		Animation s = new ScaleAnimation(vonx, bisx, vony, bisy, pointx, pointy);
		s.setDuration(duration);
		v.startAnimation(s);
	
		return s;
	}
}
