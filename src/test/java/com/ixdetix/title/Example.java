package com.ixdetix.title;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: the page binds a scale, which weighs; what the page gets is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Page.reset();
        Page page = new Page();
        page.print = true;
        FakeDevice scale = FakeDevice.scale();
        page.exec("BodyFat", "initICDevice", "init");
        page.exec("BodyFat", "updateUserInfo", 30, 175, 1, 0);
        scale.advertise();
        scale.send((byte) 0x01, (byte) 0x1B, (byte) 0x58, (byte) 0x00, (byte) 0xC8);
        scale.send((byte) 0x02, (byte) 49, (byte) 51);
        page.exec("BodyFat", "finishConnect");
    }
}
