package dev.talmevex.cnslink.kr.co.talmevex.setting;

import android.app.Activity;

/** The door list, opened from the self-check screen. It shows its manifest label as its title. */
public class MainScanDoorList extends Activity {
}
