/*
 * Stand-in for the appcompat support library's ActionBarActivity, which no registry here serves.
 * It is a plain Activity: the platform's own action bar takes its place.
 */
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {
}
