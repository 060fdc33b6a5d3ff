/*
 * Launches the MainMenu activity under Robolectric and checks its buttons and dialogs: an info
 * dialog on the first launch only, the play button's pressed image and the start of Main, link
 * buttons that raise ACTION_VIEW intents, and the subscribe form's check of the address. Each test
 * builds a new activity through launch. The recursive find helper walks a dialog's view tree to
 * reach widgets by type and text.
 */
package com.bellefen.kolobok.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bellefen.kolobok.R;
import com.bellefen.kolobok.engine.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	private MainMenu launch() {
		// setup() takes the activity through create, start and resume, so its layout and any
		// first-launch dialog exist on return.
		return Robolectric.buildActivity(MainMenu.class).setup().get();
	}

	@Test
	public void infoDialogShowsOnFirstLaunchOnly() {
		MainMenu menu = launch();
		// The button group carries a layout animation.
		assertNotNull(((ViewGroup) menu.findViewById(R.id.menu_main_buttons)).getLayoutAnimation());
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		TextView message = info.findViewById(android.R.id.message);
		assertEquals(menu.getString(R.string.help_beta), message.getText().toString());
		info.dismiss();

		// Resetting the shadow's record means a dialog found next can only come from the second
		// launch.
		ShadowDialog.reset();
		launch();
		// The second launch in the same test sees the first launch recorded, so no info dialog
		// shows.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void playShowsPressedImageAndStartsGame() {
		MainMenu menu = launch();
		View play = menu.findViewById(R.id.menu_main_play);
		play.performClick();
		// After the click the background is built from the pressed image.
		assertEquals(R.drawable.play2, shadowOf(play.getBackground()).getCreatedFromResId());
		// getNextStartedActivity hands out the started intent and drops it from the queue.
		assertEquals(Main.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		// Resuming the menu puts the unpressed image back.
		menu.onResume();
		assertEquals(R.drawable.play, shadowOf(play.getBackground()).getCreatedFromResId());
	}

	@Test
	public void linkButtonsOpenTheirPages() {
		MainMenu menu = launch();
		int[] buttons = { R.id.menu_main_sub, R.id.menu_main_fb, R.id.menu_main_yt };
		String[] pages = { "market://details?id=com.bellefen.kolobokfull", "http://www.facebook.com/", "http://www.youtube.com/watch" };
		// Each click's intent is taken off the queue in turn, so index i pairs each button with
		// its page.
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			Intent intent = shadowOf(menu).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			// Only the prefix is checked, so the data may carry more after it.
			assertTrue(intent.getDataString().startsWith(pages[i]));
		}
	}

	@Test
	public void subscribeFormChecksTheAddress() {
		MainMenu menu = launch();
		// The first-launch info dialog is dismissed so that the latest dialog after showDialog is
		// the form.
		ShadowDialog.getLatestDialog().dismiss();
		menu.showDialog(MainMenu.DIALOG_SUBSCRIBE);
		Dialog form = ShadowDialog.getLatestDialog();
		View root = form.getWindow().getDecorView();
		EditText email = find(root, EditText.class);
		Button submit = find(root, Button.class, "Submit");

		email.setText("not an address");
		submit.performClick();
		// An invalid address raises a toast and leaves the form open.
		assertEquals("Invalid email", ShadowToast.getTextOfLatestToast());
		assertTrue(form.isShowing());

		email.setText("player@mail.example.com");
		submit.performClick();
		// Running the main looper's pending work lets the reply toast and the dismissal happen
		// before they are checked.
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Thanks!"));
		assertFalse(form.isShowing());
	}

	private static <T extends View> T find(View view, Class<T> type) {
		return find(view, type, null);
	}

	private static <T extends View> T find(View view, Class<T> type, String text) {
		// Depth-first, each view before its children; the text must match only when one is given.
		if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString())))
			return type.cast(view);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		}
		// Null when no view in the tree matches.
		return null;
	}
}
