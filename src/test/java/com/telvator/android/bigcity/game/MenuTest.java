/*
 * Checks each main-menu button of the hosted game: a new player's character choice, a player
 * reset, options with saved volumes and relaxed mode, About and Credits, the mail buttons, rating
 * and the dashboard, and Back over dialogs. Persistence is shown by stopping the host and starting
 * again at the menu, or by reading settings and saves through SerializableUtils. mail() is the
 * shared check for a started chooser that wraps an HTML send intent.
 */
package com.telvator.android.bigcity.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.openfeint.api.ui.Dashboard;
import com.telvator.android.bigcity.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The jobs of the main menu, each through a tap on its button in the running game. */
public class MenuTest extends Hosted {

	@Test
	public void newPlayerChoosesACharacterAndStartsWithCoins() throws Exception {
		// No Host.player here, so Play meets a player with no character and opens newplayerdlg2.
		host.startAtMenu();
		host.press("BTN_MAIN_PLAY");
		assertTrue(host.waitFor(() -> host.dialogIs(R.xml.newplayerdlg2), 2000));
		host.press("BTN_OK");
		host.waitMs(300);
		// OK without a chosen character is ignored; the fixed wait gives it time to close the
		// dialog if it were going to.
		assertTrue("OK with no character keeps the dialog", host.dialogIs(R.xml.newplayerdlg2));

		host.press("RBTN_SISTER");
		assertEquals(1, app().dialog.getRadioIndex());
		host.press("BTN_OK");
		assertTrue(host.waitFor(() -> app().gameState == 2 && app().mapBack != null, 3000));
		GameSettings saved = SerializableUtils.loadGameSettings(RuntimeEnvironment.getApplication(), App.GAME_SETTINGS, "");
		// Choosing RBTN_SISTER (radio index 1) saves playerType 1, along with the start coins in
		// slots 0 and 6 and level 0.
		assertEquals(1, saved.playerType);
		assertEquals(3, saved._coins[0]);
		assertEquals(1, saved._coins[6]);
		assertEquals(0, saved.level);

		host.stop();
		host.startAtMenu();
		host.press("BTN_MAIN_PLAY");
		// With the player saved, the second Play goes straight to the map with no dialog.
		assertTrue(host.waitFor(() -> app().gameState == 2, 2000));
		assertNull(app().dialog);
	}

	@Test
	public void resetPlayerAsksThenDeletesSavesAndSettings() throws Exception {
		host.startAtMenu();
		// A changed level and a "HOG_3" save make the reset visible: No keeps level 5, Yes clears
		// both.
		app().gameSettings.playerType = 0;
		app().gameSettings.level = 5;
		app().saveSettings();
		SLData save = new SLData();
		save.appendByte((byte) 1);
		save.flush();
		SerializableUtils.saveGame(RuntimeEnvironment.getApplication(), "HOG_3", save);

		host.press("BTN_MAIN_CHANGE_NAME");
		assertTrue(host.waitFor(() -> host.dialogIs(R.xml.confirmdlg), 2000));
		assertEquals("Delete the player Player and all saved games?", app().dialog.findText("TEXT_MESSAGE").getString());
		host.press("BTN_NO");
		assertTrue(host.waitFor(() -> app().dialog == null, 2000));
		assertEquals(5, app().gameSettings.level);

		host.press("BTN_MAIN_CHANGE_NAME");
		assertTrue(host.waitFor(() -> host.dialogIs(R.xml.confirmdlg), 2000));
		host.press("BTN_YES");
		// Yes sets playerType to -1 and restores the default name "Player".
		assertTrue(host.waitFor(() -> app().gameSettings.playerType == -1, 2000));
		assertEquals(0, app().gameSettings.level);
		assertEquals("Player", app().gameSettings.playerName);
		assertNull(SerializableUtils.loadGame(RuntimeEnvironment.getApplication(), "HOG_3"));
	}

	@Test
	public void optionsKeepVolumesAndRelaxedModeAcrossStarts() throws Exception {
		host.startAtMenu();
		host.press("BTN_OPTIONS");
		assertTrue(host.waitFor(() -> app().optionsDialog != null, 2000));
		XMLCollection options = app().optionsDialog;
		assertTrue(options.findObject("CHECKBOX_VOICECHAT").hidden);
		assertTrue(options.findObject("CHECKBOX_MUTEMIC").hidden);
		host.waitMs(300);
		XMLSlider music = (XMLSlider) options.findObject("SLIDER_MUSIC");
		XMLSlider sound = (XMLSlider) options.findObject("SLIDER_SOUND");
		// The knob's centre moves over travel = width - knob. A drag at drawX + knob/2 + travel *
		// f sets f: with width 300 and knob 40, travel is 260 and f = 0.7 starts 202 px right of
		// drawX.
		float knob = music.mImage.width;
		float travel = music.width - knob;
		host.drag(music.getDrawX() + knob / 2 + travel * 0.7f, music.getDrawCenterY(), music.getDrawX() + knob / 2 + travel * 0.2f, music.getDrawCenterY());
		// The sound drag ends at the far end of travel, so its volume becomes 1.
		host.drag(sound.getDrawX() + knob / 2 + travel * 0.7f, sound.getDrawCenterY(), sound.getDrawX() + knob / 2 + travel, sound.getDrawCenterY());
		// A tolerance of 0.02 allows for rounding of the finger position to a volume.
		assertEquals(0.2f, app().gameSettings.musicVolume, 0.02f);
		assertEquals(1f, app().gameSettings.soundVolume, 0.02f);
		host.press("CHECKBOX_RELAXEDMODE");
		assertTrue(app().gameSettings.relaxedMode);
		host.press("BTN_OK");
		assertTrue(host.waitFor(() -> app().optionsDialog == null, 2000));

		host.stop();
		// Restarting shows that OK saved both volumes and relaxed mode.
		host.startAtMenu();
		assertEquals(0.2f, app().gameSettings.musicVolume, 0.02f);
		assertEquals(1f, app().gameSettings.soundVolume, 0.02f);
		assertTrue(app().gameSettings.relaxedMode);
	}

