/*
 * Builds a centered game popup whose image, text anchors and button hit areas are laid out in the
 * popup image's own units and multiplied by one ratio, so they stretch with the screen width. The
 * constructor fixes size, position, wording and label positions once from the popup type. Draw
 * renders the window centered at its current scale, so a scale tween grows it from the middle, and
 * the two hit tests check touches against rectangles kept relative to the actor's corner.
 */
package com.sylanix.games.ludo.main.actors;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.sylanix.games.ludo.main.screens.GameScreen;
import com.sylanix.games.ludo.main.utils.ImageLoader;

public class GamePopupWindow extends Actor {
	/**
	 * Label anchors are absolute screen coordinates, already offset by the actor position set in
	 * the constructor.
	 */
	private float message1X = 0;
	private float message1Y = 0;
	private float message2X = 0;
	private float message2Y = 0;
	private float buttonYesX = 0;
	private float buttonYesY = 0;
	private float buttonNoX = 0;
	private float buttonNoY = 0;

	private BitmapFont bitmapFont;
	private TextureRegion windowTexture;

	/**
	 * Hit areas relative to the actor's lower-left corner, both along the bottom edge from y 0 to
	 * 50 image units.
	 */
	private Rectangle okButtonRect;
	private Rectangle cancelButtonRect;

	/**
	 * Final, so every switch branch, default included, must assign all four.
	 */
	private final String message1Text;
	private final String message2Text;
	private final String yesButtonText;
	private final String noButtonText;

	public GamePopupWindow(BitmapFont bitmapFont, GameScreen.PopupTypes type) {
		this.bitmapFont = bitmapFont;

		float width;
		float height;

		width = Gdx.graphics.getWidth();
		height = Gdx.graphics.getHeight();

		windowTexture = ImageLoader.getTexture("popup");

		float screenRatio = 0.95f;

        // Scales the image to 95% of screen width, keeping its aspect; e.g. screen 1000 and region
        // width 800 give ratio 950 / 800 = 1.1875.
        float ratio = (width * screenRatio) / windowTexture.getRegionWidth();

        float newWidth = width * screenRatio;
        float newHeight = ratio * windowTexture.getRegionHeight();

        setWidth(newWidth);
		setHeight(newHeight);

        // Centers the popup; with the example above x = (1000 - 950) / 2 = 25.
        setPosition((width - newWidth) * 0.5f, (height - newHeight) * 0.5f);

		// Ok spans x 230 to 380 and cancel 390 to 540 in image units, before multiplying by ratio.
		okButtonRect = new Rectangle(230 * ratio, 0, 150 * ratio, 50 * ratio);
		cancelButtonRect = new Rectangle(390 * ratio, 0, 150 * ratio, 50 * ratio);

		message1Y = (180 * ratio) + getY();
		message2Y = (140 * ratio) + getY();

		buttonYesY = 45 * ratio + getY();
		buttonNoY = 45 * ratio + getY();

		message1X = 65 * ratio + getX();
		message2X = 65 * ratio + getX();
		buttonYesX = 275 * ratio + getX();
		buttonNoX = 435 * ratio + getX();

		// Branches only shift X anchors to fit longer labels or messages; the Y anchors stay
		// shared.
		switch (type) {
		case COIN_CUT:
			message1Text = "Do you want to cut your opponent's";
			message2Text = "coin?";
			yesButtonText = "Yes";
			noButtonText = "No";
			break;
		case CANNOT_MOVE_COIN:
			message1Text = "You cannot move the selected coin, choose";
			message2Text = "some other coin please.";
			yesButtonText = "";
			noButtonText = "Ok";
			break;
		case CANNOT_ENTER_HOUSE_WITH_MULTIPLE_CHOICES:
			message1Text = "You cannot enter house without cutting";
			message2Text = "your opponent's coins!..";
			yesButtonText = "Continue";
			noButtonText = "Cancel";
			buttonYesX = 253 * ratio + getX();
			buttonNoX = 415 * ratio + getX();
			break;
		case CANNOT_ENTER_HOUSE_WITH_SINGLE_CHOICE:
			message1Text = "You cannot enter house without cutting";
			message2Text = "your opponent's coins!..";
			yesButtonText = "";
			noButtonText = "Ok";
			break;
		case WHICH_COIN:
			message1Text = "Do you want to choose the coin at";
			message2Text = "place 1 or 53?";
			yesButtonText = "Place 1";
			noButtonText = "Place 53";
			buttonYesX = 260 * ratio + getX();
			buttonNoX = 420 * ratio + getX();
			break;
		case ONLINE_OPPONENT_DROP_WITH_PLAYERS:
			message1Text = "One of your opponent player is being";
			message2Text = "disconnected from the match!..";
			yesButtonText = "";
			noButtonText = "Ok";
			break;
		case ONLINE_OPPONENT_DROP_WITH_NO_PLAYERS:
			message1Text = "All your opponents got dropped from match,";
			message2Text = "Do you want to continue with Android?";
			yesButtonText = "Continue";
			noButtonText = "Exit";
			message1X = 40 * ratio + getX();
			message2X = 40 * ratio + getX();
			buttonYesX = 250 * ratio + getX();
			break;
		case ONLINE_SELF_DROP:
			message1Text = "Internet Problem, you are dropped. Do you want";
			message2Text = "to continue the same match with Android?";
			yesButtonText = "Continue";
			noButtonText = "Exit";
			message1X = 40 * ratio + getX();
			message2X = 40 * ratio + getX();
			buttonYesX = 253 * ratio + getX();
			break;
		default:
			message1Text = "";
			message2Text = "";
			yesButtonText = "Yes";
			noButtonText = "No";
			break;
		}
	}

	@Override
	public void act(float delta) {
		super.act(delta);
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		// Position comes from the scaled size, not getX/getY, so at scale 0.5 a 950-wide popup is
		// drawn 475 wide at x = (1000 - 475) / 2 = 262.5.
		float width = getWidth() * getScaleX();
		float height = getHeight() * getScaleY();

		float x = (Gdx.graphics.getWidth() - width) * 0.5f;
		float y = (Gdx.graphics.getHeight() - height) * 0.5f;

		batch.draw(windowTexture, x, y, width, height);

		// text is only shown once the popup has nearly finished scaling in
		if (getScaleX() >= 0.95f) {
			// Text anchors ignore scale, which is why text waits until the window is almost full
			// size.
			bitmapFont.draw(batch, message1Text, message1X, message1Y);
			bitmapFont.draw(batch, message2Text, message2X, message2Y);
			bitmapFont.draw(batch, yesButtonText, buttonYesX, buttonYesY);
			bitmapFont.draw(batch, noButtonText, buttonNoX, buttonNoY);
		}
	}

	public boolean isCancelButtonPressed(float screenX, float screenY) {
		// Converts to actor-local coordinates before the test; the input must use the same y-up
		// space as getY.
		float realX = screenX - getX();
		float realY = screenY - getY();

		return cancelButtonRect.contains(realX, realY);
	}

	public boolean isOkButtonPressed(float screenX, float screenY) {
		float realX = screenX - getX();
		float realY = screenY - getY();

		return okButtonRect.contains(realX, realY);
	}
}
