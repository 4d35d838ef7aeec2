package spiegel1.bummerlzaehler;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.speech.tts.TextToSpeech;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The start: Robolectric stands in for Android, which starts the app by creating MainActivity,
 * and its TextToSpeech shadow for the speech engine, whose onInit is delivered here.
 * Run with mvn -q test -Dtest=Start: the board is drawn to target/MainActivity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers="w480dp-h800dp")
public class Start {
	/**
	 * setup() runs the full lifecycle, which creates the TextToSpeech instance. Only then can
	 * onInit be delivered. Idling the main looper runs work posted meanwhile.
	 */
	static MainActivity open()
	{
		MainActivity activity=Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		shadowOf(getMainLooper()).idle();
		return activity;
	}

	@Test
	public void start() throws Exception
	{
		View board=open().getWindow().getDecorView();
		// The bitmap takes the decor view's size, set by the w480dp-h800dp qualifier. NATIVE
		// graphics mode makes draw produce real pixels.
		Bitmap picture=Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
		board.draw(new Canvas(picture));
		try(FileOutputStream out=new FileOutputStream("target/MainActivity.png"))
		{
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
