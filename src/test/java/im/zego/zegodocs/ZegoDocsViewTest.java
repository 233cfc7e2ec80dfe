package im.zego.zegodocs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZegoDocsViewTest {

    @Test
    public void viewWithoutFileRefusesLoadAndScroll() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ZegoDocsView view = new ZegoDocsView(activity);
        activity.setContentView(view);
        List<Object> results = new ArrayList<>();
        view.loadFile("", null, results::add);
        view.scrollTo(1.5f, results::add);
        assertEquals(List.of(2000002, false), results);
    }
}
