package com.seltebex.texaspoker;

import static org.junit.Assert.*;
import org.junit.Test;

public class SmokeTest extends PluginTestBase {
    @Test
    public void works() {
        assertEquals(0x7f09001f, game.getResources().getIdentifier("notice_view", "layout", game.getPackageName()));
        assertEquals("com.seltebex.texaspoker.no", game.getPackageName());
        com.seltebex.texaspoker.purchase.UnityPlugin.instance().logPurchaseData("t", "k", "d");
        assertEquals("[DontDestory.LogAndroidPurchaseData(k-d)]", unityMessages().toString());
    }
}
