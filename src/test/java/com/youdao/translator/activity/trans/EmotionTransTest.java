/*
 * Robolectric tests of the emotion screen. Each test writes a picture as a cache JPEG through
 * CameraTestSupport, starts the screen on it with an origin extra, and waits with
 * CameraTestSupport.await while the main looper runs. A skin-coloured oval on a blue ground must
 * give a description, eight scores of four decimals with exactly one in the top-score colour, and
 * the origin handed back on Back. A picture of text alone must raise the no-face toast.
 */
package com.youdao.translator.activity.trans;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.camera.CameraTestSupport;
import com.youdao.translator.view.emotion.EmotionRecogImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Face emotion: the photo goes to the emotion server, the faces are bracketed and the touched one's scores shown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmotionTransTest {

    @Before
    public void setUp() throws Exception {
        // Started before each activity so that the photo upload has a server to reach.
        StubServer.start();
    }

    /**
     * image_uri carries the JPEG's file URI and from carries the origin. setup takes the activity
     * through to resumed, and the test only waits for the result after that.
     */
    private static EmotionTransActivity start(Bitmap photo, String from) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmotionTransActivity.class)
                .putExtra("image_uri", CameraTestSupport.jpeg(photo, "face")).putExtra("from", from);
        return Robolectric.buildActivity(EmotionTransActivity.class, intent).setup().get();
    }

    @Test
    public void faceIsFoundScoredAndShownAndTheAlbumOriginGoesBack() throws Exception {
        // A portrait picture 300 by 400; the oval spans 90,100 to 210,260, so it is 120 by 160
        // pixels centred at 150,180.
        Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(60, 90, 200));
        Paint skin = new Paint(Paint.ANTI_ALIAS_FLAG);
        skin.setColor(Color.rgb(224, 172, 140));
        canvas.drawOval(90, 100, 210, 260, skin);
        EmotionTransActivity activity = start(photo, "from_album");
        EmotionRecogImageView image = (EmotionRecogImageView) activity.findViewById(R.id.emotion_recog_image);
        View panel = activity.findViewById(R.id.emotion_result_view);
        CameraTestSupport.await(() -> {
            // Each poll draws the image view into a throwaway bitmap so that the view's drawing
            // code runs while the test waits. Math.max keeps the size at least 1 by 1, because a
            // view not yet laid out has a width or height of 0, which createBitmap rejects.
            image.draw(new Canvas(Bitmap.createBitmap(Math.max(1, image.getWidth()), Math.max(1, image.getHeight()),
                    Bitmap.Config.ARGB_8888)));
            return panel.getVisibility() == View.VISIBLE;
        });

        String description = ((TextView) activity.findViewById(R.id.tv_engDescription)).getText().toString();
        assertTrue(description, description.length() > 0);
        int topScores = 0;
        int[] scores = {R.id.tv_anger, R.id.tv_contempt, R.id.tv_neutral, R.id.tv_sadness, R.id.tv_happiness,
                R.id.tv_fear, R.id.tv_disgust, R.id.tv_surprise};
        for (int id : scores) {
            TextView score = (TextView) activity.findViewById(id);
            // Every score must contain 0. followed by four digits, such as 0.8123.
            assertTrue(score.getText().toString(), score.getText().toString().matches(".*0\\.\\d{4}.*"));
            // The highest score is recognised by its text colour, and exactly one of the eight
            // views may have it.
            if (score.getCurrentTextColor() == activity.getResources().getColor(R.color.most_value_mood)) {
                topScores++;
            }
        }
        assertEquals(1, topScores);

        // Back must set a result whose FROM extra holds the origin given at start. The key is
        // lowercase from on the way in and uppercase FROM on the way out.
        activity.onBackPressed();
        assertEquals("from_album", shadowOf(activity).getResultIntent().getStringExtra("FROM"));
    }

    @Test
    public void photoWithoutFaceSaysSo() throws Exception {
        // A 300 by 300 picture holding one line of text at size 40 and no face.
        EmotionTransActivity activity = start(CameraTestSupport.text(300, 300, 40, "apple"), "photo");
        // Waits for any toast at all, then checks that it is the no-face message.
        CameraTestSupport.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.emotion_no_face), ShadowToast.getTextOfLatestToast());
    }
}