	@Test
	public void aboutShowsTheVersionAndCreditsScrollWithTheArrows() throws Exception {
		host.startAtMenu();
		host.press("BTN_OPTIONS");
		host.press("BTN_ABOUT");
		assertTrue(host.waitFor(() -> host.dialogIs(R.xml.infodlg), 2000));
		assertEquals("About", app().dialog.findText("INFO_CAPTION").getString());
		// The version is checked within the joined lines of the text.
		assertTrue(app().dialog.findText("INFO_TEXT").strings.toString().contains("Version 1.0."));
		host.press("BTN_OK");
		assertTrue(host.waitFor(() -> app().dialog == null, 2000));

		host.press("BTN_OPTIONS");
		host.press("BTN_CREDITS");
		assertTrue(host.waitFor(() -> host.dialogIs(R.xml.infodlg), 2000));
		// The text scrolls through its parent UIScrollView, whose contentOffset.y goes negative as
		// the text moves up.
		UIScrollView scroller = (UIScrollView) app().dialog.findText("INFO_TEXT").superview();
		host.press("BTN_RIGHTARROW");
		host.waitMs(500);
		float down = scroller.contentOffset.y;
		assertTrue("the text moved up by ten lines at most", down < 0 && down >= -10 * app().dialog.findText("INFO_TEXT").lineHeight);
		host.press("BTN_LEFTARROW");
		host.waitMs(500);
		// The left arrow scrolls back to the top.
		assertEquals(0f, scroller.contentOffset.y, 0);
	}

	private Intent mail() throws InterruptedException {
		// Peeks inside waitFor so the intent is not consumed, then takes it with
		// getNextStartedActivity so a later mail() call sees the next one.
		assertTrue(host.waitFor(() -> shadowOf(host.activity).peekNextStartedActivity() != null, 2000));
		Intent chooser = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/html", send.getType());
		return send;
	}

	@Test
	public void feedbackAndNewsletterSendMailAndTheNewsletterIsRemembered() throws Exception {
		host.startAtMenu();
		host.press("BTN_FEEDBACK_1");
		Intent feedback = mail();
		assertEquals("feedback@support.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Feedback", feedback.getStringExtra(Intent.EXTRA_SUBJECT));

		host.press("BTN_BONUS_LEVEL");
		Intent newsletter = mail();
		assertEquals("bonus@support.example", newsletter.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Newsletter", newsletter.getStringExtra(Intent.EXTRA_SUBJECT));
		// After the newsletter mail the first feedback button is hidden and the second is shown.
		assertTrue(app().mainMenu.findObject("BTN_FEEDBACK_1").hidden);
		assertFalse(app().mainMenu.findObject("BTN_FEEDBACK_2").hidden);

		host.stop();
		host.startAtMenu();
		// After a restart the newsletter button stays hidden and IMG_BFG2 is shown, so the choice
		// was saved. The second feedback button still sends to the feedback address.
		assertTrue(app().mainMenu.findObject("BTN_BONUS_LEVEL").hidden);
		assertFalse(app().mainMenu.findObject("IMG_BFG2").hidden);
		host.press("BTN_FEEDBACK_2");
		assertEquals("feedback@support.example", mail().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void rateOpensTheStorePageAndOpenFeintItsDashboard() throws Exception {
		host.startAtMenu();
		host.press("BTN_RATE");
		assertTrue(host.waitFor(() -> shadowOf(host.activity).peekNextStartedActivity() != null, 2000));
		Intent rate = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// Rate starts a VIEW intent for the game's store page.
		assertEquals("market://details?id=com.telvator.android.bigcity", rate.getDataString());

		// openCount is static, so the check compares against the count before the press rather
		// than a fixed number.
		int opened = Dashboard.openCount;
		host.press("BTN_OPEN_FIENT");
		assertTrue(host.waitFor(() -> Dashboard.openCount == opened + 1, 2000));
	}

	@Test
	public void backClosesADialogOverTheMenu() throws Exception {
		host.startAtMenu();
		host.press("BTN_OPTIONS");
		// The options dialog is asserted at once, without waiting.
		assertNotNull(app().optionsDialog);
		host.back();
		assertTrue(host.waitFor(() -> app().optionsDialog == null, 2000));
		host.press("BTN_MAIN_CHANGE_NAME");
		assertTrue(host.waitFor(() -> host.dialogIs(R.xml.confirmdlg), 2000));
		host.back();
		assertTrue(host.waitFor(() -> app().dialog == null, 2000));
		// Back closes only the dialog: the activity is not finishing and the game stays in
		// gameState 1.
		assertFalse(host.activity.isFinishing());
		assertEquals(1, app().gameState);
	}
}
