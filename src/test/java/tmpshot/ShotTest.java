package tmpshot;

import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import com.lorbenor.play.music.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ShotTest {
    public static void shot(Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
    static void settle() throws Exception { for (int i = 0; i < 20; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); } }
    @Test
    public void main() throws Exception {
        Device.install();
        com.lorbenor.play.music.services.MediaPlayerService s = Device.runService(com.lorbenor.play.music.services.MediaPlayerService.class);
        MediaMainActivity a = Robolectric.buildActivity(MediaMainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MediaMainActivity.class)).setup().get();
        settle();
        shot(a, "main0");
        ((android.support.v4.view.ViewPager) a.findViewById(R.id.viewPagerMain)).setCurrentItem(1);
        settle();
        android.widget.ListView lv = (android.widget.ListView) ((android.support.v4.view.ViewPager) a.findViewById(R.id.viewPagerMain)).findViewWithTag(null);
        shot(a, "main1");
    }
}
