package io.dcloud;

import android.app.Activity;

// Stand-in for the DCloud 5+ runtime's entry screen (no registry serves it): a plain Activity.
public class PandoraEntry extends Activity {
}
