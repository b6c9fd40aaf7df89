// Stand-in for the Android support library's AppCompatActivity (obfuscated name c), which Maven
// Central does not serve. Main uses only Activity members, so it hands on to the framework class.
package android.support.v7.app;

import android.app.Activity;

public class c extends Activity
{
}
