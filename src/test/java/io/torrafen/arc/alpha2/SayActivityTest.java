package io.torrafen.arc.alpha2;

import android.content.Intent;

import arcstandin.ArcStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SayActivityTest {
    private ArcStandIn arc;

    @Before
    public void signIn() throws Exception {
        arc = Phone.arc();
        Phone.signIn(arc.ownerCode(), "123456");
    }

    @After
    public void stop() {
        arc.stop();
    }

    @Test
    public void aLineGoesToTheArcAndItsAnswerShows() {
        SayActivity say = Phone.open(SayActivity.class, new Intent(Phone.context(), SayActivity.class)
                .putExtra(OneHomeActivity.SAY_LINE, "lights on"));
        Phone.until(say, "The ARC heard: lights on.");
    }
}
